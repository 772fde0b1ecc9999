package com.al.salam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

/**
 * A SwipyRefreshLayout that lets the views inside scroll before it starts a refresh: a pull
 * refreshes only when no visible view inside can scroll further that way, even when the
 * scrolling list is nested below its direct child. Mostly horizontal drags, and gestures a child
 * has claimed through requestDisallowInterceptTouchEvent (a gallery being swiped), are left to
 * the children.
 */
public class DispatchSwipyRefreshLayout extends SwipyRefreshLayout {

	private float mDownX;
	private float mDownY;
	private boolean mDisallowIntercept;

	public DispatchSwipyRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDisallowIntercept = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDisallowIntercept
					|| Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		// SwipyRefreshLayout ignores this request; it is kept for the current gesture and passed up.
		mDisallowIntercept = disallowIntercept;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
		}
	}

	@Override
	public boolean canChildScrollUp() {
		return canScroll(this, -1);
	}

	@Override
	public boolean canChildScrollDown() {
		return canScroll(this, 1);
	}

	private static boolean canScroll(ViewGroup parent, int direction) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			if (child.canScrollVertically(direction)) {
				return true;
			}
			if (child instanceof ViewGroup && canScroll((ViewGroup) child, direction)) {
				return true;
			}
		}
		return false;
	}
}
