/*
 * A RelativeLayout whose height, in dp, is animated between 280 and 0 by two Handlers. Each
 * message changes the height by 30 dp, requests a layout and schedules the next step 10 ms later
 * until the limit is reached. onMeasure then applies the current height to this view.
 */
package com.al.salam.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.al.salam.utils.WindowUtils;

public class ProfileRelativeLayout extends RelativeLayout{
	/**
	 * Current height in dp: 280 when fully shown, 0 when fully hidden.
	 */
	private int mHeight = 280;
	private boolean mIsHide = false;
	private Handler mHideHandler = new Handler() {
		public void handleMessage(Message msg) {
			// From 280 the steps run 250, 220, … 10, then -20, which is clamped to 0, so hiding
			// takes ten steps.
			mHeight = mHeight - 30;
			if(mHeight > 0) {
				mHideHandler.sendEmptyMessageDelayed(0, 10);
			} else {
				mHeight = 0;
				mIsHide = true;
			}
			requestLayout();
		}
	};
	
	private Handler mShowHandler = new Handler() {
		public void handleMessage(Message msg) {
			// From 0 the steps run 30, 60, … 270, then 300, which is clamped to 280, again ten
			// steps.
			mHeight = mHeight + 30;
			if(mHeight < 280) {
				mShowHandler.sendEmptyMessageDelayed(0, 10);
			} else {
				mHeight = 280;
				mIsHide = false;
			}
			requestLayout();
		}
	};
	public ProfileRelativeLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Children are measured normally first; only this view's own height is then replaced with
        // mHeight converted to pixels.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(WindowUtils.dip2px(getContext(), mHeight), MeasureSpec.EXACTLY));
	}
	
	/**
	 * Does nothing once fully hidden; mIsHide only turns true when the height reaches 0.
	 */
	public void startHideAnim(){
		if(!mIsHide) {
			mHideHandler.sendEmptyMessageDelayed(0, 10);
		}		
	}
	
	/**
	 * Does nothing unless fully hidden; mIsHide only turns false when the height reaches 280.
	 */
	public void startShowAnim(){
		if(mIsHide) {
			mShowHandler.sendEmptyMessageDelayed(0, 10);
		}
	}
}
