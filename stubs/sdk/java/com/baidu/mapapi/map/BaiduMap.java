// Stand-in for the Baidu map SDK's BaiduMap: keeps the markers and the map status and calls the
// listeners on the main thread. getMarkers() and performMarkerClick(Marker) are not SDK members:
// they let a test see the markers and tap one, as a user would.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);
		void onMapStatusChange(MapStatus status);
		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMyLocationClickListener {
		boolean onMyLocationClick();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private MapStatus mStatus = new MapStatus(new LatLng(0, 0));
	private boolean mLoaded;
	private boolean mMyLocationEnabled;
	private OnMapLoadedCallback mLoadedCallback;
	private OnMapClickListener mMapClickListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnMapStatusChangeListener mStatusChangeListener;
	private OnMyLocationClickListener mMyLocationClickListener;

	BaiduMap() {
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mLoadedCallback = callback;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mStatusChangeListener = listener;
	}

	public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
		mMyLocationClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	/** Moves the map and reports the move to the status listener, as a pan would. */
	public void animateMapStatus(MapStatusUpdate update) {
		final MapStatus status = new MapStatus(update.target);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mStatus = status;
				if (mStatusChangeListener != null) {
					mStatusChangeListener.onMapStatusChangeStart(status);
					mStatusChangeListener.onMapStatusChange(status);
					mStatusChangeListener.onMapStatusChangeFinish(status);
				}
			}
		});
	}

	public void clear() {
		mMarkers.clear();
	}

	public Marker addOverlay(OverlayOptions options) {
		Marker marker = options.newMarker();
		mMarkers.add(marker);
		return marker;
	}

	/** Not an SDK member: the markers now on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	/** Not an SDK member: a tap on the marker, handed to the marker click listener. */
	public boolean performMarkerClick(Marker marker) {
		return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
	}

	void onLoaded() {
		if (!mLoaded) {
			mLoaded = true;
			if (mLoadedCallback != null) {
				mLoadedCallback.onMapLoaded();
			}
		}
	}

	void onMapClick() {
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(mStatus.target);
		}
	}
}
