/*
 * Sends settings changes, user feedback and password edits, to the server and reports the outcome
 * through the caller's Handler. Both methods read the stored phone and login key from
 * SalamReference, append them to the endpoint's query string, and post the caller's params as the
 * body. The listener sends a success message only when "success" equals 1, and an error message
 * otherwise.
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

public class SettingModel {
	
	public static final String EDIT_PASSWORD_URL = "https://203.0.113.10:8809/api/user/editPassword?";
	public static final String ADD_FEEDBACK_URL  = "https://203.0.113.10:8809/api/user/advice?";
	
	/**
	 * The feedback text goes in the caller's params, and the handler gets only success or failure
	 * with no payload.
	 */
	public static void addFeedback (final Context context, final	Handler handler, Map<String, String> params) {
		
		final MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);
		final String phone = SalamReference.getInstance(context).getPhone();
		final String loginKey = SalamReference.getInstance(context).getLoginKey();
		final String url = ADD_FEEDBACK_URL + "phone=" + phone + "&login_key=" + loginKey;
	    mobileWebApi.requestJSONObject(
	      Request.Method.POST,
	      url,
	      params,
	      null,
	      new MobileWebApi.JSONObjectResponseListener(handler) {
	        public void onResponse (JSONObject jsonObject, long requestTimestamp) throws MobileWebApi.ServerResponseException, JSONException { 
	          if (jsonObject.optInt("success") == 1) {
	            MobileWebApi.sendSuccessMessage(handler);
	          } else {
	            MobileWebApi.sendErrorMessage(handler);
	          }
	        }
	      }
	    );
	}
	
	/**
	 * Whatever password fields the server expects must come in params, since only the session
	 * credentials are added here; as with feedback, success carries no payload.
	 */
	public static void editPassword (final Context context, final Handler handler, Map<String, String> params) {
	
	  MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);
	  String phone = SalamReference.getInstance(context).getPhone();
	  String loginKey = SalamReference.getInstance(context).getLoginKey();
	  String url = EDIT_PASSWORD_URL + "phone=" + phone + "&login_key=" + loginKey;
	  mobileWebApi.requestJSONObject(
	    Request.Method.POST,
	    url,
	    params,
	    null,
	    new MobileWebApi.JSONObjectResponseListener(handler) {
	      public void onResponse (JSONObject jsonObject, long requestTimestamp) throws MobileWebApi.ServerResponseException, JSONException { 
	        if (jsonObject.optInt("success") == 1) {
	          MobileWebApi.sendSuccessMessage(handler);
	        } else {
	          MobileWebApi.sendErrorMessage(handler);
	        }
	      }
	    }
	  );
	}
}
