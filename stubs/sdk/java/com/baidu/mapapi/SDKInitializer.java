// Stand-in for the Baidu map SDK's SDKInitializer: the stand-in map needs no native set-up.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {

	public static void initialize(Context context) {
		Log.d("SDKInitializer", "initialize");
	}
}
