/*
 * Wraps the home-screen web calls. Each request method reads the stored phone and login key from
 * SalamReference, appends them to a fixed endpoint as query parameters and sends one request
 * through MobileWebApi. Its response listener checks the integer success field and then posts
 * either a success message, sometimes carrying parsed objects, or an error message to the caller's
 * Handler. Post lists from the search, promoted and friends endpoints all go through
 * parsePostUserInfos, which builds PromotUserInfo objects with absolute media URLs, likes and
 * recent comments. Nearby users get a client-side distance from getDistance.
 */
package com.al.salam.model;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.SalamReference;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeModel{
	/**
	 * Each endpoint ends in '?', so the request methods can append "phone=..." directly without
	 * adding a separator.
	 */
	public static final String COLLECT_POST_URL = "https://203.0.113.10:8809/api/post/collect?";
	public static final String SEARCH_PROMO_URL = "https://203.0.113.10:8809/api/post/search?";
	public static final String REPORT_PERSON_URL = "https://203.0.113.10:8809/api/user/report?";
	public static final String BLOCK_PERSON_URL = "https://203.0.113.10:8809/api/user/block?";
	public static final String GET_NEARBY_URL = "https://203.0.113.10:8809/api/user/searchAround?";
	public static final String GET_PROMO_URL = "https://203.0.113.10:8809/api/post/getPromoted?";
	public static final String GET_FRIEND_POST_URL = "https://203.0.113.10:8809/api/post/getFriendsPosts?";
	/**
	 * One user returned by getNearBy. latitude and lontitude are parsed from coordinate_x and
	 * coordinate_y, and distance holds kilometres from the caller's own position, as computed by
	 * getDistance.
	 */
	public static class NearByItem {
		public String uid;
		public String phone;
		public String nickName;
		public String avatar;
		public double latitude;
		public String brief;
		public double lontitude;
		public double distance;
	}
	
	/**
	 * One post as built by parsePostUserInfos, mixing post fields with its owner's profile.
	 * galleryInfos is set on every parsed post, possibly empty, while zans and recentComments stay
	 * null when the response lacks those arrays.
	 */
	public static class PromotUserInfo {
		public String uid;
		public String pid;
		public String avatar;
		public String userName;
		public String level;
		public String nickName;
		public String date;
		public String location;
		public String content;
		/**
		 * Set to true only when one of the like entries carries the stored phone; otherwise it
		 * keeps the default false.
		 */
		public boolean zanedByme;
		public ArrayList<ZanInfo> zans;
		public boolean followedByMe;
		public boolean followMe;
		public boolean collected;
		public ArrayList<CommentInfo> recentComments;
		public ArrayList<GalleryDownLoader.GalleryInfo> galleryInfos;
	}
	
	/**
	 * One user who liked a post; avatar is either an absolute URL or an empty string.
	 */
	public static class ZanInfo {
		public String uid;
		public String phone;
		public String avatar;
	}
	
	/**
	 * Comment node filled by RecommendModel.getComments when a post's recentComments array is
	 * parsed.
	 */
	public static class CommentInfo {
		//评论编号
		public String cid;
		//回复编号
		public String replyId;
		//评论者编号
		public String uid;
		public String comment;
		//评论者昵称
		public String nickName;
		//评论者用户名
		public String phone;
		public String avatar;
		//当前评论的所有回复
		public ArrayList<CommentInfo> childs;
		//回复者的昵称
		public String replyName;
	}
	
	/**
	 * Searches posts by keyword. Only the keyword goes through Uri.encode, so "a b&c" is sent as
	 * "a%20b%26c", while phone and login key are appended as stored. On success the handler
	 * receives the parsed post list, which is empty when posts is missing.
	 */
	public static void searchPromo(final Context context, final Handler handler,String keywords){
		MobileWebApi api = new MobileWebApi(false,0,context,handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String url = SEARCH_PROMO_URL + "phone="+phone + "&login_key="+loginKey + "&keyword="+Uri.encode(keywords);
		api.requestJSONObject(Request.Method.POST,url,null,null,new MobileWebApi.JSONObjectResponseListener(handler){
			@Override
			public void onResponse(JSONObject json, long dataFreshTime)throws MobileWebApi.ServerResponseException, JSONException {
				// optInt gives 0 when success is absent or not numeric, so such replies take the
				// error branch, as in every listener in this class.
				int success  = json.optInt("success");
				if(success == 1){
					JSONArray postArray = json.optJSONArray("posts");
					ArrayList<PromotUserInfo> result = parsePostUserInfos(context, postArray);
					MobileWebApi.sendSuccessMessage(handler, result);
				}else{
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
	}
	
	/**
	 * Posts the caller's params as the form body to the block endpoint, with credentials in the
	 * query; the handler gets a bare success or error message with no payload.
	 */
	public static void blockPerson(final Context context,final Handler handler,Map<String,String> params){
		MobileWebApi api = new MobileWebApi(false,0,context,handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String url = BLOCK_PERSON_URL + "phone="+phone+"&login_key="+loginKey;
		api.requestJSONObject(Request.Method.POST,url,params,null,new MobileWebApi.JSONObjectResponseListener(handler){
			@Override
			public void onResponse(JSONObject json, long dataFreshTime)throws MobileWebApi.ServerResponseException, JSONException {
				int success  = json.optInt("success");
				if(success == 1){
					MobileWebApi.sendSuccessMessage(handler);
				}else{
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
	}
	
	
	/**
	 * Same request pattern as blockPerson, sending the caller's params to the collect endpoint and
	 * reporting only success or failure.
	 */
	public static void collectPost(final Context context, final Handler handler,Map<String,String> params){
		MobileWebApi api = new MobileWebApi(false,0,context,handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String url = COLLECT_POST_URL + "phone="+phone + "&login_key="+loginKey;
		api.requestJSONObject(Request.Method.POST,url,params,null,new MobileWebApi.JSONObjectResponseListener(handler){
			@Override
			public void onResponse(JSONObject json, long dataFreshTime)throws MobileWebApi.ServerResponseException, JSONException {
				int success  = json.optInt("success");
				if(success == 1){
					MobileWebApi.sendSuccessMessage(handler);
				}else{
					MobileWebApi.sendErrorMessage(handler);
				}
			}
			
		});
	}
	
	/**
	 * Same request pattern as blockPerson, aimed at the report endpoint.
	 */
	public static void reportPerson(final Context context,final Handler handler,Map<String,String> params){
		MobileWebApi api = new MobileWebApi(false,0,context,handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String url = REPORT_PERSON_URL + "phone="+phone+"&login_key="+loginKey;
		api.requestJSONObject(Request.Method.POST,url,params,null,new MobileWebApi.JSONObjectResponseListener(handler){
			@Override
			public void onResponse(JSONObject json, long dataFreshTime)throws MobileWebApi.ServerResponseException, JSONException {
				int success  = json.optInt("success");
				if(success == 1){
					MobileWebApi.sendSuccessMessage(handler);
				}else{
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
	}
	
	
	/**
	 * Fetches one page of nearby users. selfX is sent as latitude and selfY as lontitude, and the
	 * same pair is the origin for each user's distance, so the two must be passed in that order.
	 */
	public static void getNearBy(final Context context,final Handler handler,final double selfX,final double selfY,int pageNum){
		MobileWebApi api = new MobileWebApi(false,0,context,handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String url = GET_NEARBY_URL + "phone="+phone + "&login_key="+loginKey;
		// Page size is fixed at 20, and pageNum is forwarded unchanged.
		url += "&latitude=" + selfX + "&lontitude="+ selfY + "&page_size=20" + "&page="+pageNum;
		api.requestJSONObject(Request.Method.GET,url,null,null,new MobileWebApi.JSONObjectResponseListener(handler){
			@Override
			public void onResponse(JSONObject json, long dataFreshTime)throws MobileWebApi.ServerResponseException, JSONException {
				int success  = json.optInt("success");
				if(success == 1){
					JSONArray nearByArray = json.optJSONArray("users");
					// A reply without users still counts as success and yields an empty list, so
					// callers can tell an empty area from a failed request.
					if(nearByArray != null){
						ArrayList<NearByItem> nearByItems = new ArrayList<NearByItem>();
						for(int i=0;i!=nearByArray.length();i++){
							NearByItem item = new NearByItem();
							JSONObject itemObj = nearByArray.optJSONObject(i);
							item.uid = itemObj.optString("uid");
							item.phone = itemObj.optString("phone");
							item.nickName = itemObj.optString("nick_name");
							String avatar = itemObj.optString("avatar");
							// Relative avatar paths get the server prefix; an empty avatar is left
							// empty.
							if(avatar != null && !avatar.isEmpty()){
								avatar = "https://203.0.113.10:8809" + avatar;
							}
							item.avatar = avatar;
							// optString returns an empty string for a missing coordinate, and
							// Double.valueOf then throws NumberFormatException out of onResponse.
							item.latitude = Double.valueOf(itemObj.optString("coordinate_x"));
							item.lontitude = Double.valueOf(itemObj.optString("coordinate_y"));
							// Example: an origin at (30.0, 120.0) and a user at (31.0, 120.0)
							// differ by one degree of latitude, which gives about 111.32 km.
							item.distance = getDistance(selfX, selfY, item.latitude, item.lontitude);
							nearByItems.add(item);
						}
						
						MobileWebApi.sendSuccessMessage(handler, nearByItems);
					}else{
						MobileWebApi.sendSuccessMessage(handler, new ArrayList<NearByItem>());
					}
				}else{
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
	}
	
	/**
	 * Fetches one page of promoted posts, three per page, and parses them exactly as searchPromo
	 * does.
	 */
	public static void getPromots(final Context context,final Handler handler,int pageNum){
		MobileWebApi api = new MobileWebApi(false,0,context,handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String url = GET_PROMO_URL + "phone="+phone + "&login_key="+loginKey;
		url += "&page_size=3" + "&page="+pageNum;
		api.requestJSONObject(Request.Method.POST, url, null, null, new MobileWebApi.JSONObjectResponseListener(handler){

			@Override
			public void onResponse(JSONObject json, long dataFreshTime)throws MobileWebApi.ServerResponseException, JSONException {
				int success = json.optInt("success");
				if(success == 1){
					JSONArray postArray = json.optJSONArray("posts");
					ArrayList<PromotUserInfo> promotUserInfos = parsePostUserInfos(context, postArray);
					MobileWebApi.sendSuccessMessage(handler, promotUserInfos);
				}else{
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
	}
	
	/**
	 * Same as getPromots, including the page size of three, but reads from the friends' posts
	 * endpoint.
	 */
	public static void getFriendsPromots(final Context context,final Handler handler,int pageNum){
		MobileWebApi api = new MobileWebApi(false,0,context,handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String url = GET_FRIEND_POST_URL + "phone="+phone + "&login_key="+loginKey;
		url += "&page_size=3" + "&page="+pageNum;
		api.requestJSONObject(Request.Method.POST, url, null, null, new MobileWebApi.JSONObjectResponseListener(handler){

			@Override
			public void onResponse(JSONObject json, long dataFreshTime)throws MobileWebApi.ServerResponseException, JSONException {
				int success = json.optInt("success");
				if(success == 1){
					JSONArray postArray = json.optJSONArray("posts");
					ArrayList<PromotUserInfo> promotUserInfos = parsePostUserInfos(context, postArray);
					MobileWebApi.sendSuccessMessage(handler, promotUserInfos);
				}else{
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
	}
	
	/**
	 * Turns each element of postArray, in order, into a PromotUserInfo. A null postArray yields an
	 * empty list because the loop condition checks it before calling length(). Relative media and
	 * avatar paths become absolute by prefixing the server address.
	 */
	public static ArrayList<PromotUserInfo> parsePostUserInfos(Context context,JSONArray postArray)throws JSONException {
		ArrayList<PromotUserInfo> promotUserInfos = new ArrayList<PromotUserInfo>();
		for(int i=0;postArray != null && i!=postArray.length();i++){
			PromotUserInfo info = new PromotUserInfo();
			JSONObject postObj = postArray.optJSONObject(i);
			info.uid = postObj.optString("uid");
			info.pid = postObj.optString("pid");
			info.date = postObj.optString("created");
			info.content = postObj.optString("content");
			info.location = postObj.optString("address");
			info.followedByMe = postObj.optBoolean("followed_by_me");
			info.followMe = postObj.optBoolean("followed_me");
			info.collected = postObj.optBoolean("collected");
			// The owner object supplies the avatar, level, phone and nick name shown with the
			// post.
			JSONObject userObj = postObj.optJSONObject("owner");
			String avatar = userObj.optString("avatar");
			if(avatar != null && !avatar.isEmpty()){
				avatar = "https://203.0.113.10:8809" + avatar;
			}else{
				avatar = "";
			}
			info.avatar = avatar;
			info.level = userObj.optString("level");
			// Example: level "3" becomes "Lv.3", and a missing or empty level becomes "Lv.0".
			if(info.level != null && !info.level.isEmpty()){
				info.level = "Lv." + info.level;
			}else{
				info.level = "Lv." + 0;
			}
			
			info.userName = userObj.optString("phone");
			info.nickName = userObj.optString("nick_name");
			info.galleryInfos = new ArrayList<GalleryDownLoader.GalleryInfo>();
			
			JSONArray imagesArray = postObj.optJSONArray("images");
			if(imagesArray != null && imagesArray.length() > 0){
				for(int j = 0;j!=imagesArray.length();j++){
					GalleryDownLoader.GalleryInfo galleryInfo = new GalleryDownLoader.GalleryInfo();
					galleryInfo.type = GalleryDownLoader.DownloadType.TYPE_IMAGE;
					String photoUrl = "https://203.0.113.10:8809" + imagesArray.optString(j);
					// use the 500px variant of the image: name_500.ext
					int index = photoUrl.lastIndexOf(".");
					// Splits at the last dot and reinserts it after "_500"; for example,
					// "/upload/a.jpg" becomes "<server>/upload/a_500.jpg".
					String begin = photoUrl.substring(0, index);
					String end = photoUrl.substring(index + 1,photoUrl.length());
					photoUrl = begin + "_500." + end;
					galleryInfo.url = photoUrl;
					info.galleryInfos.add(galleryInfo);
				}
			}
			
			// Only the first video is kept, appended after all images, so galleryInfos runs images
			// first, then at most one video, then at most one audio.
			JSONArray videoArray = postObj.optJSONArray("videos");
			if(videoArray != null && videoArray.length() > 0){
				GalleryDownLoader.GalleryInfo galleryInfo = new GalleryDownLoader.GalleryInfo();
				galleryInfo.type = GalleryDownLoader.DownloadType.TYPE_VIDEO;
				galleryInfo.url = "https://203.0.113.10:8809" + videoArray.optString(0);
				info.galleryInfos.add(galleryInfo);
			}
			
			// As with videos, only the first audio path is used.
			JSONArray audioArray = postObj.optJSONArray("audios");
			if(audioArray != null && audioArray.length() > 0){
				GalleryDownLoader.GalleryInfo galleryInfo = new GalleryDownLoader.GalleryInfo();
				galleryInfo.type = GalleryDownLoader.DownloadType.TYPE_AUDIO;
				galleryInfo.url = "https://203.0.113.10:8809" + audioArray.optString(0);
				info.galleryInfos.add(galleryInfo);
			}
			
			// Builds the like list and, along the way, decides whether the current user liked this
			// post.
			JSONArray zanArray = postObj.optJSONArray("dianZanUsers");
			if(zanArray != null){
				info.zans = new ArrayList<HomeModel.ZanInfo>();
				for(int k=0;k!=zanArray.length();k++){
					ZanInfo zanInfo = new ZanInfo();
						JSONObject zanObj = zanArray.optJSONObject(k);
						zanInfo.uid = zanObj.optString("uid");
						zanInfo.phone = zanObj.optString("phone");
						// Compares each liker's phone with the stored phone, reading
						// SalamReference once per like entry.
						if(zanInfo.phone.equals(SalamReference.getInstance(context).getPhone())){
							info.zanedByme = true;
						}
						// Uses the same prefix rule as the owner avatar: an empty path stays empty
						// and any other path is made absolute.
						zanInfo.avatar = zanObj.optString("avatar").isEmpty() ? "" : "https://203.0.113.10:8809" + zanObj.optString("avatar");
						info.zans.add(zanInfo);
				}
			}
			
			JSONArray commentsArray = postObj.optJSONArray("recentComments");
			if(commentsArray != null){
				// Comment parsing is delegated to RecommendModel so both models build CommentInfo
				// trees the same way.
				info.recentComments = RecommendModel.getComments(commentsArray);
			}
			
			promotUserInfos.add(info);
		}
		return promotUserInfos;
	}

	// great-circle distance in kilometres (haversine formula)
	private static double getDistance(double lat1,double lon1,double lat2,double lon2){
		// The radius is in kilometres, so the result is in kilometres; each degree value is
		// converted to radians before the trigonometry.
		double EARTH_RADIUS = 6378.137;
		double radLat1 = lat1 * Math.PI / 180.0;
		double radLat2 = lat2 * Math.PI / 180.0;
		double radLon1 = lon1 * Math.PI / 180.0;
		double radLon2 = lon2 * Math.PI / 180.0;
		
		double latDiff = radLat1 - radLat2;
		double lonDiff = radLon1 - radLon2;
		// The haversine term gives the central angle, and multiplying by the radius turns it into
		// arc length; for one degree of latitude the angle is about 0.017453 rad, or about 111.32
		// km.
		double angle = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(latDiff/2), 2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(lonDiff/2), 2)));
		return angle * EARTH_RADIUS;
		
	}
}
