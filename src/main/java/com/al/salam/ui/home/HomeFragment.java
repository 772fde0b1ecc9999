/*
 * Hosts four tab pages (recommend, friends, nearby, roam) in one container and switches between
 * them with hide and show fragment transactions. The constructor builds the pages in tab order.
 * onCreateView wires the four tab labels, adds only the first page, and sets up the search and
 * scan bar and an underline cursor image. Clicking a tab maps its view id to an index, animates
 * the cursor from the old tab's slot, swaps the visible page and recolors the labels.
 * mCurrentTabIndex records which page is shown, and onShow and onHide consult it. The cursor
 * arithmetic assumes four tabs spanning the screen width.
 */
package com.al.salam.ui.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.ui.SLFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class HomeFragment extends SLFragment {

    /**
     * mPages and mTextViews both follow tab index order 0 to 3: recommend, friends, nearby, roam.
     */
    private SLFragment mRecommendPage;

    private SLFragment mFriendPage;

    private SLFragment mNearbyPage;

    private SLFragment mRoamPage;

    private List<SLFragment> mPages;

    /**
     * Index of the page currently shown. It starts at 0, matching the only page that initViewPager
     * adds.
     */
    private int mCurrentTabIndex;

    private List<TextView> mTextViews;

    /**
     * Index of the last clicked tab. A view id that is not in the switch leaves it unchanged.
     */
    private int mIndex;

    /**
     * offset is a quarter of a tab's width, so one tab slot spans 2 * offset pixels.
     */
    private int bmpW;// 动画图片宽度
    private int offset;// 动画图片偏移量
    private ImageView mCursorIV;

    private RelativeLayout mSearchRL;
    private RelativeLayout mScanRL;

    private LinearLayout mSearchMainLayout;
    private TextView mSearchHeaderTV;

    /**
     * @param context
     */
    public HomeFragment(Context context) {
        // construct all sub fragments.
        mRecommendPage = new RecommendFragment(context);
        // Only the recommend and friends pages receive the context; the nearby and roam pages use
        // no-argument constructors.
        mFriendPage = new FriendsFragment(context);
        mNearbyPage = new NearbyFragment();
        mRoamPage = new RoamFragment();

        // construct the pages and put them into list.
        mPages = new ArrayList<SLFragment>();
        mPages.add(mRecommendPage);
        mPages.add(mFriendPage);
        mPages.add(mNearbyPage);
        mPages.add(mRoamPage);

        // default tab.
        mCurrentTabIndex = 0;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // initViews must run after initTextView, because it ends with resetCursorPosition, which
        // needs mCursorIV found by initViews.
        initTextView(view); // 初始化头标
        initViewPager();// 初始化页卡
        initViews(view);
        return view;
    }

    /**
     * Size of cursor must be width of tab / 2
     * we got 4 tabs of search page so we divide the
     * width to 8 parts and the first part equals to the
     * width of the cursor,then transmit the image by
     * matrix.
     */
    private void resetCursorPosition() {
        // Example: on a 1080 px screen, offset is 135. A 60 px slider bitmap gets scaleX 2.25,
        // giving a 135 px cursor, and is shifted 67 px (integer offset / 2). That roughly centres
        // it in the first 270 px tab.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        offset = screenW / 8;// 计算偏移量
        // The bitmap is decoded here only to read its width for the scale factor.
        Bitmap slider_img = BitmapFactory.decodeResource(getResources(), R.drawable.discover_home_slider);
        bmpW = slider_img.getWidth();// 获取图片宽度
        float width = screenW / 8.0f;// 计算游标宽度，屏幕宽度/8
        float scaleX = width / bmpW;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, 1.0f);
        // 设置动画初始位置
        matrix.postTranslate(offset / 2, 0);
        mCursorIV.setImageMatrix(matrix);// 设置动画初始位置
    }

    private void initViews(View view) {
        mSearchMainLayout = (LinearLayout)view.findViewById(R.id.homeSearchMainLL);
        mSearchHeaderTV = (TextView)view.findViewById(R.id.homeSearchTV);
        mCursorIV = (ImageView)view.findViewById(R.id.homeCursorIV);
        mSearchRL = (RelativeLayout)view.findViewById(R.id.homeSearchRL);
        mSearchRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
        
        mScanRL = (RelativeLayout) view.findViewById(R.id.homeScanRL);
        mScanRL.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScanActivity.class);
                startActivity(intent);
            }
        });

        resetCursorPosition();
    }

    private void initViewPager() {

        // Adds only the first page; the other pages are added the first time their tab is clicked.
        FragmentTransaction trx = getFragmentManager().beginTransaction();
        // add the first page to fragment container
        trx.add(R.id.homeContainerRL, mRecommendPage).show(mRecommendPage).commit();
    }

    /**
     * 初始化头标
     */
    private void initTextView(View view) {
        TextView recommendTV = (TextView)view.findViewById(R.id.recommendTV);
        TextView friendTV = (TextView)view.findViewById(R.id.friendsTV);
        TextView nearbyTV = (TextView)view.findViewById(R.id.nearByTV);
        TextView roamTV = (TextView)view.findViewById(R.id.roamTV);
        OnTabClickListener tabClickListener = new OnTabClickListener();

        recommendTV.setOnClickListener(tabClickListener);
        friendTV.setOnClickListener(tabClickListener);
        nearbyTV.setOnClickListener(tabClickListener);
        roamTV.setOnClickListener(tabClickListener);

        mTextViews = new ArrayList<TextView>();
        mTextViews.add(recommendTV);
        mTextViews.add(friendTV);
        mTextViews.add(nearbyTV);
        mTextViews.add(roamTV);

        // Marks the default tab as selected; the other labels keep the color set in the layout.
        recommendTV.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Status tab withl 4 tabs in there. set move the cursor
     * to the position of the tabIndex param.
     * 
     * @param tabIndex the tab index.
     */
    private void setCursorPosition(int tabIndex) {
        // Moves between slot positions 2 * offset apart. From tab 0 to tab 2 with offset 135, it
        // animates from 0 to 540 px. setFillAfter keeps the cursor there, and the next animation
        // starts from mCurrentTabIndex's slot to match.
        Animation animation = new TranslateAnimation(
                        mCurrentTabIndex * offset * 2,
                        tabIndex * offset * 2, 0, 0);
        animation.setFillAfter(true);// True:图片停在动画结束位置
        animation.setDuration(300);
        mCursorIV.startAnimation(animation);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 头标点击监听
     */
    private class OnTabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Maps each label id to its page index in mPages.
            switch (v.getId()) {
                case R.id.recommendTV:
                    mIndex = 0;
                    break;
                case R.id.friendsTV:
                    mIndex = 1;
                    break;
                case R.id.nearByTV:
                    mIndex = 2;
                    break;
                case R.id.roamTV:
                    mIndex = 3;
                    break;
                default:
                    break;
            }

            // Search and scan respond only on the recommend and friends tabs; on the others they
            // are disabled and the header takes the common background.
            if (mIndex == 0 || mIndex == 1) {
                mSearchRL.setClickable(true);
                mScanRL.setClickable(true);
                mSearchMainLayout.setBackgroundResource(R.color.white);
                mSearchHeaderTV.setBackgroundResource(R.drawable.home_search_bg);
            } else {
                mSearchRL.setClickable(false);
                mScanRL.setClickable(false);
                mSearchMainLayout.setBackgroundResource(R.color.commonBg);
                mSearchHeaderTV.setBackgroundResource(R.color.commonBg);
            }

            // Also runs when the current tab is clicked again, with equal start and end, so the
            // cursor does not move.
            setCursorPosition(mIndex);

            // Clicking the already-shown tab skips the transaction and does not call onShow.
            if (mCurrentTabIndex != mIndex) {// 每次点击tab 更换fragment
                FragmentTransaction trx = getFragmentManager().beginTransaction();
                // here we use the transaction to hide the current page and
                // add the new page to fragment container
                // and then show it.
                trx.hide(mPages.get(mCurrentTabIndex));
                // only when the new page fragment has not been added we
                // add it to the fragment container.
                if(!mPages.get(mIndex).isAdded()) {
                    // A page is added to the container only once; after that it is only hidden and
                    // shown.
                    trx.add(R.id.homeContainerRL, mPages.get(mIndex));
                }
                trx.show(mPages.get(mIndex)).commit();
                // Called on every switch so the page can reload its data. FriendsFragment ignores
                // this until its first load has completed.
                mPages.get(mIndex).onShow();
            }
            // change the tab color with current tab selected.
            mTextViews.get(mCurrentTabIndex).setTextColor(
                            getResources().getColor(R.color.gray_normal));
            // The old label is grayed before the new one is blackened, so a repeated click on the
            // same tab leaves its label black.
            mTextViews.get(mIndex).setTextColor(getResources().getColor(R.color.black));
            // set the current tab to the new tab.
            mCurrentTabIndex = mIndex;
        }
    }

    @Override
    public void onHide() {
        // Only the recommend page is recycled on hide. The cast holds because the constructor
        // always assigns a RecommendFragment.
        if (mCurrentTabIndex == 0) {
            ((RecommendFragment)mRecommendPage).recycle();
        }
    }

    @Override
    public void onShow() {
        // Only the recommend and friends pages are forwarded onShow; the nearby and roam tabs get
        // nothing here.
        if (mCurrentTabIndex == 0) {
            mRecommendPage.onShow();
        } else if (mCurrentTabIndex == 1) {
            mFriendPage.onShow();
        }
    }
}
