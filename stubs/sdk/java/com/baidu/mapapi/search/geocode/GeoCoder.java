// Stand-in for the Baidu search SDK's GeoCoder: a point's address is the address of the nearest
// place in the places data (PlaceData), given through the listener on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceData;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener mListener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	/** Releases the coder: a result still on its way is not given to the listener. */
	public void destroy() {
		mListener = null;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		PlaceData place = PlaceData.nearest(option.mLocation);
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(place == null ? null : place.address);
		if (place == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}
}
