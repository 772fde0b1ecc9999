/*
 * Shows a rating as five images from rate_view and selects one for each whole point reached.
 */
package com.al.salam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.al.salam.R;

public class RateView extends LinearLayout{
 
	private ImageView firstIV, secondIV, 
					thirdIV, fouthIV, 
					fifthIV;
	
	public RateView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.rate_view, this);
		
		firstIV = (ImageView) findViewById(R.id.rateFirstIV);
		secondIV = (ImageView) findViewById(R.id.rateSecondIV);
		thirdIV = (ImageView) findViewById(R.id.rateThirdIV);
		fouthIV = (ImageView) findViewById(R.id.rateFourthIV);
		fifthIV = (ImageView) findViewById(R.id.rateFifthIV);
	}
	
	/**
	 * Selection is cumulative and fractions are ignored: 3.7 selects the first three images,
	 * anything below 1 selects none, and 5 or more selects all five.
	 */
	public void setRate(double rate){
		firstIV.setSelected(rate >= 1);
		secondIV.setSelected(rate >= 2);
		thirdIV.setSelected(rate >= 3);
		fouthIV.setSelected(rate >= 4);
		fifthIV.setSelected(rate >= 5);
	}
}
