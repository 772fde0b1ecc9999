/*
 * Shows a paged list of promoted posts inside a swipe-to-refresh layout. onCreateView connects the
 * list to the adapter, shows the spinner and asks for the first page. getPromots requests page
 * mCurrentPage; a non-empty result is appended to the adapter and advances the page. Pulling from
 * the bottom loads the next page, and pulling from the top calls onShow, which starts again from
 * page 1. mIsShowed stays false until the first response arrives, so onShow does nothing before
 * then.
 */
package com.al.salam.ui.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.HomeModel;
import com.al.salam.ui.SLFragment;
import com.al.salam.ui.adapter.RecommendListAdpater;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.widget.DispatchListView;
import com.al.salam.widget.DispatchSwipyRefreshLayout;
import com.android.volley.toolbox.ImageLoader;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;

/**
 * The no-argument constructor, which the system uses to re-create the fragment, leaves mAdapter
 * null; onCreateView then creates it with the activity.
 */
@SuppressLint("ValidFragment")
public class RecommendFragment extends SLFragment {

    private DispatchSwipyRefreshLayout mRecommendSRL;

    private GalleryDownLoader mGalleryDownLoader;
    private ImageLoader mLoader;
    private RecommendListAdpater mAdapter;
    /**
     * Next page to request. It starts at 1, is raised after each non-empty result, and onShow sets
     * it back to 1.
     */
    private int mCurrentPage = 1;
    /**
     * Becomes true on the first response, whether it succeeded or not, and onShow reloads only
     * after that.
     */
    private boolean mIsShowed = false;

    public RecommendFragment() {

    }

    /**
     * Builds the adapter at once from the shared image loaders of the application, so onCreateView
     * keeps this adapter.
     */
    public RecommendFragment(Context context) {
        mGalleryDownLoader = SalamApplication.getInstance().getGalleryLoader();
        mLoader = SalamApplication.getInstance().getImageLoader();
        mAdapter = new RecommendListAdpater(context, mGalleryDownLoader, mLoader);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("RecommendFragment", "onCreateView");
        View contentView = inflater.inflate(R.layout.fragment_recommend, null);

        mRecommendSRL = (DispatchSwipyRefreshLayout) contentView.findViewById(R.id.recommendSRL);
        DispatchListView lv = (DispatchListView) contentView.findViewById(R.id.recommendLV);
        // Covers creation through the no-argument constructor, using the same loaders the other
        // constructor uses.
        if (mAdapter == null) {
            mGalleryDownLoader = SalamApplication.getInstance().getGalleryLoader();
            mLoader = SalamApplication.getInstance().getImageLoader();
            mAdapter = new RecommendListAdpater(getActivity(), mGalleryDownLoader, mLoader);
        }
        mAdapter.setListView(lv);
        lv.setAdapter(mAdapter);

        mRecommendSRL.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                // A top pull reloads from page 1, and any other direction appends the next page.
                if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.TOP) {
                    onShow();
                } else {
                    getPromots();
                }
            }
        });
        // Posted rather than called directly, so the spinner is turned on after the layout is
        // attached. getPromots turns it off again when its response arrives.
        mRecommendSRL.post(new Runnable() {
            @Override
            public void run() {
                mRecommendSRL.setRefreshing(true);
            }
        });
        getPromots();
        return contentView;
    }

    private void getPromots() {
        // The handler is created on the main thread, so the adapter and the spinner are updated
        // there.
        HomeModel.getPromots(getActivity(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ArrayList<HomeModel.PromotUserInfo> infos = (ArrayList<HomeModel.PromotUserInfo>)msg.obj;
                    if (infos != null && !infos.isEmpty()) {
                        mAdapter.addFriendItems(infos);
                        mAdapter.notifyDataSetChanged();
                        // Moves on only when a page had items. After an empty or failed page, the
                        // next bottom pull asks for the same page again.
                        mCurrentPage++;
                    }
                }
                mIsShowed = true;
                // Runs on failure too, so a pull never leaves the spinner turning.
                mRecommendSRL.setRefreshing(false);
            }
        }, mCurrentPage);
    }

    public void recycle() {
        mAdapter.recycle();
    }

    public void refresh() {
        // Invalidating makes the list drop and rebuild its rows, whereas notifyDataSetChanged only
        // rebinds them.
        mAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onShow() {
        if (mIsShowed) {
            // getPromots passes getActivity to the request, so a detached fragment skips the
            // reload.
            if (getActivity() != null) {
                mCurrentPage = 1;
                // Clears the list first, so page 1 replaces it instead of being appended after the
                // old items.
                mAdapter.clearAllItems();
                mAdapter.notifyDataSetChanged();
                getPromots();
            }
        }
    }
}
