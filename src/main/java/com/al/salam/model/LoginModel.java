/*
 * Sends the account calls (login, password reset, logout and location refresh) through
 * MobileWebApi and reports each outcome to the caller's Handler. Login and password reset post
 * only the caller's params to a bare URL, while logout and location refresh append the stored
 * phone and login key from SalamReference to the query. Only login sends data back: a LoginInfo
 * with the new login key, an absolute avatar URL, the uid and the chat background number.
 */
package com.al.salam.model;

import android.content.Context;
import android.os.Handler;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.utils.SalamReference;
import com.android.volley.Request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel {
	/**
	 * Result of a successful login, passed to the handler as the success payload.
	 */
	public static class LoginInfo {
		public String uid;
		public String loginKey;
		public String avatar;
		public int chatBg;
	}

	/**
	 * Login and password-reset URLs carry no '?', because those calls send no credentials in the
	 * query.
	 */
	public static final String LOGIN_URL = "https://203.0.113.10:8809/api/user/login";
	public static final String FORGET_PASSWORD_URL = "https://203.0.113.10:8809/api/user/forgetPassword";
	public static final String LOGOUT_URL = "https://203.0.113.10:8809/api/user/logout?";
	public static final String UPDATE_LOCATION_URL = "https://203.0.113.10:8809/api/user/freshLocation?";
	
	/**
	 * Ends the session identified by the stored phone and login key; the handler gets a bare
	 * success or error message.
	 */
	public static void logout(final Context context,final Handler handler){
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String logoutUrl = LOGOUT_URL + "phone=" + phone + "&login_key=" + loginKey;
		MobileWebApi api = new MobileWebApi(false,0,context,handler);
		api.requestJSONObject(Request.Method.POST,logoutUrl,null,null,new MobileWebApi.JSONObjectResponseListener(handler){
			@Override
			public void onResponse(JSONObject json, long dataFreshTime)throws MobileWebApi.ServerResponseException, JSONException {
				int success = json.optInt("success");
				if(success == 1){
					MobileWebApi.sendSuccessMessage(handler);
				}else{
					MobileWebApi.sendErrorMessage(handler);
				}
			}
			
		});
	}
	
	/**
	 * The credentials travel in params as the POST body, since no login key exists before this
	 * call succeeds.
	 */
	public static void login(final Context context,final Handler handler,Map<String,String> params){
		MobileWebApi api = new MobileWebApi(false,0,context,handler);
		api.requestJSONObject(Request.Method.POST,LOGIN_URL,params,null,new MobileWebApi.JSONObjectResponseListener(handler){
			@Override
			public void onResponse(JSONObject json, long dataFreshTime)throws MobileWebApi.ServerResponseException, JSONException {
				int success = json.optInt("success");
				if(success == 1){
					LoginInfo loginInfo = new LoginInfo();
					loginInfo.loginKey = json.optString("login_key");
					String avatar = json.optString("avatar");
					// Relative avatar paths get the server prefix; an empty avatar stays empty.
					if(avatar != null && !avatar.isEmpty()){
							avatar = "https://203.0.113.10:8809" + avatar;
						}
					loginInfo.avatar = avatar;
					loginInfo.uid = json.optString("uid");
					// Integer.valueOf throws NumberFormatException when talk_bg is missing,
					// because optString then returns an empty string.
					loginInfo.chatBg = Integer.valueOf(json.optString("talk_bg"));
					MobileWebApi.sendSuccessMessage(handler,loginInfo);
				}else{
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
	}
	
	/**
	 * Posts params to the reset endpoint and reports only success or failure.
	 */
	public static void forgetPassword(final Context context,final Handler handler,Map<String,String> params){
		MobileWebApi api = new MobileWebApi(false,0,context,handler);
		api.requestJSONObject(Request.Method.POST,FORGET_PASSWORD_URL,params,null,new MobileWebApi.JSONObjectResponseListener(handler){
			@Override
			public void onResponse(JSONObject json, long dataFreshTime)throws MobileWebApi.ServerResponseException, JSONException {
				int success = json.optInt("success");
				if(success == 1){
					MobileWebApi.sendSuccessMessage(handler);
				}else{
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
	}
	
	/**
	 * params carry the new position in the body, while the stored credentials identify the user in
	 * the query.
	 */
	public static void refreshLocation(final Context context,final Handler handler,Map<String,String> params){
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();
		String updateUrl = UPDATE_LOCATION_URL + "phone=" + phone + "&login_key=" + loginKey;
		MobileWebApi api = new MobileWebApi(false,0,context,handler);
		api.requestJSONObject(Request.Method.POST, updateUrl, params, null, new MobileWebApi.JSONObjectResponseListener(handler){
			@Override
			public void onResponse(JSONObject json, long dataFreshTime)throws MobileWebApi.ServerResponseException, JSONException {
				int success = json.optInt("success");
				if(success == 1){
					MobileWebApi.sendSuccessMessage(handler);
				}else{
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
	}
}
