// Stand-in for the Baidu search SDK's GeoCodeResult; the app makes no forward geocoding query.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {

	private GeoCodeResult() {
	}
}
