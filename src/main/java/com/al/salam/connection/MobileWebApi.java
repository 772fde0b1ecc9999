/*
 * Sends the app's HTTP requests through one shared Volley queue and turns each string reply into
 * JSON for a listener. Failures go either to an ErrorResponseListener or, as an ERROR message, to
 * a Handler. serverUrl rewrites the app's own server hosts to the address in the salam.server
 * system property, and MultipartUtility uses it as well. A caller makes a MobileWebApi and calls
 * requestJSONObject with a JSONObjectResponseListener subclass. Its onResponse parses the JSON and
 * throws JSONException or ServerResponseException to turn a bad reply into onError.
 */
package com.al.salam.connection;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileWebApi {

	/**
	 * Put into Message.arg1 by the send helpers, for whatever Handler receives the message to tell
	 * success from failure.
	 */
	public static final int SUCCESS = 1;
	public static final int ERROR = -1;

	private static final String TAG = "MobileWebApi";
	// the app's own server names; the system property salam.server says where it really answers
	private static final String[] SERVER_HOSTS = { "https://203.0.113.10:8809", "https://203.0.113.1:8809" };

	/**
	 * Made on the first request and shared by every instance; built from the application context
	 * so it holds no activity.
	 */
	private static RequestQueue sRequestQueue;

	private boolean mShouldCache;
	private Context mContext;

	public MobileWebApi(boolean shouldCache, int cacheTime, Context context, Handler handler) {
		mShouldCache = shouldCache;
		mContext = context;
	}

	/**
	 * Only a prefix match on one of the known hosts is rewritten, keeping the path: with
	 * salam.server unset, a known host followed by "/api/x" becomes the default address in the
	 * code followed by "/api/x". A null or other URL comes back unchanged.
	 */
	public static String serverUrl(String url) {
		for (String host : SERVER_HOSTS) {
			if (url != null && url.startsWith(host)) {
				return System.getProperty("salam.server", "https://127.0.0.1:8809") + url.substring(host.length());
			}
		}
		return url;
	}

	/**
	 * Synchronized so two first requests on different threads still make a single queue.
	 */
	private static synchronized RequestQueue getRequestQueue(Context context) {
		if (sRequestQueue == null) {
			sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return sRequestQueue;
	}

	// method: 0 = GET, 1 = POST (com.android.volley.Request.Method); the response is handled on the main thread
	public void requestJSONObject(int method, String url, final Map<String, String> params, Object tag,
			final JSONObjectResponseListener listener) {
		// Taken before queueing, so the listener gets the time the request was made, not answered.
		final long requestTime = System.currentTimeMillis();
		Log.d(TAG, "request " + url);
		// text put raw into a query is sent percent-encoded as UTF-8; what is already encoded stays
		String address = Uri.encode(serverUrl(url), ":/?&=%#@+,;$!*'()");
		StringRequest request = new StringRequest(method, address, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// A reply that is not a JSON object, or an onResponse that throws either checked
				// exception, ends in listener.onError; other runtime exceptions are not caught
				// here.
				try {
					listener.onResponse(new JSONObject(response), requestTime);
				} catch (JSONException e) {
					Log.d(TAG, "bad response " + e.getMessage());
					listener.onError();
				} catch (ServerResponseException e) {
					Log.d(TAG, "server response error " + e.getMessage());
					listener.onError();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Volley reports timeouts, network failures and error statuses here.
				Log.d(TAG, "request failed " + error);
				listener.onError();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				// a null value would make Volley refuse the whole request
				Map<String, String> body = new HashMap<String, String>();
				// Volley sends these as the form body of a POST. Entries with a null key or value
				// are dropped, so {a=1, b=null} sends only a=1.
				if (params != null) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						if (entry.getKey() != null && entry.getValue() != null)
							body.put(entry.getKey(), entry.getValue());
					}
				}
				return body;
			}
		};
		// Whether Volley's cache may store and serve this response, as given to the constructor.
		request.setShouldCache(mShouldCache);
		// Ten-second timeout and no retries, so a failed request reaches onErrorResponse once.
		request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1f));
		getRequestQueue(mContext).add(request);
	}

	public static void sendSuccessMessage(Handler handler) {
		sendSuccessMessage(handler, null);
	}

	public static void sendSuccessMessage(Handler handler, Object obj) {
		sendMessage(handler, SUCCESS, obj);
	}

	public static void sendErrorMessage(Handler handler) {
		sendErrorMessage(handler, null);
	}

	public static void sendErrorMessage(Handler handler, Object obj) {
		sendMessage(handler, ERROR, obj);
	}

	/**
	 * With a null handler nobody listens, and the message is dropped without error.
	 */
	private static void sendMessage(Handler handler, int result, Object obj) {
		if (handler == null)
			return;
		Message msg = handler.obtainMessage();
		msg.arg1 = result;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/**
	 * Holds either a Handler or an ErrorResponseListener, depending on which constructor was used.
	 */
	public static abstract class JSONObjectResponseListener {
		private Handler mHandler;
		private ErrorResponseListener mErrorListener;

		public JSONObjectResponseListener(Handler handler) {
			mHandler = handler;
		}

		public JSONObjectResponseListener(ErrorResponseListener errorListener, CancelRequestListener cancelListener) {
			mErrorListener = errorListener;
		}

		public abstract void onResponse(JSONObject json, long requestTime)
				throws ServerResponseException, JSONException;

		/**
		 * The error listener wins if set; otherwise an ERROR message goes to the handler, or
		 * nowhere if the handler is null too.
		 */
		void onError() {
			if (mErrorListener != null)
				mErrorListener.onError();
			else
				sendErrorMessage(mHandler);
		}
	}

	public interface ErrorResponseListener {
		void onError();
	}

	public interface CancelRequestListener {
		void onCancel();
	}

	/**
	 * Thrown by onResponse implementations; requestJSONObject handles it like a parse failure and
	 * calls onError.
	 */
	public static class ServerResponseException extends Exception {
	}
}
