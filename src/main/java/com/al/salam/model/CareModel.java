/*
 * Static helpers that fetch social data from the app's server through MobileWebApi and parse the
 * JSON into app models: one shared post, the friend list, users who liked or commented, the user's
 * fans and the users they follow. Each URL is built by appending query parameters, mostly the
 * stored phone and login key from SalamReference plus a fixed page size and page 1, and is sent as
 * a POST with no body. A response counts as success only when its "success" field is 1.
 * getSharedPost, getZanCommentUser and getMyFans post a success or error message to the given
 * Handler. getFriendList and getMyFollowedUsers instead call a GetFollowedListener, which also
 * gets onError on request errors and cancels.
 */
package com.al.salam.model;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.ui.profile.PeopleProfile;
import com.al.salam.ui.share.SharePostItem;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.SalamReference;
import com.android.volley.Request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CareModel {
	
	/**
	 * URL bases ending in "?" take the query string appended directly; GET_SHARED_POST_URL ends
	 * with "pid=", so the post id goes straight after it.
	 */
	public static final String GET_MY_FANS_URL = "https://203.0.113.10:8809/api/user/getMyFans?";
	public static final String MY_FOLLOWED_USERS_URL = "https://203.0.113.10:8809/api/user/getMyFollowedUsers?";
	
	public static final String GET_SHARED_POST_URL = "https://203.0.113.10:8809/api/post/read1?pid=";
	
	public static final String GET_FRIEND_LIST_URL = "https://203.0.113.10:8809/api/user/getFriendAndFollowed?";
	
	public static final String GET_ZAN_COMMENT_URL = "https://203.0.113.10:8809/api/user/getZanPingUsers?";
	
	/**
	 * Fetches one post by id and hands the Handler a SharePostItem built from the response's
	 * "post" object and its "owner".
	 */
	public static void getSharedPost(Context context, Handler handler,String pid){
		MobileWebApi mobileWebApi = new MobileWebApi(false,
				0, context, handler);
		
		String url = GET_SHARED_POST_URL + pid;
		mobileWebApi.requestJSONObject(Request.Method.POST, url, null, null,
				new MobileWebApi.JSONObjectResponseListener(handler) {

			@Override
			public void onResponse(JSONObject response, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if(response.optInt("success") == 1){
					JSONObject jsonPost = response.optJSONObject("post");
					SharePostItem sharePostItem = new SharePostItem();
					sharePostItem.pid =  jsonPost.optString("pid");
					sharePostItem.title = jsonPost.optString("title");
					sharePostItem.content = jsonPost.optString("content");
					sharePostItem.location = jsonPost.optString("address");
					sharePostItem.date = jsonPost.optString("created");
					sharePostItem.isPost = jsonPost.optBoolean("post_to_friend");
					sharePostItem.galleryInfos = new ArrayList<GalleryDownLoader.GalleryInfo>();
					JSONArray jsonImageArray = jsonPost.optJSONArray("images");
					// Each image path is prefixed with the server root and added as an image
					// gallery entry, in array order and ahead of any video.
					if(jsonImageArray != null && jsonImageArray.length() > 0){
						for(int i=0;i!=jsonImageArray.length(); i++){
							GalleryDownLoader.GalleryInfo info = new GalleryDownLoader.GalleryInfo();
							info.type = GalleryDownLoader.DownloadType.TYPE_IMAGE;
							info.url = "https://203.0.113.10:8809" + jsonImageArray.optString(i);
							sharePostItem.galleryInfos.add(info);
						}
					}
					JSONArray jsonVideoArray = jsonPost.optJSONArray("videos");
					// Only the first "videos" entry is used; images [a, b] and videos [v1, v2]
					// yield three gallery entries: a, b, v1.
					if(jsonVideoArray != null && jsonVideoArray.length() > 0){
						GalleryDownLoader.GalleryInfo info = new GalleryDownLoader.GalleryInfo();
						info.type = GalleryDownLoader.DownloadType.TYPE_VIDEO;
						info.url = "https://203.0.113.10:8809" + jsonVideoArray.optString(0);
						sharePostItem.galleryInfos.add(info);
					}
					JSONObject jsonAuthor = jsonPost.optJSONObject("owner");
					String avatar = jsonAuthor.optString("avatar");
					// An empty avatar stays empty instead of becoming the bare server root.
					if(avatar == null || avatar.isEmpty()){
						sharePostItem.avatar = "";
					} else {
						sharePostItem.avatar = "https://203.0.113.10:8809" + avatar;
					}
					sharePostItem.userName = jsonAuthor.optString("phone");
					sharePostItem.nickName = jsonAuthor.optString("nick_name");
					sharePostItem.level = jsonAuthor.optString("level");
					MobileWebApi.sendSuccessMessage(handler, sharePostItem);
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
	}
	
	public static void getFriendList(Context context, Handler handler, final GetFollowedListener listener){
		MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);
		final String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		// Asks for page 1 with page size 200, so at most 200 entries come back.
		String url = GET_FRIEND_LIST_URL + "phone=" + phone + "&login_key=" + loginKey + "&page_size=200&page=1";
		mobileWebApi.requestJSONObject(Request.Method.POST, url, null, null, new MobileWebApi.JSONObjectResponseListener(new MobileWebApi.ErrorResponseListener() {
			
			@Override
			public void onError() {
				listener.onError();
			}
		}, new MobileWebApi.CancelRequestListener() {
			
			@Override
			public void onCancel() {
				listener.onError();
			}
		}) {

			@Override
			public void onResponse(JSONObject response, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if(response.optInt("success") == 1){
					// friendList stays null when "users" is absent, so the listener can receive
					// null; an empty array gives an empty list.
					ArrayList<SalamContact> friendList = null;
					JSONArray jsonFriends = response.optJSONArray("users");
					if(jsonFriends != null){
						friendList = new ArrayList<SalamContact>();
						for(int i=0; i!= jsonFriends.length(); i++){
							JSONObject jsonFriend = jsonFriends.optJSONObject(i);
							SalamContact salamContact = new SalamContact();
							String avatar = jsonFriend.optString("avatar");
							// org.json's optString returns "" for a missing key, so an absent
							// avatar is stored as "" and only a non-empty path gets the server
							// prefix.
							if(avatar != null && !avatar.isEmpty()){
								avatar = "https://203.0.113.10:8809" + avatar;
							}
							salamContact.setAvatar(avatar);
							salamContact.setUid(jsonFriend.optString("uid"));
							salamContact.setUsername(jsonFriend.optString("phone"));
							salamContact.setNick(jsonFriend.optString("nick_name"));
							salamContact.setIsFriend(jsonFriend.optBoolean("is_friend"));
							friendList.add(salamContact);
						}
					}
					listener.onGetFollowed(friendList);
				} else {
					listener.onError();
				}
			}
		});
	}
	
	
	/**
	 * Lists users with flags for whether each liked ("zan") or commented, passing uid as a query
	 * parameter; the Handler receives the list, or null when "users" is missing.
	 */
	public static void getZanCommentUser(Context context, Handler handler, String uid){
		MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);
		final String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String url = GET_ZAN_COMMENT_URL + "phone=" + phone + "&login_key=" + loginKey + "&uid=" + uid + "&page_size=100&page=1";
		mobileWebApi.requestJSONObject(Request.Method.POST, url, null, null, new MobileWebApi.JSONObjectResponseListener(handler) {

			@Override
			public void onResponse(JSONObject response, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if(response.optInt("success") == 1){
					ArrayList<ZanCommentInfo> userInfos = null;
					JSONArray jsonUserList = response.optJSONArray("users");
					if(jsonUserList != null){
						userInfos = new ArrayList<ZanCommentInfo>();
						for(int i=0; i!= jsonUserList.length(); i++){
							JSONObject jsonUserInfo = jsonUserList.optJSONObject(i);
							ZanCommentInfo userInfo = new ZanCommentInfo();
							userInfo.uid = jsonUserInfo.optString("uid");
							userInfo.phone = jsonUserInfo.optString("phone");
							userInfo.isZaned = jsonUserInfo.optBoolean("zan"); 
							userInfo.isComment = jsonUserInfo.optBoolean("comment");
							userInfo.nickName = jsonUserInfo.optString("nick_name");
							String avatar = jsonUserInfo.optString("avatar");
							if(avatar != null && !avatar.isEmpty()){
								avatar = "https://203.0.113.10:8809" + avatar;
							}
							userInfo.avatar = avatar;
							userInfos.add(userInfo);
						}
					}
					MobileWebApi.sendSuccessMessage(handler, userInfos);
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
	}
	
	public static void getMyFans(Context context, Handler handler){
		MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context,
				handler);
		final String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String url = GET_MY_FANS_URL + "phone=" + phone + "&login_key=" + loginKey + "&page_size=100&page=1";
		mobileWebApi.requestJSONObject(Request.Method.POST, url, null, null,
				new MobileWebApi.JSONObjectResponseListener(handler) {

					@Override
					public void onResponse(JSONObject response, long requestTime)
							throws MobileWebApi.ServerResponseException, JSONException {
						if (response.optInt("success") == 1) {
							// The Handler receives null when the response has no "fans" array.
							ArrayList<PeopleProfile> myFansList = null;
							JSONArray jsonFanList = response.optJSONArray("fans");
							if(jsonFanList != null){
								myFansList = new ArrayList<PeopleProfile>();
								for(int i=0; i!= jsonFanList.length(); i++){
									JSONObject jsonFan  = jsonFanList.optJSONObject(i);
									PeopleProfile peopleProfile = new PeopleProfile();
									String avatar = jsonFan.optString("avatar");
									if(avatar != null && !avatar.isEmpty()){
										peopleProfile.avatar = "https://203.0.113.10:8809" + avatar;
									}
									peopleProfile.uid = jsonFan.optString("uid");
									peopleProfile.userName = jsonFan.optString("phone");
									peopleProfile.nickName = jsonFan.optString("nick_name");
									// The server's "hufan" flag is stored as isFollowedByMe.
									peopleProfile.isFollowedByMe = jsonFan.optBoolean("hufan");
									myFansList.add(peopleProfile);
								}
							}
							MobileWebApi.sendSuccessMessage(handler, myFansList);
						} else {
							MobileWebApi.sendErrorMessage(handler);
						}
						
					}
			
		});
	}
	
	/**
	 * Callback for the two listener-based requests: onGetFollowed with the parsed contacts, or
	 * onError on a failed response, a request error or a cancellation.
	 */
	public static interface GetFollowedListener{
		public void onGetFollowed(ArrayList<SalamContact> salamContactList);
		public void onError();
	}
	
	/**
	 * parseFollowedUsers never returns null, so the listener gets an empty list rather than null
	 * when "followedUsers" is missing.
	 */
	public static void getMyFollowedUsers(Context context, Handler handler, final GetFollowedListener listener){
		MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context,
				handler);
		final String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String url = MY_FOLLOWED_USERS_URL + "phone=" + phone + "&login_key=" + loginKey + "&page_size=100&page=1";
		mobileWebApi.requestJSONObject(Request.Method.POST, url, null, null,
				new MobileWebApi.JSONObjectResponseListener(new MobileWebApi.ErrorResponseListener() {
					
					@Override
					public void onError() {
						listener.onError();
						
					}
				}, new MobileWebApi.CancelRequestListener() {
					
					@Override
					public void onCancel() {
						listener.onError();
					}
				}) {

					@Override
					public void onResponse(JSONObject response, long requestTime)
							throws MobileWebApi.ServerResponseException, JSONException {
						if (response.optInt("success") == 1) {
							ArrayList<SalamContact> salamContacts = parseFollowedUsers(response.optJSONArray("followedUsers"));
							listener.onGetFollowed(salamContacts);
						} else {
							listener.onError();
						}
						
					}

					
			
		});
	}
	
	/**
	 * Builds one SalamContact per array element, in order, and returns an empty list for a null
	 * array; unlike getFriendList, it does not read "is_friend".
	 */
	private static ArrayList<SalamContact> parseFollowedUsers(JSONArray array) {
		ArrayList<SalamContact> salamContacts = new ArrayList<SalamContact>();
		if (array != null) {
			for (int i=0; i!= array.length(); i++) {
				SalamContact salamContact = new SalamContact();
				JSONObject jsonObject = array.optJSONObject(i);
				salamContact.setUsername(jsonObject.optString("phone"));
				salamContact.setUid(jsonObject.optString("uid"));
				salamContact.setNick(jsonObject.optString("nick_name"));
				String avatar = jsonObject.optString("avatar");
				if(avatar == null || TextUtils.isEmpty(avatar)){
					avatar = "";
				} else {
					avatar = "https://203.0.113.10:8809" + avatar;
				}
				salamContact.setAvatar(avatar);		
				salamContacts.add(salamContact);
			}
		}
		return salamContacts;
	}
	
	/**
	 * Plain holder filled by getZanCommentUser; avatar is either "" or the server root plus the
	 * returned path.
	 */
	public static class ZanCommentInfo{
		public String uid;
		public String phone;
		public String nickName;
		public String avatar;
		public boolean isZaned;
		public boolean isComment;
	}

}
