/*
 * Creates posts and uploads their media files to the server, each request carrying the phone and
 * login key from SalamReference. publishPost is asynchronous and reports through the Handler with
 * no payload. uploadFile sends a multipart request and returns an UploadResult directly instead of
 * posting a message.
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

public class PublishModel {
    
    /**
     * url is a local file path opened with new File, not a web address. type selects the upload
     * kind sent by uploadFile.
     */
    public static class UploadFileInfo
    {
        public String url;
        public int type;
    }
    
    /**
     * Stays at success false and fileId null when the upload fails at any step or the server
     * rejects it.
     */
    public static class UploadResult
    {
        public String fileId;
        public boolean success;
    }
    
    public static final String POST_URL = "https://203.0.113.1:8809/api/post/create?";
    /**
     * Creates a post from the fields in params; the success message carries no object.
     */
    public static void    publishPost( final Context context, final Handler handler, final Map<String, String> params)
    {
        MobileWebApi client = new MobileWebApi(false, 0, context, handler);

        String phone = SalamReference.getInstance(context).getPhone();
        String loginKey = SalamReference.getInstance(context).getLoginKey();
        String url = POST_URL + "phone=" + phone + "&login_key=" + loginKey;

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
    
    public final static String UPLOAD_URL = "https://203.0.113.1:8809/api/post/upload?";
    public static UploadResult uploadFile(Context context, UploadFileInfo info)
    {
        UploadResult result = new UploadResult();
        try {
            String phone = SalamReference.getInstance(context).getPhone();
            String loginKey = SalamReference.getInstance(context).getLoginKey();
            String requestURL = UPLOAD_URL + "phone=" + phone + "&login_key=" + loginKey;

            // 1 = video, 2 = audio, anything else is uploaded as a picture
            String type = "pic";
            switch (info.type)
            {
                case 1:
                    type = "vedio";
                    break;
                case 2:
                    type = "sound";
                    break;
                default:
                    break;
            }
            
            // The path is not checked here; a missing file surfaces as an exception from the
            // multipart call.
            File uploadFile = new File(info.url);

            MultipartUtility multipart = new MultipartUtility(requestURL, "UTF-8");

            multipart.addFormField("type", type);
            multipart.addFilePart("file", uploadFile);

            // finish returns the response body as lines, which are joined without separators
            // before being parsed as one JSON object.
            List<String> response = multipart.finish();

            String value = "";
            for (String line : response) {
                value += line;
            }
            // A body that is not JSON throws JSONException, which is caught below and leaves
            // success false.
            JSONObject responseJson = new JSONObject(value);

            result.success = responseJson.optInt("success") == 1;
            if (result.success)
            {
                // The file id is taken from the nested file object of the reply and is set only on
                // success.
                result.fileId = responseJson.optJSONObject("file").optString("fileId");
            }
        } catch (IOException ex) {
            // IO and JSON errors are only logged, so callers learn of a failure solely through
            // success being false.
            System.err.println(ex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
}
