/*
 * Shows nearby users in a grid of images. onCreateView registers a location listener and starts
 * the location service; each reported fix passes its latitude and longitude to
 * HomeModel.getNearBy, and the result comes back on uiHandler, which hands the list to the
 * adapter. Tapping a cell opens that user's profile. onShow and onHide do nothing.
 */
package com.al.salam.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.map.MyLocationHelper;
import com.al.salam.model.HomeModel;
import com.al.salam.ui.SLFragment;
import com.al.salam.ui.adapter.NearByAdapter;
import com.al.salam.ui.profile.OtherProfileActivity;
import com.baidu.location.BDLocation;

import java.util.ArrayList;

public class NearbyFragment extends SLFragment {

    private GridView mNearByGV;
    private ArrayList<HomeModel.NearByItem> mItems;
    private NearByAdapter mAdapter;

    /**
     * Runs on the main thread, so the adapter is touched only there. A failed request or an empty
     * list leaves the current grid as it is, rather than blanking it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                ArrayList<HomeModel.NearByItem> items = (ArrayList<HomeModel.NearByItem>)msg.obj;
                if (items != null && !items.isEmpty()) {
                    // mItems is the same list given to the adapter, so grid positions and click
                    // positions index the same items.
                    mItems = items;
                    mAdapter.setImages(mItems);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_nearby, null);

        mNearByGV = (GridView) contentView.findViewById(R.id.nearByGV);
        mNearByGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mItems, and its item's phone identifies the profile to
                // open.
                OtherProfileActivity.launchActivity(getActivity(), mItems.get(position).phone);
            }
        });
        mAdapter = new NearByAdapter(getActivity(), mNearByGV);
        mNearByGV.setAdapter(mAdapter);

        // The listener is set before startService so that the first fix already reaches it. A
        // failed fix triggers no request and leaves the grid unchanged.
        MyLocationHelper.getInstance(getActivity()).setListener(new MyLocationHelper.OnLocationListener() {
            @Override
            public void onLocationNotified(BDLocation location) {
                HomeModel.getNearBy(getActivity(), uiHandler, location.getLatitude(), location.getLongitude(), 1);
            }

            @Override
            public void onLocationFailed() {

            }
        });
        MyLocationHelper.getInstance(getActivity()).startService();
        return contentView;
    }

    @Override
    public void onShow() {}

    @Override
    public void onHide() {

    }
}
