/*
 * Builds GET query URLs for the survey server and hands each one to MobileWebApi, which delivers
 * the JSON object response to the caller's listener. The stored context and handler are passed to
 * a new MobileWebApi on every request, so the two request methods share no other state and can be
 * called in any order.
 */
package com.al.salam.survey;

import android.content.Context;
import android.os.Handler;

import com.al.salam.connection.MobileWebApi;
import com.android.volley.Request;

/**
 * Restaurant search: answers {"status":"OK","businesses":[...]}.
 */
public class SurveyAPIWrapper {

	public static final String FIND_BUSINESS_URL = "https://203.0.113.10:8809/survey/search?";
	public static final String GET_BUSINESS_URL = "https://203.0.113.10:8809/survey/business?";

	private Context mContext;
	private Handler mHandler;

	public SurveyAPIWrapper(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Parameters are appended as name=value pairs in a fixed order. For example, latitude 1.5,
	 * longitude 2.0, category "food", page 1 and radius 500 give the query
	 * "latitude=1.5&longitude=2.0&category=food&page=1&radius=500".
	 */
	public void findBuissness(double latitude, double longitude, String category, int page, int radius,
			MobileWebApi.JSONObjectResponseListener listener) {
		MobileWebApi api = new MobileWebApi(false, 0, mContext, mHandler);
		String url = FIND_BUSINESS_URL + "latitude=" + latitude + "&longitude=" + longitude
				+ "&category=" + category + "&page=" + page + "&radius=" + radius;
		api.requestJSONObject(Request.Method.GET, url, null, null, listener);
	}

	public void getSingleBusiness(int businessId, MobileWebApi.JSONObjectResponseListener listener) {
		MobileWebApi api = new MobileWebApi(false, 0, mContext, mHandler);
		String url = GET_BUSINESS_URL + "id=" + businessId;
		api.requestJSONObject(Request.Method.GET, url, null, null, listener);
	}
}
