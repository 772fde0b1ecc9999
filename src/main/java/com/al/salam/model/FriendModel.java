/*
 * Wraps the server calls for messages and the social graph: the message list, local friends, and
 * adding, removing, inviting, accepting, following and unfollowing users. Every method builds a
 * fresh MobileWebApi and puts the stored phone and login key in the URL query. The caller's params
 * map is handed to requestJSONObject together with that URL. Replies are judged by "success" == 1,
 * and the outcome goes to the caller's Handler via sendSuccessMessage or sendErrorMessage. Two
 * calls add their own rules for specific error codes.
 */
package com.al.salam.model;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.utils.SalamReference;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendModel {
	
	public static final String GET_MESSAGS_URL = "https://203.0.113.1:8809/api/msg/list?";
	public static final String GET_LOCAL_FRIENDS = "https://203.0.113.1:8809/api/user/getLocalFriends?";
	public static final String BE_FRIEND_URL = "https://203.0.113.1:8809/api/user/beComeFriend?";
	public static final String DELETE_FRIEND_URL = "https://203.0.113.1:8809/api/user/deleteFriend?";
	public static final String INVITE_FRIEND_URL = "https://203.0.113.1:8809/api/user/invite?";
	public static final String ACCEPT_INVITE_URL = "https://203.0.113.1:8809/api/user/accept?";
	public static final String FOLLOW_URL = "https://203.0.113.1:8809/api/user/follow?";
	public static final String UNFOLLOW_URL = "https://203.0.113.1:8809/api/user/unFollow?";
	
	/**
	 * One entry of the message list built by getMessages. date holds the last update time when the
	 * server gives one, otherwise the creation time.
	 */
	public static class MessageInfo {
		public String title;
		public String content;
		public String date;
		public boolean isRead;
	}
	
	/**
	 * Fetches only the first page of messages, with a fixed page size of 100, so messages beyond
	 * the first 100 are not loaded.
	 */
	public static void getMessages(Context context, final Handler handler) {
		
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		
		StringBuilder sb = new StringBuilder();
		sb.append(GET_MESSAGS_URL).append("phone=").append(phone);
		sb.append("&login_key=").append(loginKey).append("&page_size=100&page=1");
		
		api.requestJSONObject(Request.Method.POST, sb.toString(), null, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				
				// A reply without "success" == 1, including one where the field is missing (optInt
				// gives 0), is reported as an error.
				if ( json.optInt("success") == 1 ) {
					
					JSONArray array = json.optJSONArray("list");
					ArrayList<MessageInfo> resArray = new ArrayList<MessageInfo>();
					
					for ( int i = 0; i != array.length(); ++i ) {
						MessageInfo info = new MessageInfo();
						
						JSONObject obj = array.optJSONObject(i);
						info.title = obj.optString("title");
						info.content = obj.optString("content");
						info.isRead = obj.optBoolean("is_read");
						info.date = obj.optString("created");
						// prefer the update date when present
						String updated = obj.optString("updated");
						// optString returns "" for a missing key, so the emptiness check keeps the
						// "created" date when no update time exists.
						if ( updated != null && !updated.isEmpty() )
							info.date = updated;
						
						resArray.add(info);
						
					}
				
					MobileWebApi.sendSuccessMessage(handler, resArray);
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
				
			}
		});
		
	}
	
	/**
	 * Each friend entry becomes a ProfileModel.SimplePeopleProfile. The friend's phone is stored
	 * as userName, and the avatar path is turned into a full URL.
	 */
	public static void getLocalFriends(Context context, final Handler handler) {
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		
		StringBuilder sb = new StringBuilder();
		sb.append(GET_LOCAL_FRIENDS).append("phone=").append(phone);
		sb.append("&login_key=").append(loginKey);
		
		api.requestJSONObject(Request.Method.POST, sb.toString(), null, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				
				if ( json.optInt("success") == 1 ) {
					
					JSONArray array = json.optJSONArray("friends");
					ArrayList<ProfileModel.SimplePeopleProfile> resArray = new ArrayList<ProfileModel.SimplePeopleProfile>();
					
					for ( int i = 0; i != array.length(); ++i ) {
						
						ProfileModel.SimplePeopleProfile info = new ProfileModel.SimplePeopleProfile();
						
						JSONObject obj = array.optJSONObject(i);
						
						info.uid = obj.optString("uid");
						info.userName = obj.optString("phone");
						info.nickName = obj.optString("nick_name");
						String av = obj.optString("avatar");
						// An empty avatar stays "" rather than becoming the bare server prefix.
						if ( av == null || TextUtils.isEmpty(av) )
							info.avatar = "";
						else
							info.avatar = "https://203.0.113.1:8809" + av;
						
						resArray.add(info);
						
					}
				
					MobileWebApi.sendSuccessMessage(handler, resArray);
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
				
			}
		});
	
	}
	
	/**
	 * The target user is described only by the caller's params; this method adds nothing to them
	 * besides the login query.
	 */
	public static void beFriend(Context context, final Handler handler, Map<String, String> params) {
		
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		StringBuilder sb = new StringBuilder();
		sb.append(BE_FRIEND_URL).append("phone=").append(phone).append("&login_key=").append(loginKey);
		
		api.requestJSONObject(Request.Method.POST, sb.toString(), params, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				// Any other error code is still reported as an error.
				if ( json.optInt("success") == 1 ) {
					
					MobileWebApi.sendSuccessMessage(handler);
				} else if (json.optString("error_code").equals("can_not_add_firend_twice")) {
					// already friends counts as success
					MobileWebApi.sendSuccessMessage(handler);
				}
				else {
					MobileWebApi.sendErrorMessage(handler);
				}
				
			}
		});
		
	}
	
	/**
	 * Success and any failure are reported without payload, so the caller cannot tell failure
	 * reasons apart.
	 */
	public static void deleteFriend(Context context, final Handler handler, Map<String, String> params) {
		
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		StringBuilder sb = new StringBuilder();
		sb.append(DELETE_FRIEND_URL).append("phone=").append(phone).append("&login_key=").append(loginKey);
		
		api.requestJSONObject(Request.Method.POST, sb.toString(), params, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if ( json.optInt("success") == 1 ) {
					
					MobileWebApi.sendSuccessMessage(handler);
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
				
			}
		});
		
	}
	
	/**
	 * params is final because the listener reads its "phone" entry after the reply arrives, to
	 * identify whom the invite was for.
	 */
	public static void inviteFriend(Context context, final Handler handler, final Map<String, String> params) {
		
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		StringBuilder sb = new StringBuilder();
		sb.append(INVITE_FRIEND_URL).append("phone=").append(phone).append("&login_key=").append(loginKey);
		
		api.requestJSONObject(Request.Method.POST, sb.toString(), params, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if ( json.optInt("success") == 1 ) {
					
					MobileWebApi.sendSuccessMessage(handler);
				} else {
					String errorCode = json.optString("error_code");
					// Only "user_not_exsit" carries extra data; every other failure sends a plain
					// error message.
					if (errorCode != null && errorCode.equals("user_not_exsit")) {
						// report the invited phone number so the caller can handle unknown users
						String invitePhone = params.get("phone");
						// The error message carries the invited number taken from params, not the
						// sender's own phone used in the URL.
						MobileWebApi.sendErrorMessage(handler, invitePhone);
					}
					else
						MobileWebApi.sendErrorMessage(handler);
				}
				
			}
		});
		
	}
	
	/**
	 * Accepts an invite described by params; it reports only success or a plain error.
	 */
	public static void acceptInvite(Context context, final Handler handler, Map<String, String> params) {
		
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		StringBuilder sb = new StringBuilder();
		sb.append(ACCEPT_INVITE_URL).append("phone=").append(phone).append("&login_key=").append(loginKey);
		
		api.requestJSONObject(Request.Method.POST, sb.toString(), params, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if ( json.optInt("success") == 1 ) {
					
					MobileWebApi.sendSuccessMessage(handler);
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
				
			}
		});
		
	}
	
	/**
	 * Follow and unfollow share the same request shape and differ only in the endpoint URL.
	 */
	public static void followUser(Context context, final Handler handler, Map<String, String> params) {
		
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		StringBuilder sb = new StringBuilder();
		sb.append(FOLLOW_URL).append("phone=").append(phone).append("&login_key=").append(loginKey);
		
		api.requestJSONObject(Request.Method.POST, sb.toString(), params, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if ( json.optInt("success") == 1 ) {
					
					MobileWebApi.sendSuccessMessage(handler);
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
				
			}
		});
		
	}
	
	/**
	 * Mirrors followUser against the unfollow endpoint: success is reported without payload, and
	 * any failure as a plain error.
	 */
	public static void unFollowUser(Context context, final Handler handler, Map<String, String> params) {
		
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		StringBuilder sb = new StringBuilder();
		sb.append(UNFOLLOW_URL).append("phone=").append(phone).append("&login_key=").append(loginKey);
		
		api.requestJSONObject(Request.Method.POST, sb.toString(), params, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if ( json.optInt("success") == 1 ) {
					
					MobileWebApi.sendSuccessMessage(handler);
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
				
			}
		});
		
	}
}
