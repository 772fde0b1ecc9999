/*
 * Shows a map that, once it has loaded, is moved to the device's located position, and after each
 * finished map movement reverse-geocodes the map center into an address for the text view.
 * mLatitude and mLontitude are shared by the location callback, the status-change listener, the
 * geocode request and both click handlers. The center image and the my-location marker both open
 * NearbyActivity with those coordinates. The lifecycle methods pass events to the MapView and
 * switch the location layer on and off, and onDestroy releases the geocoder and stops the location
 * service.
 */
package com.al.salam.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.map.MyLocationHelper;
import com.al.salam.ui.SLFragment;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

public class RoamFragment extends SLFragment {

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private TextView mCenterTV;
	
	/**
	 * Current map center in degrees, written by the location callback and by each finished map
	 * movement. Both stay 0.0 until one of those writes happens.
	 */
	private double mLatitude;
	private double mLontitude;

	/**
	 * Only the latest geocoder is kept, so it can be destroyed before the next search starts and
	 * again in onDestroy.
	 */
	private GeoCoder mGeoSearch;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_map, null);
		ImageView iv = (ImageView)view.findViewById(R.id.roamMapCenterIV);
		// Tapping the center image uses whatever coordinates the fields hold at that moment and
		// does not request a fresh fix.
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LatLng point = new LatLng(mLatitude, mLontitude);
				NearbyActivity.launchActivity(getActivity(), point);
			}
		});
		
		mCenterTV = (TextView)view.findViewById(R.id.roamMapTV);
		
		mMapView = (MapView)view.findViewById(R.id.roamMapView);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		
		// Location is requested only after the map has loaded, so the camera animation in the
		// location callback runs on a ready map.
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			
			@Override
			public void onMapLoaded() {
				getLocation();
			}
		});
		
		setMapClickListenter();
		
		//全局地图监听
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus mapstatus) {

			}

			@Override
			public void onMapStatusChange(MapStatus mapstatus) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapstatus) {
				// The finished status's target becomes the new center. This may also run after the
				// animation started by the location callback, and the geocoded address then
				// replaces the text set there.
				mLatitude = mapstatus.target.latitude;
				mLontitude = mapstatus.target.longitude;
				
				searchAddress();
			}
		});
		return view;
    }
	
	private void searchAddress() {
		// A new GeoCoder and listener are created for every finished pan; the previous one is
		// destroyed first.
		if (mGeoSearch != null) {
			mGeoSearch.destroy();
		}
		GeoCoder geoSearch = GeoCoder.newInstance();  
		mGeoSearch = geoSearch;
//		按坐标查地址   
		ReverseGeoCodeOption reverseOption = new ReverseGeoCodeOption();
		reverseOption.location(new LatLng(mLatitude, mLontitude));
		
		geoSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

			@Override
			public void onGetReverseGeoCodeResult(
					ReverseGeoCodeResult reverseGeoCodeResult) {
				// A null result or any error code shows a toast and leaves the previous address
				// text in place.
				if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
					//详情检索失败
					Toast.makeText(getActivity(), "抱歉，未能找到结果", Toast.LENGTH_SHORT).show();
				} else {
					mCenterTV.setText(reverseGeoCodeResult.getAddress());
				}
			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
			}
		});
		// The request is asynchronous, and the listener above receives the address later.
		geoSearch.reverseGeoCode(reverseOption);
	}
	
	private void getLocation() {
		// The listener is set on the shared helper before the service starts, so it is in place
		// when a fix arrives.
		MyLocationHelper.getInstance(getActivity()).setListener(new MyLocationHelper.OnLocationListener() {
			
			@Override
			public void onLocationNotified(BDLocation bdLocation) {
				mLatitude = bdLocation.getLatitude();
				mLontitude = bdLocation.getLongitude();
				
				// The location service's own address string is shown at once, before any reverse
				// geocode.
				mCenterTV.setText(bdLocation.getAddrStr());
				
				LatLng ll = new LatLng(bdLocation.getLatitude(),
						bdLocation.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
			
			// A failed fix is ignored, so the center keeps its previous values, which are 0.0
			// before any fix.
			@Override
			public void onLocationFailed() {
				
			}
		});
		
		MyLocationHelper.getInstance(getActivity()).startService();
	}
	
	private void setMapClickListenter() {
		mBaiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
			
			@Override
			public boolean onMyLocationClick() {
				LatLng point = new LatLng(mLatitude, mLontitude);
				NearbyActivity.launchActivity(getActivity(), point);
				// Returning true marks the my-location click as handled.
				return true;
			}
		});
		
		// Plain map taps do nothing, and returning false from the POI handler leaves POI clicks
		// unhandled here.
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng location) {
			}
			
			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				return false;
			}
		});
	}
	
	@Override
	public void onHide() {
		
	}

	@Override
	public void onShow() {

	}

	@Override
    public void onResume() {
    	super.onResume();
    	mMapView.onResume();
    }

	@Override
    public void onPause() {
    	super.onPause();
    	mMapView.onPause();
    }

	@Override
    public void onStart() {
    	super.onStart();
        // The location layer is enabled only between onStart and onStop.
        mBaiduMap.setMyLocationEnabled(true);
    }

	@Override
    public void onStop() {
    	super.onStop();
        mBaiduMap.setMyLocationEnabled(false);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The map view, the last geocoder and the location service are all released when the
		// fragment is destroyed.
		mMapView.onDestroy();
		if (mGeoSearch != null) {
			mGeoSearch.destroy();
		}
		
		MyLocationHelper.getInstance(getActivity()).stopService();
	}
}
