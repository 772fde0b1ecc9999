/*
 * Wraps the profile, region, photo, favourite and post endpoints of the app's server in static
 * calls. Each call builds a URL, sends a POST through MobileWebApi and reports back only through
 * the given Handler. Every call except getRegions adds the phone and login key read from
 * SalamReference. When the reply's success field is 1, the JSON is parsed into the nested value
 * classes or a PeopleProfile and posted with sendSuccessMessage; any other reply posts
 * sendErrorMessage. Server-relative media paths are made absolute by prefixing the same host, and
 * image paths get a _500 suffix before the extension.
 */
package com.al.salam.model;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.ui.profile.PeopleProfile;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.SalamReference;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileModel {
    
    /**
     * Minimal user record filled by searchUser and getUsersProfile. avatar is either an absolute
     * URL or an empty string, never a server-relative path.
     */
    public static class SimplePeopleProfile
    {
        public String uid;
        /**
         * Holds the phone field of the reply; getUsersProfile keys its result map by this value.
         */
        public String userName;
        public String nickName;
        public String avatar;
    }
    
    /**
     * One entry of the list getRegions sends. rid is kept as the string the server returned, while
     * getRegions itself takes an int.
     */
    public static class CityInfo
    {
        public String rid;
        public String name;
    }
    
    /**
     * One post as built by parsePostInfos: the post's own fields, its owner's display data, the
     * media to download and the like and recent-comment lists.
     */
    public static class PeoplePostInfo
    {
        public String uid;
        public String pid;
        
        public String content;
        /**
         * Raw text of the created field; it is not parsed into a date.
         */
        public String date;
        public String location;
        
        // user Info
        public String nickName;
        public String avatar;
        
        /**
         * Always of the form "Lv.N", with "Lv.0" when the owner has no level.
         */
        public String level;
        public String userName;  // phone
    
        /**
         * Never null after parsing, but possibly empty. All images come first, each pointing at
         * its _500 variant, followed by at most one video entry.
         */
        public ArrayList<GalleryDownLoader.GalleryInfo> galleryInfos;
        
        /**
         * Stays null when the post has no dianZanUsers array; an empty array gives an empty list,
         * so null and empty mean different things.
         */
        public ArrayList<HomeModel.ZanInfo> zans;
        /**
         * Stays null when recentComments is absent; otherwise it is whatever
         * RecommendModel.getComments builds from the array.
         */
        public ArrayList<HomeModel.CommentInfo> recentComments;
        
    }
    
    public static final String SEARCH_USER_URL = "https://203.0.113.1:8809/api/user/search?";
    /**
     * Looks up one user by the criteria in params, which are forwarded to requestJSONObject. On
     * success the handler receives a single SimplePeopleProfile.
     */
    public static void    searchUser( final Context context, final Handler handler, final Map<String, String> params)
    {
        MobileWebApi client = new MobileWebApi(false, 0, context, handler);

        String phone = SalamReference.getInstance(context).getPhone();
        String loginKey = SalamReference.getInstance(context).getLoginKey();
        String url = SEARCH_USER_URL + "phone=" + phone + "&login_key=" + loginKey;

        // The result travels only through handler messages, never as a return value, so callers
        // must wait for the success or error message.
        client.requestJSONObject(Request.Method.POST, url, params, null, new MobileWebApi.JSONObjectResponseListener(handler){

            @Override
            public void onResponse(JSONObject response, long requestSentTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                // optInt yields 0 when success is missing or not numeric, so such replies are
                // treated as failures.
                boolean success = response.optInt("success") == 1;
                if (success)
                {
                    JSONObject userInfo = response.optJSONObject("user");
                    SimplePeopleProfile profile = new SimplePeopleProfile();
                    profile.uid = userInfo.optString("uid");
                    profile.userName   = userInfo.optString("phone");
                    profile.nickName   = userInfo.optString("nick_name");

                    String avatarUrl = userInfo.optString("avatar");
                    // An empty avatar stays empty rather than becoming the bare host. A path such
                    // as "/upload/a.jpg" becomes the host followed by "/upload/a.jpg".
                    if (avatarUrl != null && !TextUtils.isEmpty(avatarUrl))
                    {
                        avatarUrl = "https://203.0.113.1:8809" + avatarUrl;
                    }
                    else
                    {
                        avatarUrl = "";
                    }
                    profile.avatar = avatarUrl;

                    MobileWebApi.sendSuccessMessage(handler, profile);
                }
                else
                    MobileWebApi.sendErrorMessage(handler);
            }
        });
    }
    
    public static final String GET_PROFILES_URL = "https://203.0.113.1:8809/api/user/searchUsers?";
    /**
     * Fetches several users in one request. ids goes unchanged into the phones query parameter,
     * and the handler receives a Map from phone to SimplePeopleProfile.
     */
    public static void    getUsersProfile( final Context context, final Handler handler, String ids)
    {
        MobileWebApi client = new MobileWebApi(false, 0, context, handler);

        String phone = SalamReference.getInstance(context).getPhone();
        String loginKey = SalamReference.getInstance(context).getLoginKey();
        String url = GET_PROFILES_URL + "phone=" + phone + "&login_key=" + loginKey + "&phones=" + ids;

        client.requestJSONObject(Request.Method.POST, url, null, null, new MobileWebApi.JSONObjectResponseListener(handler){

            @Override
            public void onResponse(JSONObject response, long requestSentTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                boolean success = response.optInt("success") == 1;
                if (success)
                {
                    JSONArray usersInfo = response.optJSONArray("users");
                    Map<String, SimplePeopleProfile> profiles = new HashMap<String, SimplePeopleProfile>();

                    // An empty users array yields an empty map, which is still sent as a success.
                    for (int i = 0; i != usersInfo.length(); ++i)
                    {
                        SimplePeopleProfile profile = new SimplePeopleProfile();
                        JSONObject userInfo = usersInfo.optJSONObject(i);
                        profile.uid = userInfo.optString("uid");
                        profile.userName   = userInfo.optString("phone");
                        profile.nickName   = userInfo.optString("nick_name");

                        String avatarUrl = userInfo.optString("avatar");
                        if (avatarUrl != null && !TextUtils.isEmpty(avatarUrl))
                        {
                            avatarUrl = "https://203.0.113.1:8809" + avatarUrl;
                        }
                        else
                        {
                            avatarUrl = "";
                        }
                        profile.avatar = avatarUrl;

                        // The map is keyed by phone, not uid, so two entries with the same phone
                        // leave only the later one.
                        profiles.put(profile.userName, profile);
                    }
                    MobileWebApi.sendSuccessMessage(handler, profiles);
                }
                else
                    MobileWebApi.sendErrorMessage(handler);
            }
        });
    }
    
    public static final String GET_PROFILE_URL = "https://203.0.113.1:8809/api/user/getProfile?";
    /**
     * Fetches the profile selected by params and sends the PeopleProfile built by
     * parsePeopleProfle, which reads the profile object of the reply.
     */
    public static void    getUserProfile( final Context context, final Handler handler, final Map<String, String> params)
    {
        MobileWebApi client = new MobileWebApi(false, 0, context, handler);

        String phone = SalamReference.getInstance(context).getPhone();
        String loginKey = SalamReference.getInstance(context).getLoginKey();
        String url = GET_PROFILE_URL + "phone=" + phone + "&login_key=" + loginKey;

        client.requestJSONObject(Request.Method.POST, url, params, null, new MobileWebApi.JSONObjectResponseListener(handler){

            @Override
            public void onResponse(JSONObject response, long requestSentTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                boolean success = response.optInt("success") == 1;
                if (success)
                    MobileWebApi.sendSuccessMessage(handler, parsePeopleProfle(response));
                else
                    MobileWebApi.sendErrorMessage(handler);
            }
        });
    }
    
    public static final String GET_SELF_PROFILE_URL = "https://203.0.113.1:8809/api/user/profile?";
    /**
     * Uses the same parsing as getUserProfile but sends no params, so the only identity in the
     * request is the logged-in phone and key in the URL.
     */
    public static void    getMyProfile( final Context context, final Handler handler)
    {
        MobileWebApi client = new MobileWebApi(false, 0, context, handler);

        String phone = SalamReference.getInstance(context).getPhone();
        String loginKey = SalamReference.getInstance(context).getLoginKey();
        String url = GET_SELF_PROFILE_URL + "phone=" + phone + "&login_key=" + loginKey;

        client.requestJSONObject(Request.Method.POST, url, null, null, new MobileWebApi.JSONObjectResponseListener(handler){

            @Override
            public void onResponse(JSONObject response, long requestSentTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                boolean success = response.optInt("success") == 1;
                if (success)
                    MobileWebApi.sendSuccessMessage(handler, parsePeopleProfle(response));
                else
                    MobileWebApi.sendErrorMessage(handler);
            }
        });
    }
    
    public static final String EIDT_PROFILE_URL = "https://203.0.113.1:8809/api/user/editProfile?";
    /**
     * Sends the fields to change in params. The success message carries no object, so the updated
     * profile is not returned here.
     */
    public static void    editUserProfile( final Context context, final Handler handler, final Map<String, String> params)
    {
        MobileWebApi client = new MobileWebApi(false, 0, context, handler);

        String phone = SalamReference.getInstance(context).getPhone();
        String loginKey = SalamReference.getInstance(context).getLoginKey();
        String url = EIDT_PROFILE_URL + "phone=" + phone + "&login_key=" + loginKey;

        client.requestJSONObject(Request.Method.POST, url, params, null, new MobileWebApi.JSONObjectResponseListener(handler){

            @Override
            public void onResponse(JSONObject response, long requestSentTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                boolean success = response.optInt("success") == 1;
                if (success)
                    MobileWebApi.sendSuccessMessage(handler);
                else
                    MobileWebApi.sendErrorMessage(handler);
            }
        });
    }
    
    /**
     * Requests the cities listed for region rid and sends them as an ArrayList of CityInfo. Unlike
     * the other calls, it adds no phone or login key to the URL.
     */
    public static void    getRegions( final Context context, final Handler handler, final int rid)
    {
        MobileWebApi client = new MobileWebApi(false, 0, context, handler);

        String url = "https://203.0.113.1:8809/api/region/getCities?rid=" + rid;

        client.requestJSONObject(Request.Method.POST, url, null, null, new MobileWebApi.JSONObjectResponseListener(handler){

            @Override
            public void onResponse(JSONObject response, long requestSentTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                boolean success = response.optInt("success") == 1;
                if (success)
                {
                    JSONArray cities = response.optJSONArray("cities");
                    ArrayList<CityInfo> infos = new ArrayList<CityInfo>();

                    // An empty cities array gives an empty list, which is still sent as a success.
                    for (int i = 0; i != cities.length(); ++i)
                    {
                        CityInfo info = new CityInfo();
                        JSONObject o = cities.optJSONObject(i);
                        info.rid = o.optString("rid");
                        info.name = o.optString("name");

                        infos.add(info);
                    }
                    MobileWebApi.sendSuccessMessage(handler, infos);

                }
                else
                    MobileWebApi.sendErrorMessage(handler);
            }
        });
    }
    
    
    public static final String GET_MY_PHOTOS_URL = "https://203.0.113.1:8809/api/post/getUserPics?";
    /**
     * Lists the pictures of the given uid as absolute _500 image URLs. It always asks for page 1
     * with a page size of 20, so only that first page is ever fetched.
     */
    public static void    getMyPhotos( final Context context, final Handler handler, String uid)
    {
        MobileWebApi client = new MobileWebApi(false, 0, context, handler);

        String phone = SalamReference.getInstance(context).getPhone();
        String loginKey = SalamReference.getInstance(context).getLoginKey();
        String url = GET_MY_PHOTOS_URL + "phone=" + phone + "&login_key=" + loginKey
                        + "&page_size=" + "20" + "&page=" + "1" + "&uid=" + uid;

        client.requestJSONObject(Request.Method.POST, url, null, null, new MobileWebApi.JSONObjectResponseListener(handler){

            @Override
            public void onResponse(JSONObject response, long requestSentTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                boolean success = response.optInt("success") == 1;
                if (success)
                {
                    JSONArray images = response.optJSONArray("images");
                    ArrayList<String> photos = new ArrayList<String>();
                    
                    // A missing or empty images array yields an empty list, which is still sent as
                    // a success.
                    if (images != null && images.length() > 0)
                    {
                        for (int i = 0; i != images.length(); ++i)
                        {
                            String url = "https://203.0.113.1:8809" + images.optString(i);
                            // use the 500px variant of the image
                            int index = url.lastIndexOf(".");
                            // Splitting at the last dot keeps only the extension after the suffix,
                            // so "/p/a.b.jpg" becomes "/p/a.b_500.jpg".
                            String begin = url.substring(0, index);
                            String end = url.substring(index + 1, url.length());
                            url = begin + "_500"  + "." + end;
                            photos.add(url);
                        }
                    }
                    
                    MobileWebApi.sendSuccessMessage(handler, photos);

                }
                else
                    MobileWebApi.sendErrorMessage(handler);
            }
        });
    }
    
    public static final String GET_MY_FAVS_URL = "https://203.0.113.1:8809/api/post/myCollects?";
    /**
     * Fetches the posts from the myCollects endpoint with no paging parameters and sends the list
     * built by parsePostInfos.
     */
    public static void    getMyFavs( final Context context, final Handler handler)
    {
        MobileWebApi client = new MobileWebApi(false, 0, context, handler);

        String phone = SalamReference.getInstance(context).getPhone();
        String loginKey = SalamReference.getInstance(context).getLoginKey();
        String url = GET_MY_FAVS_URL + "phone=" + phone + "&login_key=" + loginKey;

        client.requestJSONObject(Request.Method.POST, url, null, null, new MobileWebApi.JSONObjectResponseListener(handler){

            @Override
            public void onResponse(JSONObject response, long requestSentTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                boolean success = response.optInt("success") == 1;
                if (success)
                {
                    JSONArray array = response.optJSONArray("posts");
                    // parsePostInfos accepts a null array and returns an empty list, so a reply
                    // without posts still succeeds.
                    ArrayList<PeoplePostInfo> userInfos = parsePostInfos(context, array);

                    MobileWebApi.sendSuccessMessage(handler, userInfos);
                }
                else
                    MobileWebApi.sendErrorMessage(handler);
            }
        });
    }
    
    public static final String GET_MY_POSTS_URL = "https://203.0.113.1:8809//api/post/getMyPosts?";
    /**
     * curPage is sent unchanged, with a fixed page size of 6. getMyPhotos in this class uses 1 for
     * its first page.
     */
    public static void    getMyPosts( final Context context, final Handler handler, int curPage)
    {
        MobileWebApi client = new MobileWebApi(false, 0, context, handler);

        String phone = SalamReference.getInstance(context).getPhone();
        String loginKey = SalamReference.getInstance(context).getLoginKey();
        String url = GET_MY_POSTS_URL + "phone=" + phone + "&login_key=" + loginKey
                                      + "&page_size=" + "6" + "&page=" + curPage;

        client.requestJSONObject(Request.Method.POST, url, null, null, new MobileWebApi.JSONObjectResponseListener(handler){

            @Override
            public void onResponse(JSONObject response, long requestSentTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                boolean success = response.optInt("success") == 1;
                if (success)
                {
                    JSONArray array = response.optJSONArray("posts");
                    ArrayList<PeoplePostInfo> userInfos = parsePostInfos(context, array);
                    
                    MobileWebApi.sendSuccessMessage(handler, userInfos);
                }
                else
                    MobileWebApi.sendErrorMessage(handler);
            }
        });
    }
    
    public static final String DELETE_POST_URL = "https://203.0.113.1:8809/api/post/delete?";
    /**
     * params identifies the post to delete; the success message carries no object.
     */
    public static void    deletePost( final Context context, final Handler handler, final Map<String, String> params)
    {
        MobileWebApi client = new MobileWebApi(false, 0, context, handler);

        String phone = SalamReference.getInstance(context).getPhone();
        String loginKey = SalamReference.getInstance(context).getLoginKey();
        String url = DELETE_POST_URL + "phone=" + phone + "&login_key=" + loginKey;

        client.requestJSONObject(Request.Method.POST, url, params, null, new MobileWebApi.JSONObjectResponseListener(handler){

            @Override
            public void onResponse(JSONObject response, long requestSentTime) throws MobileWebApi.ServerResponseException, JSONException
            {
                boolean success = response.optInt("success") == 1;
                if (success)
                    MobileWebApi.sendSuccessMessage(handler);
                else
                    MobileWebApi.sendErrorMessage(handler);
            }
        });
    }
    
    
    /**
     * Builds a PeopleProfile from the profile object of a successful reply. It turns level,
     * avatar, gender and region into display-ready values.
     */
    private static PeopleProfile    parsePeopleProfle(JSONObject response)
    {
        PeopleProfile profile = new PeopleProfile();

        JSONObject userInfo = response.optJSONObject("profile");

        profile.uid =  userInfo.optString("uid");
        profile.nickName = userInfo.optString("nick_name");
        profile.description = userInfo.optString("brief");
        profile.level = userInfo.optString("level");
        
        String gender = userInfo.optString("gender");
        if (gender == null || gender.isEmpty())
            gender = "male";

        
        String avatarUrl = userInfo.optString("avatar");
        if (avatarUrl == null)
            avatarUrl = "";
        
        // A level of 3 becomes "Lv.3"; a missing or empty level becomes "Lv.0".
        profile.level =  userInfo.optString("level");
        if (profile.level == null || profile.level.isEmpty())
            profile.level =  "Lv.0";
        else
            profile.level = "Lv." + profile.level;

        // An empty avatar stays empty; otherwise the server-relative path is made absolute.
        profile.avatar = avatarUrl.isEmpty() ? "" : "https://203.0.113.1:8809" + avatarUrl;

        // Only the exact text "male", or a missing gender defaulted to it above, gives true;
        // "female", "Male" or any other value gives false.
        profile.isMale = gender.equals("male");
        // optBoolean reads a missing flag as false, so absent relationship fields mean not
        // followed and not friends.
        profile.isFollowedByMe = userInfo.optBoolean("followed_by_me");
        profile.isFollowMe = userInfo.optBoolean("followed");
        profile.isFriend = userInfo.optBoolean("isFriend");


        // Counts are kept as strings. followCount comes from followedCount and fansCount from
        // followerCount.
        profile.followCount = userInfo.optString("followedCount");
        // Adds zans and comments, each counting as 0 when missing; for example, 5 zans and 2
        // comments give "7".
        profile.likeCount = String.valueOf(userInfo.optInt("zanCount") + userInfo.optInt("commentCount"));
        profile.fansCount = userInfo.optString("followerCount");


        profile.userName = userInfo.optString("phone");

        JSONObject region = userInfo.optJSONObject("region");
        // location is set only when the region has both a city and a province object; otherwise it
        // keeps PeopleProfile's default value.
        if (region != null && region.optJSONObject("city") != null && region.optJSONObject("province") != null)
        {
            String cityName   = region.optJSONObject("city").optString("name");
            String provinceName = region.optJSONObject("province").optString("name");
            // A name shared by province and city is shown once. Different names are joined
            // province first with no separator.
            if (provinceName.equals(cityName))
                profile.location = cityName;
            else
                profile.location = provinceName + cityName;
        }
        
        profile.nation = userInfo.optString("nation");

        return  profile;
    }
    
    /**
     * Turns a posts array into PeoplePostInfo objects in array order; a null array returns an
     * empty list. getMyFavs and getMyPosts both use it.
     */
    public static ArrayList<PeoplePostInfo>     parsePostInfos(Context context, JSONArray array) throws JSONException
    {
        ArrayList<PeoplePostInfo> userInfos = new ArrayList<PeoplePostInfo>();
        
        // The null check is part of the loop condition, so a missing array ends the loop before
        // any element is read.
        for (int i = 0; array != null && i != array.length(); ++i)
        {
            PeoplePostInfo userInfo = new PeoplePostInfo();
            
            JSONObject obj = array.optJSONObject(i);
            userInfo.uid = obj.optString("uid");
            userInfo.pid = obj.optString("pid");
            userInfo.date = obj.optString("created");
            userInfo.content = obj.optString("content");
            userInfo.location = obj.optString("address");
            
            JSONObject ownerObj = obj.optJSONObject("owner");
            String avatarUrl = ownerObj.optString("avatar");
            // An empty owner avatar stays empty; otherwise it gets the host prefix, as in
            // searchUser.
            if (avatarUrl != null && !avatarUrl.isEmpty())
                avatarUrl = "https://203.0.113.1:8809" + avatarUrl;
            else
                avatarUrl = "";
            userInfo.avatar = avatarUrl;
            
            // The same level rule as parsePeopleProfle: "2" becomes "Lv.2" and empty becomes
            // "Lv.0".
            userInfo.level =  ownerObj.optString("level");
            if (userInfo.level == null || userInfo.level.isEmpty())
                userInfo.level =  "Lv.0";
            else
                userInfo.level = "Lv." + userInfo.level;
            
            userInfo.userName = ownerObj.optString("phone");
            userInfo.nickName = ownerObj.optString("nick_name");
            
            // media data
            userInfo.galleryInfos = new ArrayList<GalleryDownLoader.GalleryInfo>();
            JSONArray images = obj.optJSONArray("images");
            if (images != null && images.length() > 0)
            {    
                // Each image gets the host prefix and the _500 suffix before its extension, the
                // same rule as getMyPhotos.
                for (int j = 0; j != images.length(); ++j)
                {
                    GalleryDownLoader.GalleryInfo info = new GalleryDownLoader.GalleryInfo();
                    info.type = GalleryDownLoader.DownloadType.TYPE_IMAGE;
                    String downloadImage = "https://203.0.113.1:8809" + images.optString(j);
                    int index = downloadImage.lastIndexOf(".");
                    String begin = downloadImage.substring(0, index);
                    String end = downloadImage.substring(index + 1, downloadImage.length());
                    downloadImage = begin + "_500"  + "." + end;
                    info.url = downloadImage;
                    userInfo.galleryInfos.add(info);
                }
            }

            JSONArray videos = obj.optJSONArray("videos");
            // Only the first listed video is kept. It is added after all images, with the host
            // prefix but no _500 suffix.
            if (videos != null && videos.length() > 0)
            {
                GalleryDownLoader.GalleryInfo info = new GalleryDownLoader.GalleryInfo();
                info.type = GalleryDownLoader.DownloadType.TYPE_VIDEO;
                info.url = "https://203.0.113.1:8809" + videos.optString(0);
                userInfo.galleryInfos.add(info);  // videos
            }

            // zans & comments
            JSONArray zans = obj.optJSONArray("dianZanUsers");
            if (zans != null) {
                userInfo.zans = new ArrayList<HomeModel.ZanInfo>();
                for (int j = 0; j != zans.length(); ++j) {
                    HomeModel.ZanInfo zanInfo = new HomeModel.ZanInfo();
                    JSONObject zanInfoObj = zans.optJSONObject(j);
                    zanInfo.uid = zanInfoObj.optString("uid");
                    zanInfo.phone = zanInfoObj.optString("phone");
                    // Like-user avatars follow the same rule: empty stays empty, anything else
                    // gets the host prefix.
                    zanInfo.avatar = zanInfoObj.optString("avatar").isEmpty() ? "" : "https://203.0.113.1:8809" + zanInfoObj.optString("avatar");
                    userInfo.zans.add(zanInfo);
                }
            }
                            
            JSONArray commentsInfos = obj.optJSONArray("recentComments");
            if (commentsInfos != null) {
                // Comment parsing is left to RecommendModel.getComments, so the comment format is
                // defined there.
                userInfo.recentComments = RecommendModel.getComments(commentsInfos);
            }

            userInfos.add(userInfo);
        }
        
        return userInfos;
    }
    
}
