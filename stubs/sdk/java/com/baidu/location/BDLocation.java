// Stand-in for the Baidu location SDK's BDLocation: one fix (or a failed one) with its city and address.
package com.baidu.location;

public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;
	/** No fix could be had. */
	static final int TypeCriteriaException = 62;

	private final int mLocType;
	private final double mLatitude;
	private final double mLongitude;
	private final String mCity;
	private final String mAddrStr;

	BDLocation(int locType, double latitude, double longitude, String city, String addrStr) {
		mLocType = locType;
		mLatitude = latitude;
		mLongitude = longitude;
		mCity = city;
		mAddrStr = addrStr;
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getCity() {
		return mCity;
	}

	public String getAddrStr() {
		return mAddrStr;
	}
}
