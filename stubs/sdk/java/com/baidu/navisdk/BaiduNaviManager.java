// Stand-in for the Baidu navigation SDK's BaiduNaviManager: the engine starts at once and the key is
// accepted; launchNavigator hands the listener a Bundle with the start and end it was given, under
// "start_name", "start_lat", "start_lon", "end_name", "end_lat", "end_lon" (names String, the rest double).
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;

public class BaiduNaviManager {

	public interface OnStartNavigationListener {
		void onJumpToNavigator(Bundle configParams);

		void onJumpToDownloader();
	}

	private static BaiduNaviManager sInstance;

	private BaiduNaviManager() {
	}

	public static BaiduNaviManager getInstance() {
		if (sInstance == null) {
			sInstance = new BaiduNaviManager();
		}
		return sInstance;
	}

	public boolean initEngine(Activity activity, String sdcardRoot, BNaviEngineManager.NaviEngineInitListener initListener,
			LBSAuthManagerListener authListener) {
		initListener.engineInitStart();
		initListener.engineInitSuccess();
		authListener.onAuthResult(0, "");
		return true;
	}

	public void launchNavigator(Activity activity, double startLat, double startLon, String startName, double endLat,
			double endLon, String endName, int naviMode, boolean realNavi, int routePlanMode,
			OnStartNavigationListener listener) {
		Log.d("BaiduNaviManager", startName + " " + startLat + "," + startLon + " -> " + endName + " " + endLat + "," + endLon);
		Bundle bundle = new Bundle();
		bundle.putString("start_name", startName);
		bundle.putDouble("start_lat", startLat);
		bundle.putDouble("start_lon", startLon);
		bundle.putString("end_name", endName);
		bundle.putDouble("end_lat", endLat);
		bundle.putDouble("end_lon", endLon);
		listener.onJumpToNavigator(bundle);
	}
}
