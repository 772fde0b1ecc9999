/*
 * Builds a shared title bar screen. onCreate inflates the title bar layout and then asks the
 * subclass hooks, in a fixed order, for right-side text and image, left image and text, both click
 * listeners, the centre title and finally the content view. The content view is added to fill the
 * container. The hooks run inside super.onCreate, so a subclass cannot rely on fields it sets
 * later in its own onCreate. setCenterTitleTV can show or change the title afterwards.
 */
package com.al.salam.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.al.salam.R;

/**
 * To implement Title bar.
 */
public abstract class TitlebarActivity extends
        Activity {

    protected LinearLayout mMainLayout;
    private RelativeLayout mLeftClickRL;
    private RelativeLayout mRightClickRL;
    private RelativeLayout mContainerRL;
    private ImageView mLeftIV;
    private TextView mLeftTV;
    private ImageView mRightIV;
    private TextView mRightTV;
    private TextView mCenterTitleTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_titlebar);
        mMainLayout = (LinearLayout) findViewById(R.id.titlebarMainLL);

        mLeftClickRL = (RelativeLayout) findViewById(R.id.titleBarLeftRL);
        mRightClickRL = (RelativeLayout) findViewById(R.id.titleBarRightRL);
        mContainerRL = (RelativeLayout) findViewById(R.id.titleBarViewContainerRL);
        mLeftIV = (ImageView) findViewById(R.id.titleBarLeftIV);
        mLeftTV = (TextView) findViewById(R.id.titleBarLeftTV);
        mRightIV = (ImageView) findViewById(R.id.titleBarRightIV);
        mRightTV = (TextView) findViewById(R.id.titleBarRightTV);
        mCenterTitleTV = (TextView) findViewById(R.id.titleBarCenterTV);

        // rightTextString is called only when isRightTextShow returns true, and rightImageResId
        // only when isRightImageShow returns true, so a subclass may return null or 0 when its
        // flag is false.
        if (isRightTextShow()) {
            mRightTV.setVisibility(View.VISIBLE);
            mRightTV.setText(rightTextString());

        }

        if (isRightImageShow()) {
            mRightIV.setVisibility(View.VISIBLE);
            mRightIV.setImageResource(rightImageResId());
        }

        mLeftIV.setImageResource(leftImageResId());
        mLeftTV.setText(leftTextString());

        // A null from rightAreaClickListener leaves the right area with no click listener.
        mLeftClickRL.setOnClickListener(leftAreaClickListener());
        mRightClickRL.setOnClickListener(rightAreaClickListener());

        String title = centerTitleString();
        // A null or empty title hides the title view with GONE. A non-empty title makes
        // centerTitleString run a second time to set the text.
        if ((title == null) || title.isEmpty()) {
            mCenterTitleTV.setVisibility(View.GONE);
        } else {
            mCenterTitleTV.setText(centerTitleString());
        }

        View container = containerView();
        // A null content view, as returned when a subclass finishes early, is simply not added.
        if (container != null) {
            mContainerRL.addView(container,
                    new RelativeLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    protected void setCenterTitleTV(String str) {
        // Visibility is restored here because onCreate may have set it to GONE for an empty title.
        mCenterTitleTV.setVisibility(View.VISIBLE);
        mCenterTitleTV.setText(str);
    }

    protected abstract boolean isRightTextShow();

    protected abstract String rightTextString();

    protected String leftTextString() {
        return getResources().getString(
                R.string.login_title_back);
    }

    /**
     * By default, the left area runs the onAreaLeftClicked hook and then finishes the activity, so
     * the hook runs before finish.
     */
    protected View.OnClickListener leftAreaClickListener() {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onAreaLeftClicked();
                finish();
            }
        };
    }

    /**
     * Empty hook that subclasses can override to act on a back tap before finish().
     */
    protected void onAreaLeftClicked() {

    }

    protected abstract View.OnClickListener rightAreaClickListener();

    protected abstract boolean isRightImageShow();

    protected int leftImageResId() {
        return R.drawable.title_bar_back;
    }

    protected abstract int rightImageResId();

    protected abstract String centerTitleString();

    protected abstract View containerView();
}
