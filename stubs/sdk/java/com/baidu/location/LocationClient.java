// Stand-in for the Baidu location SDK's LocationClient: each start() gives the listeners one fix, on
// the main thread. The fix is Android's last known location (GPS provider when the option opens GPS,
// else the network provider); city and address are those of the nearest place in the places data.
// With no fix the listeners get a BDLocation whose type is neither GPS nor network.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceData;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();

	private final Runnable mLocate = new Runnable() {
		@Override
		public void run() {
			BDLocation location = locate();
			Log.d("LocationClient", "locType " + location.getLocType() + " " + location.getLatitude() + "," + location.getLongitude());
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		mContext = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mHandler.post(mLocate);
	}

	public void stop() {
		mHandler.removeCallbacks(mLocate);
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		int type = BDLocation.TypeGpsLocation;
		Location fix = mOption.mOpenGps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
		if (fix == null) {
			type = BDLocation.TypeNetWorkLocation;
			fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (fix == null) {
			return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null, null);
		}
		PlaceData place = mOption.mIsNeedAddress ? PlaceData.nearest(new LatLng(fix.getLatitude(), fix.getLongitude())) : null;
		return new BDLocation(type, fix.getLatitude(), fix.getLongitude(),
				place == null ? null : place.city, place == null ? null : place.address);
	}
}
