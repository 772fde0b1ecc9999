/*
 * Covers account endpoints: registration, verification codes, account deletion, avatar upload and
 * nickname change. register, retrieveIdentifyCode and deleteUser post the caller's params to a
 * fixed URL with no session credentials. On success, register stores the returned login_key in
 * SalamReference. The other model methods read that key later to sign their requests. uploadAvatar
 * works differently from the rest: it does a synchronous multipart upload and returns its result
 * rather than messaging a Handler.
 */
package com.al.salam.model;

import android.content.Context;
import android.os.Handler;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.connection.MultipartUtility;
import com.al.salam.utils.SalamReference;
import com.android.volley.Request;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterModel {

  public static final String RETRIEVE_CODE_URL       = "https://203.0.113.10:8809/api/user/sendVerfiyCode";
  public static final String DEBUG_RETRIEVE_CODE_URL = "https://203.0.113.10:8809/api/user/sendVerfiyCodeTest";
  public static final String REGISTER_URL            = "https://203.0.113.10:8809/api/user/register";
  public static final String DELETE_URL              = "https://203.0.113.10:8809/api/user/delete";

  public static final String UPLOAD_AVATAR_URL       = "https://203.0.113.10:8809/api/user/uploadAvatar?";
  public static final String EDIT_NICKNAME_URL       = "https://203.0.113.10:8809/api/user/editNickName?";
  
  /**
   * Registration must succeed before any credentialed call, since this is the only place shown
   * that saves the login key those calls append.
   */
  public static void register (final Context context, final Handler handler, Map<String, String> params) {

    MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);

    mobileWebApi.requestJSONObject(
      Request.Method.POST,
      REGISTER_URL,
      params,
      null,
      new MobileWebApi.JSONObjectResponseListener(handler) {
        public void onResponse (JSONObject jsonObject, long requestTimestamp) throws MobileWebApi.ServerResponseException, JSONException { 
          if (jsonObject.optInt("success") == 1) {
            // The key is saved before the success message goes out, so a handler reacting to
            // success already sees it through SalamReference.
            String loginKey = jsonObject.optString("login_key");
            SalamReference.getInstance(context).restoreLoginKey(loginKey);
            MobileWebApi.sendSuccessMessage(handler);
          } else {
            MobileWebApi.sendErrorMessage(handler);
          }
        }
      }
    );
  }

  public static void parseRegisterInformation () {
  }
  
  /**
   * Posts to the live code-sending endpoint with the caller's params and reports only success or
   * failure.
   */
  public static void retrieveIdentifyCode (final Context context, final Handler handler, Map<String, String> params) {
	  
	MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);
	final String url = RETRIEVE_CODE_URL;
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
   * Sends no session credentials in the URL, so identifying the account is left entirely to the
   * caller's params.
   */
  public static void deleteUser (Context context, final Handler handler, Map<String, String> params) {
	  
    MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);
    mobileWebApi.requestJSONObject(
      Request.Method.POST,
      DELETE_URL,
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
   * The network round trip and parsing both finish before this returns, so the caller waits for
   * the whole upload.
   */
  public static PublishModel.UploadResult uploadAvatar (Context context, String fileUrl) {

    PublishModel.UploadResult result = new PublishModel.UploadResult();
    try {
      String phone = SalamReference.getInstance(context).getPhone();
      String loginKey = SalamReference.getInstance(context).getLoginKey();
      String requestURL = UPLOAD_AVATAR_URL + "phone=" + phone + "&login_key=" + loginKey;
      File file = new File(fileUrl);
      MultipartUtility multipart = new MultipartUtility(requestURL, "UTF-8");
      multipart.addFilePart("avatar", file);
      List<String> response = multipart.finish();
      // Response lines are joined with no separator before parsing as a single JSON object.
      String value = "";
      for (String line : response) {
        value += line;
      }
      JSONObject obj = new JSONObject(value);
      result.success = obj.optInt("success") == 1;
      if (result.success) {
        // The server returns a relative avatar path, so the base address is prepended to make
        // fileId a full URL.
        result.fileId = "https://203.0.113.10:8809" + obj.optString("avatar");
      }
    } catch (IOException ex) {
      System.err.println(ex);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * The new nickname goes in the caller's params, and the stored phone and login key go in the
   * query string.
   */
  public static void updateNickName (Context context, final Handler handler, Map<String, String> params) {
	  
	  MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);
	  String phone = SalamReference.getInstance(context).getPhone();
	  String loginKey = SalamReference.getInstance(context).getLoginKey();
	  String url = EDIT_NICKNAME_URL + "phone=" + phone + "&login_key=" + loginKey;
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
