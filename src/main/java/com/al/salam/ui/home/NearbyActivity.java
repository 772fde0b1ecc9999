/*
 * Shows a grid of nearby users for a map coordinate and opens a user's profile when a cell is
 * tapped. launchActivity stores the LatLng in the static cache and passes only its Long key in the
 * intent. containerView reads the key back and finishes if it finds no coordinate; otherwise it
 * builds the grid and requests nearby users for those coordinates. uiHandler keeps the reply list
 * for item clicks and gives non-empty lists to the adapter.
 */
package com.al.salam.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.HomeModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.ui.adapter.NearByAdapter;
import com.al.salam.ui.profile.OtherProfileActivity;
import com.al.salam.utils.SmallActivityCache;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class NearbyActivity extends TitlebarActivity {

    /**
     * Name of the intent extra that carries the cache key; launchActivity writes it and
     * containerView reads it.
     */
    private static final String KEY = "OtherProfileActivity";

    private GridView mNearByGV;
    private NearByAdapter mAdapter;
    private ArrayList<HomeModel.NearByItem> mItems;

    /**
     * Static so the coordinate outlives launchActivity and can be read by the new activity
     * instance in containerView.
     */
    static SmallActivityCache<LatLng> sStoryHashMap = new SmallActivityCache<LatLng>();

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
        return getString(R.string.home_nearby_title);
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
        return null;
    }

    public static void launchActivity(Context context, LatLng latLng) {
        // Only the key returned by put travels in the intent, not the LatLng itself.
        Long key = sStoryHashMap.put(latLng);
        Intent intent = new Intent(context, NearbyActivity.class);
        intent.putExtra(KEY, key);
        context.startActivity(intent);
    }

    @Override
    protected View containerView() {
        LatLng latLng = null;
        View view = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(KEY)) {
                // Looks the coordinate up by the long key. A missing extra or an absent cache
                // entry leaves latLng null.
                latLng = sStoryHashMap.get(bundle.getLong(KEY));
            }
        }

        if (latLng == null) {
            // Without a coordinate the activity finishes, and a null view is returned to
            // TitlebarActivity.
            finish();
        } else {
            view = LayoutInflater.from(this).inflate(R.layout.fragment_nearby, null);
            mNearByGV = (GridView)view.findViewById(R.id.nearByGV);
            mNearByGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Indexes mItems, which uiHandler sets, so this relies on the adapter showing
                    // the same list in the same order.
                    OtherProfileActivity.launchActivity(NearbyActivity.this,
                            mItems.get(position).phone);
                }
            });
            mAdapter = new NearByAdapter(this, mNearByGV);
            mNearByGV.setAdapter(mAdapter);

            HomeModel.getNearBy(this, uiHandler, latLng.latitude, latLng.longitude, 1);
        }
        return view;
    }

    /**
     * A field initialiser, so the handler exists before containerView passes it to getNearBy.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                @SuppressWarnings("unchecked")
                ArrayList<HomeModel.NearByItem> items = (ArrayList<HomeModel.NearByItem>)msg.obj;
                // mItems takes every successful reply, even an empty or null one, while the
                // adapter is updated only for non-empty lists.
                mItems = items;
                if (items != null && !items.isEmpty()) {
                    mAdapter.setImages(items);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
