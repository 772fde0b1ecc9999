/*
 * Feeds a caller-set list of marker options to Baidu's OverlayManager, which adds them to the map
 * and zooms to fit them. setDatas must come before addToMap, and both click callbacks return
 * false.
 */
package com.al.salam.map;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.overlayutil.OverlayManager;

import java.util.ArrayList;
import java.util.List;

public class TPOverlayManager extends OverlayManager {
	
	private List<OverlayOptions> mOptionsList;
	
	public TPOverlayManager(BaiduMap baiduMap) {
		super(baiduMap);
		mOptionsList = new ArrayList<OverlayOptions>();
	}
	
	public void setDatas(List<OverlayOptions> optionList) {
		// Keeps the caller's list by reference; it is not copied.
		this.mOptionsList = optionList;
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		return mOptionsList;
	}

	@Override
	public boolean onPolylineClick(Polyline polyline) {
		return false;
	}
	
}
