/*
 * Shows a list of food places as markers on a Baidu map and opens a detail screen for the one the
 * user picks. Callers pass the list through launchActivity, which parks it in a static cache and
 * puts only the returned key in the Intent; containerView reads the list back and builds the map.
 * It waits for the map-loaded callback before turning each item into a TPMapInfo in the shared
 * static TPMapInfo.infos list and drawing the markers. A marker tap looks its info up by
 * coordinates and fills the popup, whose tag holds the item's list index; tapping the popup opens
 * that item, and tapping empty map hides it.
 */
package com.al.salam.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.ui.discover.DiscoverFoodDetailActivity;
import com.al.salam.ui.discover.DiscoverFoodItem;
import com.al.salam.utils.SmallActivityCache;
import com.al.salam.widget.MapPopupView;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class FoodMapActivity extends TitlebarActivity{
	
	protected String centerTitleString() {
		return getResources().getString(R.string.food_map);
	}

	
	protected String rightTextString() {	
		return null;
	}

	
	protected int rightImageResId() {		
		return 0;
	}

	
	protected boolean isRightTextShow() {		
		return false;
	}

	
	protected boolean isRightImageShow() {		
		return false;
	}

	
	/**
	 * The returned listener closes the screen, although the two methods above report the
	 * right-area text and image as hidden.
	 */
	protected View.OnClickListener rightAreaClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}
	
	private static final String KEY = "FoodMapActivity";
	/**
	 * Holds lists handed over by launchActivity, keyed by the long the cache returns, so the list
	 * itself never travels through the Intent extras.
	 */
	static SmallActivityCache<ArrayList<DiscoverFoodItem>> sStoryHashMap = new SmallActivityCache<ArrayList<DiscoverFoodItem>>();
	
	public static void launchActivity(Context context, ArrayList<DiscoverFoodItem> foodItems){
		// The key goes under KEY, and containerView reads it back with the same KEY to fetch the
		// list.
		Long key = sStoryHashMap.put(foodItems);
		Intent intent = new Intent(context, FoodMapActivity.class);
		intent.putExtra(KEY, key);
		context.startActivity(intent);
	}
	
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private MapPopupView mMapDetailLL;
	private BitmapDescriptor mIconMaker;
	
	protected View containerView() {
		final ArrayList<DiscoverFoodItem> foodItems;
		Bundle bundle = this.getIntent().getExtras();
			
		if(bundle != null && bundle.containsKey(KEY)){
			foodItems = sStoryHashMap.get(bundle.getLong(KEY));
		}else{
			foodItems = null;
				
		}
		// With no key in the extras, or no cached list for it, there is nothing to show, so the
		// activity finishes and returns no content view.
		if(foodItems == null){
			finish();
			return null;
		}
		
		View mapLayout = LayoutInflater.from(this).inflate(R.layout.activity_map, null);
		mMapView = (MapView)mapLayout.findViewById(R.id.bmapView);
		mMapDetailLL = (MapPopupView) mapLayout.findViewById(R.id.mapDetailLL);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();  
		// The overlay manager must exist before the map-loaded callback runs initPoiInfo, because
		// addInfosOverlay draws through it.
		mOverlayManager = new TPOverlayManager(mBaiduMap);
		mIconMaker = BitmapDescriptorFactory.fromResource(R.drawable.maker);
		// Markers are added only once the map reports it has loaded; zoomToSpan at the end of
		// addInfosOverlay then fits the camera to them.
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			
			@Override
			public void onMapLoaded() {
				initPoiInfo(foodItems);
			}
		});
		mMapDetailLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag is the item's index in foodItems, set by the marker click handler from
				// TPMapInfo.getPosition.
				int position = (Integer)mMapDetailLL.getTag();
				DiscoverFoodDetailActivity.launchActivity(FoodMapActivity.this, foodItems.get(position));
			}
		});
		setMarkerClickListener();
		setMapClickListenter();
		return mapLayout;
	}
	
	/**
	 * Replaces the contents of the static TPMapInfo.infos with one entry per food item, in list
	 * order, storing index i as the position so a marker can be mapped back to its item; three
	 * items give three infos with positions 0, 1 and 2.
	 */
	private void initPoiInfo(ArrayList<DiscoverFoodItem> foodItems){
		TPMapInfo.infos.clear();
		for(int i=0;i != foodItems.size(); i++){
			DiscoverFoodItem item = foodItems.get(i);
			TPMapInfo info = new TPMapInfo(item.latitude, item.longitude, item.name, String.valueOf(item.bussinessId), item.address);
			// The item's buisnessUrl is kept as the description, which the popup later shows
			// through setDescription.
			info.setDescription(item.buisnessUrl);
			info.setImageUrl(item.thumnailUrl);
			info.setPosition(i);
			TPMapInfo.infos.add(info);
		}
		addInfosOverlay(TPMapInfo.infos);
	}
	
	private void setMapClickListenter(){
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			
			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {		
				return false;
			}
			
			@Override
			public void onMapClick(LatLng latLng) {
				// Tapping any part of the map that is not a marker hides the detail popup.
				mMapDetailLL.setVisibility(View.GONE);
			}
		});
	}
	
	private void setMarkerClickListener(){
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				// A Marker carries no item reference, so its info is found by matching its
				// coordinates against those initPoiInfo stored in TPMapInfo.infos.
				LatLng ll = marker.getPosition();
				double latitude = ll.latitude;
				double longitude = ll.longitude;
				mMapDetailLL.setVisibility(View.VISIBLE);
				TPMapInfo mapInfo = TPMapInfo.findInfoByLatLong(latitude, longitude);
				mMapDetailLL.setTitle(mapInfo.getName());
				mMapDetailLL.setTag(mapInfo.getPosition());
				mMapDetailLL.setImageUrl(SalamApplication.getInstance().getImageLoader(), mapInfo.getImageUrl());
				mMapDetailLL.setDescription(mapInfo.getDescription());
				mMapDetailLL.setAddress(mapInfo.getAddress());
				// Returning true reports the tap as handled.
				return true;
			}
		});
	}
	
	private TPOverlayManager mOverlayManager;
	
	/**
	 * Clears everything already drawn on the map and builds one marker option per info, sharing
	 * the same icon and z-index 5. It hands that list to the overlay manager, adds the markers and
	 * zooms so all of them fit.
	 */
	public void addInfosOverlay(List<TPMapInfo> infos) {
		mBaiduMap.clear();
		List<OverlayOptions> overlayOptionList = new ArrayList<OverlayOptions>();
		for (TPMapInfo info : infos) {
			LatLng latLng = new LatLng(info.getLatitude(), info.getLongitude());
			OverlayOptions overlayOptions = new MarkerOptions().position(latLng).icon(mIconMaker).zIndex(5); 
			overlayOptionList.add(overlayOptions);
		}
		mOverlayManager.setDatas(overlayOptionList);
		mOverlayManager.addToMap();
		mOverlayManager.zoomToSpan();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mMapView != null){
			mMapView.onDestroy();
		}
		// Stops the location client singleton and drops its listener; getInstance creates the
		// helper here if no earlier call did.
		MyLocationHelper.getInstance(this).stopService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView needs the activity's resume and pause forwarded to it.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}
}
