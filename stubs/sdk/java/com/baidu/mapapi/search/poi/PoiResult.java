// Stand-in for the Baidu search SDK's PoiResult: one page of places found.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class PoiResult {

	private final List<PoiInfo> mPois;

	PoiResult(List<PoiInfo> pois) {
		mPois = pois;
	}

	/** The page's places, nearest first, or null when the page is empty. */
	public List<PoiInfo> getAllPoi() {
		return mPois;
	}
}
