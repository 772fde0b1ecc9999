// Stand-in for the Baidu location SDK's LocationClientOption.
package com.baidu.location;

/**
 * The coordinate type is stored but never applied here, so fixes keep Android's coordinates; the
 * Baidu SDK converts them to the type set.
 */
public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	boolean mOpenGps;
	boolean mIsNeedAddress;
	String mCoorType;
	LocationMode mLocationMode;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}
}
