/*
 * Shows a paged list of promoted users with two-way swipe refresh. onCreateView binds the adapter,
 * starts the spinner and loads the page held in mPage. Pulling down from the top calls onShow,
 * which resets to page 1, clears the list and reloads; pulling up from the bottom loads the next
 * page. Each successful non-empty reply appends its items and advances mPage. Every reply sets
 * mIsShowed and stops the spinner, so onShow does nothing until the first reply has come back.
 */
package com.al.salam.ui.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

@SuppressLint("ValidFragment")
public class FriendsFragment extends SLFragment {

    private DispatchSwipyRefreshLayout mRecommendSRL;

    private RecommendListAdpater mAdapter;

    private GalleryDownLoader mGalleryDownLoader;
    private ImageLoader mLoader;
    /**
     * The next page to request. It starts at 1 and advances only after a non-empty page.
     */
    private int mPage = 1;

    /**
     * Stays false until the first reply, which keeps onShow from clearing and re-requesting while
     * the initial load is still in flight.
     */
    private boolean mIsShowed = false;

    /**
     * The Context constructor creates the adapter and loaders; for an instance the system re-creates
     * with this one, onCreateView creates them.
     */
    public FriendsFragment() {

    }

    @SuppressLint("ValidFragment")
    public FriendsFragment(Context context) {
        // The adapter and loaders are built here when the Context constructor is used.
        mGalleryDownLoader = SalamApplication.getInstance().getGalleryLoader();
        mLoader = SalamApplication.getInstance().getImageLoader();
        mAdapter = new RecommendListAdpater(context, mGalleryDownLoader, mLoader);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null root, so layout params from container are not applied to the root.
        View view = inflater.inflate(R.layout.fragment_recommend, null);
        mRecommendSRL = (DispatchSwipyRefreshLayout)view.findViewById(R.id.recommendSRL);
        DispatchListView lv = (DispatchListView)view.findViewById(R.id.recommendLV);
        // Covers the no-argument constructor, which leaves the adapter and loaders null.
        if (mAdapter == null) {
            mGalleryDownLoader = SalamApplication.getInstance().getGalleryLoader();
            mLoader = SalamApplication.getInstance().getImageLoader();
            mAdapter = new RecommendListAdpater(getActivity(), mGalleryDownLoader, mLoader);
        }
        mAdapter.setListView(lv);
        lv.setAdapter(mAdapter);

        mRecommendSRL.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection layoutDirection) {
                // TOP reloads from page 1; any other direction appends the page in mPage.
                if (layoutDirection == SwipyRefreshLayoutDirection.TOP) {
                    onShow();
                } else {
                    getFriendsPromots();
                }
            }
        });

        // Queued rather than called directly, so it runs after onCreateView has returned and the
        // layout is attached.
        mRecommendSRL.post(new Runnable() {
            @Override
            public void run() {
                mRecommendSRL.setRefreshing(true);
            }
        });

        getFriendsPromots();

        return view;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
        if (mIsShowed && getActivity() != null) {
            mPage = 1;
            mAdapter.clearAllItems();
            mAdapter.notifyDataSetChanged();
            
            getFriendsPromots();
        }
    }

    private void getFriendsPromots() {
        HomeModel.getFriendsPromots(getActivity(), new Handler() {

            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {

                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // Example: with mPage 1, a reply of 10 items appends them and sets mPage to 2.
                    // An empty or null reply leaves mPage at 1, so the next bottom pull asks for
                    // the same page again.
                    ArrayList<HomeModel.PromotUserInfo> items = (ArrayList<HomeModel.PromotUserInfo>)msg.obj;
                    if (items != null && !items.isEmpty()) {
                        mPage++;
                        mAdapter.addFriendItems(items);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                mIsShowed = true;
                // Runs on failure too, so the spinner never stays on after a reply.
                mRecommendSRL.setRefreshing(false);
            }

        }, mPage);
    }
}
