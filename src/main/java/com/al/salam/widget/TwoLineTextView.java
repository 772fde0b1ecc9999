/*
 * Stacks two text views inflated from a layout, with setters that apply size, gravity and color to
 * both lines or to one of them.
 */
package com.al.salam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.al.salam.R;

public class TwoLineTextView extends LinearLayout {
	private TextView mTopTV;
	private TextView mBottomTV;

	public TwoLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.two_line_textview, this);
		mTopTV = (TextView) findViewById(R.id.twoLineTopTV);
		mBottomTV = (TextView) findViewById(R.id.twoLineBottomTV);
	}

	/**
	 * @param textSize
	 *            unit with SP
	 */
	public void setTextSize(int textSize) {
		// Both lines get the same size, read as scaled pixels so it follows the user's font-size
		// setting.
		mTopTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		mBottomTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}

	public void setBottomText(int resId) {
		mBottomTV.setText(resId);
	}

	public void setTopText(String text) {
		mTopTV.setText(text);
	}
	
	public void setText(String topText, String bottomText){
		// A null top text keeps the current text; a null bottom text hides the bottom line, and a
		// later non-null call does not show it again.
		if(topText != null){
			mTopTV.setText(topText);
		}
		if(bottomText != null){
			mBottomTV.setText(bottomText);
		} else {
			mBottomTV.setVisibility(View.GONE);
		}
	}
	
	public void setTwoLineGravity(int gravity){
		setGravity(gravity);
		mTopTV.setGravity(gravity);
		mBottomTV.setGravity(gravity);
	}
	
	public void setTopTextColor(int color){
		// The argument is a color resource id resolved here, not a packed color value.
		mTopTV.setTextColor(getResources().getColor(color));
	}
	
	public void setBottomTextColor(int color){
		mBottomTV.setTextColor(getResources().getColor(color));
	}
}
