// Stand-in for the Baidu map SDK's Polyline; nothing in the app draws one.
package com.baidu.mapapi.map;

public final class Polyline {

	private Polyline() {
	}
}
