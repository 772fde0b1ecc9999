/*
 * Map screen that searches for nearby places of one fixed keyword and offers turn-by-turn
 * navigation to a chosen result. containerView builds the map and registers listeners. Once the
 * map has loaded, it creates the POI search and then starts location updates. Each location fix
 * triggers a nearby search, whose results refill the static TPMapInfo.infos list and are redrawn
 * as markers. Tapping a marker records it as the destination, fills and shows the popup, and
 * requests the POI's detail URL. Tapping the popup launches Baidu navigation from the current
 * position to that destination.
 */
package com.al.salam.map;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.al.salam.R;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.widget.MapPopupView;
import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchOption;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BaiduNaviManager;

import java.util.ArrayList;
import java.util.List;

public class DiscoverMapActivity extends TitlebarActivity {

    private MapView mMapView;
    private MapPopupView mMapDetailLL;
    private BaiduMap mBaiduMap;
    private PoiSearch mPoiSearch;
    private BitmapDescriptor mIconMaker;
    private TPOverlayManager mOverlayManager;

    /**
     * Own position from the latest location callback; both stay 0.0 until the first fix arrives.
     */
    private double mMyLat;
    private double mMyLon;
    /**
     * Destination, overwritten with the coordinates of each tapped marker.
     */
    private double mDestLat;
    private double mDestLon;

    /**
     * Title bar hooks: no right text or image is shown, and the centre title comes from resources.
     */
    @Override
    protected String rightTextString() {
        return null;
    }

    @Override
    protected int rightImageResId() {
        return 0;
    }

    @Override
    protected String centerTitleString() {
        return getResources().getString(R.string.map_mosque_title);
    }

    @Override
    protected boolean isRightTextShow() {
        return false;
    }

    @Override
    protected boolean isRightImageShow() {
        return false;
    }

