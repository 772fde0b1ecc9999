// Stand-in for the Baidu search SDK's PoiSearch: answers from the places data (PlaceData) through
// the listener, on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceData;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener mListener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		mListener = listener;
	}

	/** Places whose name or tag holds the keyword, inside the radius, nearest first, one page. */
	public boolean searchNearby(final PoiNearbySearchOption option) {
		List<PlaceData> found = new ArrayList<PlaceData>();
		for (PlaceData p : PlaceData.all()) {
			boolean matches = option.mKeyword == null || p.name.contains(option.mKeyword) || p.tag.contains(option.mKeyword);
			if (matches && p.distanceTo(option.mLocation) <= option.mRadius) {
				found.add(p);
			}
		}
		Collections.sort(found, new Comparator<PlaceData>() {
			@Override
			public int compare(PlaceData a, PlaceData b) {
				return Double.compare(a.distanceTo(option.mLocation), b.distanceTo(option.mLocation));
			}
		});
		List<PoiInfo> page = new ArrayList<PoiInfo>();
		int from = option.mPageNum * option.mPageCapacity;
		for (int i = from; i < found.size() && i < from + option.mPageCapacity; i++) {
			PlaceData p = found.get(i);
			PoiInfo info = new PoiInfo();
			info.uid = p.uid;
			info.name = p.name;
			info.address = p.address;
			info.location = p.location;
			page.add(info);
		}
		final PoiResult result = new PoiResult(page.isEmpty() ? null : page);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	/** Releases the search: no answer reaches the listener afterwards. */
	public void destroy() {
		mListener = null;
	}

	/** The place's detail page address, or null for an unknown uid. */
	public boolean searchPoiDetail(PoiDetailSearchOption option) {
		String url = null;
		for (PlaceData p : PlaceData.all()) {
			if (p.uid.equals(option.mUid)) {
				url = "http://map.baidu.com/detail?uid=" + p.uid;
			}
		}
		final PoiDetailResult result = new PoiDetailResult(url);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetPoiDetailResult(result);
				}
			}
		});
		return true;
	}
}
