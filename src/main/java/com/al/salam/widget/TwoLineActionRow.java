/*
 * Lays out a row with a left icon, a primary line, a secondary line with an optional small image
 * and a date, and a right-hand action that is either text or an image. The icon comes either from
 * a bitmap or from a URL fetched through a Volley ImageLoader. It is shown in a circular or a
 * plain ImageView, with only one of the two visible at a time. A loader must be set before any URL
 * is loaded.
 */
package com.al.salam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.al.salam.R;
import com.android.volley.toolbox.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class TwoLineActionRow extends RelativeLayout {
	private TextView mTopTV;
	private RelativeLayout mBottomLL;
	private TextView mBottomTV;
	private TextView mBottomDateTV;
	private TextView mRightTV;
	private ImageView mRightIV;
	private CircleImageView mIconCIV;
	private ImageView mIconIV;
	private ImageView mBottomIV;
	private ImageLoader mLoader;
	/**
	 * Size limits passed to the loader; they are set only by setImageLoader, which defaults them
	 * to 120 by 120.
	 */
	private int mWidth;
	private int mHeight;

	public TwoLineActionRow(Context context) {
		this(context, null);
	}

	public TwoLineActionRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.two_line_action_row, this);
		mIconCIV = (CircleImageView) findViewById(R.id.actionRowCIV);
		mIconIV = (ImageView) findViewById(R.id.actionRowIV);
		mTopTV = (TextView) findViewById(R.id.actionRowTopTV);
		mBottomLL = (RelativeLayout) findViewById(R.id.actionRowBottomLL);
		mBottomIV = (ImageView) findViewById(R.id.actionRowBottomIV);
		mBottomTV = (TextView) findViewById(R.id.actionRowBottomTV);
		mBottomDateTV = (TextView) findViewById(R.id.actionRowBottomDateTV);
		mRightTV = (TextView) findViewById(R.id.actionRowRightTV);
		mRightIV = (ImageView) findViewById(R.id.actionRowRightIV);
	}
	
	public void setImageLoader(ImageLoader loader){
		mLoader = loader;
		mWidth = 120;
		mHeight = 120;
	}
	public void setImageLoader(ImageLoader loader, int width, int height) {
		mLoader = loader;
		mWidth = width;
		mHeight = height;
	}

	/**
	 * When url is non-null, setImageLoader must have been called first. On a null url the icon
	 * shown is set to default_image.
	 */
	public void useCircleImageView(boolean isCircle, String url){
		// Only one icon view is made visible, and the listener targets that same view, using
		// default_image both while loading and on error.
		mIconCIV.setVisibility(isCircle ? View.VISIBLE : View.GONE);
		mIconIV.setVisibility(!isCircle ? View.VISIBLE : View.GONE);
		ImageLoader.ImageListener listener;
		if(isCircle){
			listener = ImageLoader.getImageListener(mIconCIV, R.drawable.default_image, R.drawable.default_image);
		} else {
			listener = ImageLoader.getImageListener(mIconIV, R.drawable.default_image, R.drawable.default_image);
		}
		if(url == null){
			(isCircle ? mIconCIV : mIconIV).setImageResource(R.drawable.default_image);
		} else {
			// The loader is asked to scale the download into the mWidth by mHeight box with
			// CENTER_CROP before delivering it.
			mLoader.get(url, listener, mWidth, mHeight, ImageView.ScaleType.CENTER_CROP);
		}
	}
	
	public void setImageBitmap(Bitmap bmp, boolean isCircle){
		if(isCircle){
			mIconCIV.setImageBitmap(bmp);
		} else {
			mIconIV.setImageBitmap(bmp);
		}
		mIconCIV.setVisibility(isCircle ? View.VISIBLE : View.GONE);
		mIconIV.setVisibility(!isCircle ? View.VISIBLE : View.GONE);
	}

	public void setPrimaryText(String text){
		if(text != null){
			mTopTV.setText(text);
		} else {
			// A null text hides the top line; a later non-null call sets the text but does not
			// make the line visible again.
			mTopTV.setVisibility(View.GONE);
		}
	}

	public void setSecondaryText(String text, boolean showImage) {
		// The small bottom image is shown or hidden from showImage alone, even when text is null.
		mBottomIV.setVisibility(showImage ? View.VISIBLE : View.GONE);
		if(text != null){
			mBottomTV.setText(text);
		} else {
			// A null text hides the whole bottom container rather than just the text view.
			mBottomLL.setVisibility(View.GONE);
		}
	}
	
	public void setDateText(String date){
		mBottomDateTV.setText(date);
	}
	
	public void setRightText(String text, android.view.View.OnClickListener listener){
		// Right text and right image are shown one at a time; a null text hides only the text and
		// leaves the image view as it was. A null listener keeps any listener set earlier.
		if(text != null){
			mRightTV.setText(text);
			mRightTV.setVisibility(View.VISIBLE);
			mRightIV.setVisibility(View.GONE);
			if(listener != null){
				mRightTV.setOnClickListener(listener);
			}
		} else {
			mRightTV.setVisibility(View.GONE);
		}
	}
	
	public void setRightImageResId(int resId, android.view.View.OnClickListener listener){
		mRightIV.setVisibility(View.VISIBLE);
		mRightIV.setImageResource(resId);
		mRightTV.setVisibility(View.GONE);
		if(listener != null){
			mRightIV.setOnClickListener(listener);
		}
	}
}