    @Override
    protected View.OnClickListener rightAreaClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiscoverMapActivity.this.finish();
            }
        };
    }


    @Override
    protected View containerView() {
        View root = LayoutInflater.from(this).inflate(R.layout.activity_map, null);
        mMapView = (MapView) root.findViewById(R.id.bmapView);
        mMapDetailLL = (MapPopupView) root.findViewById(R.id.mapDetailLL);
        // The built-in zoom buttons are hidden; all map setup below needs mBaiduMap, which is
        // taken from this view.
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        mOverlayManager = new TPOverlayManager(mBaiduMap);
        mIconMaker = BitmapDescriptorFactory.fromResource(R.drawable.maker);

        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                initPoi();
                getLocation();
            }
        });

        mMapDetailLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a route from the last known own position to the last tapped marker, using
                // the two readable labels as endpoint names; when the SDK is ready it returns a
                // Bundle, which is forwarded to BNavigatorActivity.
                BaiduNaviManager.getInstance().launchNavigator(DiscoverMapActivity.this, mMyLat, mMyLon, "我的位置", mDestLat, mDestLon, "目的地", 2, true, 1, new BaiduNaviManager.OnStartNavigationListener() {

                    @Override
                    public void onJumpToNavigator(Bundle bundle) {
                        Intent intent = new Intent(DiscoverMapActivity.this, BNavigatorActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                    @Override
                    public void onJumpToDownloader() {

                    }
                });
            }
        });

        initNavigationEngine();
        setMarkerClickListener();
        setMapClickListenter();
        return root;
    }

    /**
     * Only logs the navigation engine's init result; nothing else in this class reads it.
     */
    private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
        @Override
        public void engineInitSuccess() {
            Log.d("Edward", "engineInitSuccess");
        }

        @Override
        public void engineInitStart() {

        }

        @Override
        public void engineInitFail() {
            Log.d("Edward", "engineInitFailed");
        }
    };

    private void initNavigationEngine() {
        // The engine gets the external storage root path, or null when storage is not mounted.
        BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(), mNaviEngineInitListener, new LBSAuthManagerListener() {
            @Override
            public void onAuthResult(int status, String msg) {

            }
        });
    }

    /**
     * Returns the external storage directory path only while its state is MEDIA_MOUNTED, and null
     * otherwise.
     */
    private String getSdcardDir() {
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }




    private void getLocation() {
        // Registers on the shared MyLocationHelper singleton before starting its service. Each fix
        // overwrites the own position and fires a new search, so the markers refresh on every
        // update. The search uses a 100000 m (100 km) radius and asks for the first page of up to
        // 10 results.
        MyLocationHelper.getInstance(this).setListener(new MyLocationHelper.OnLocationListener() {
            @Override
            public void onLocationNotified(BDLocation bdLocation) {
                mMyLat = bdLocation.getLatitude();
                mMyLon = bdLocation.getLongitude();

                mPoiSearch.searchNearby(new PoiNearbySearchOption()
                        .keyword("清真寺")
                        .radius(100000)
                        .pageCapacity(10)
                        .pageNum(0)
                        .location(new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude())));
            }

            @Override
            public void onLocationFailed() {

            }
        });

        MyLocationHelper.getInstance(this).startService();
    }

    /**
     * Creates the POI search client and one listener that handles both the nearby results and the
     * per-marker detail results.
     */
    private void initPoi() {
        mPoiSearch = PoiSearch.newInstance();
        OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                // A null POI list leaves the old markers and infos untouched. Otherwise the static
                // list is cleared and refilled, so it holds only the latest page, which marker
                // clicks later search.
                List<PoiInfo> pois = result.getAllPoi();
                if (pois != null) {
                    TPMapInfo.infos.clear();
                    for (PoiInfo poi : pois) {
                        TPMapInfo.infos.add(new TPMapInfo(poi.location.latitude, poi.location.longitude, poi.name, poi.uid, poi.address));
                    }
                    addInfosOverlay(TPMapInfo.infos);
                }
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult result) {
                // The detail result comes back asynchronously after a marker tap, so the title and
                // address appear first and the description follows.
                mMapDetailLL.setDescription(result.getDetailUrl());
            }
        };
        mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
    }

    private void setMapClickListenter() {
        // A tap on empty map hides the popup; returning false from onMapPoiClick leaves taps on
        // the base map's own POIs unhandled here.
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                mMapDetailLL.setVisibility(View.GONE);
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });
    }

    private void setMarkerClickListener() {
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Markers carry only a position, so the tapped marker is matched back to its
                // TPMapInfo by exact latitude and longitude, the same values used to build it.
                LatLng latLng = marker.getPosition();

                double lat = latLng.latitude;
                double lon = latLng.longitude;

                mDestLat = lat;
                mDestLon = lon;

                mMapDetailLL.setVisibility(View.VISIBLE);

                TPMapInfo info = TPMapInfo.findInfoByLatLong(lat, lon);

                mPoiSearch.searchPoiDetail(new PoiDetailSearchOption().poiUid(info.getUid()));

                mMapDetailLL.setTitle(info.getName());
                mMapDetailLL.setAddress(info.getAddress());
                // Returning true consumes the tap so the map does not apply its default marker
                // handling.
                return true;
            }
        });
    }

    public void addInfosOverlay(List<TPMapInfo> infos) {
        // Clears every overlay first, so markers from the previous search disappear before the new
        // set is drawn.
        mBaiduMap.clear();
        LatLng latLng = null;
        OverlayOptions overlayOptions = null;
        List<OverlayOptions> overlayOptionList = new ArrayList<>();
        for (TPMapInfo info : infos) {
            // 位置
            latLng = new LatLng(info.getLatitude(), info.getLongitude());
            // 图标
            overlayOptions = new MarkerOptions().position(latLng)
                    .icon(mIconMaker).zIndex(5);
            // Each marker's options are collected for mOverlayManager, which then runs addToMap
            // and zoomToSpan to fit the results.
            overlayOptionList.add(overlayOptions);
        }
        // Sets the data before adding it to the map, so that zoomToSpan fits the markers just
        // added.
        mOverlayManager.setDatas(overlayOptionList);
        mOverlayManager.addToMap();
        mOverlayManager.zoomToSpan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location service so no more fixes reach this screen. mPoiSearch is still null
        // if the map never finished loading, hence the check.
        mMapView.onDestroy();
        MyLocationHelper.getInstance(this).stopService();
        if (mPoiSearch != null) {
            mPoiSearch.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Baidu MapView must get the activity's resume and pause calls forwarded to it.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

}
