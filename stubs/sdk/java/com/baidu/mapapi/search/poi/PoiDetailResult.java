// Stand-in for the Baidu search SDK's PoiDetailResult.
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {

	private final String mDetailUrl;

	PoiDetailResult(String detailUrl) {
		mDetailUrl = detailUrl;
	}

	public String getDetailUrl() {
		return mDetailUrl;
	}
}
