/*
 * Wraps one Baidu LocationClient in a process-wide singleton and relays its fixes to a single
 * registered OnLocationListener. The client is set up once, in the constructor, for GPS, bd09ll
 * coordinates, address lookup and high-accuracy mode. startService starts it, and stopService
 * stops it and also drops the listener, so later fixes are ignored until setListener is called
 * again.
 */
package com.al.salam.map;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class MyLocationHelper {

	public interface OnLocationListener{
		public void onLocationNotified(BDLocation locationInfo);
		public void onLocationFailed();
	}
	
	private static MyLocationHelper mInstance = null;
	private LocationClient mLocationClient;
	private OnLocationListener mListener;
	
	private MyLocationHelper(Context context) {
		initMyLocation(context);
	}

	/**
	 * The first caller's Context is the one the client is built with; later calls ignore their
	 * argument.
	 */
	public static MyLocationHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MyLocationHelper(context);
		}
		return mInstance;
	}
	
	public void setListener(OnLocationListener listener){
		this.mListener = listener;
	}
	
	public void startService(){
		mLocationClient.start();
	}
	
	public void stopService(){
		mLocationClient.stop();
		mListener = null;
	}

	private void initMyLocation(Context context){
		mLocationClient = new LocationClient(context);
		mLocationClient.registerLocationListener( new MyLocationListener() );
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		mLocationClient.setLocOption(option);
	}
	
	public class MyLocationListener implements BDLocationListener{

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Fixes arriving with no listener set are dropped. A GPS or network fix is reported as
			// a location, and any other location type is reported as a failure.
			if (mListener == null || location == null){
				return;
			}
			int type = location.getLocType();
			if( type ==BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation){
				mListener.onLocationNotified(location);
			} else {			
				mListener.onLocationFailed();
			}
		}
	}
}
