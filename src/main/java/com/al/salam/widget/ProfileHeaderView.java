/*
 * A profile header with a circular avatar and text views for name, level, location and an optional
 * note. The ImageLoader supplied through setImageLoader fetches the avatar when setHeaderInfo
 * runs, so the loader has to be set first.
 */
package com.al.salam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.al.salam.R;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileHeaderView extends RelativeLayout{
	/**
	 * Null until setImageLoader is called.
	 */
	private ImageLoader mLoader;
	private CircleImageView mHeaderIV;
	private TextView mNameTV;
	private TextView mLevelTV;
	private TextView mLocationTV;
	private TextView mNoteTV;
	
	public ProfileHeaderView(Context context, AttributeSet attrs){
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.profile_header_view, this);
		mHeaderIV = (CircleImageView)findViewById(R.id.profileCircleIv);
		mNameTV = (TextView) findViewById(R.id.profileNameTV);
		mLevelTV = (TextView) findViewById(R.id.profileLevelTV);
		mLocationTV = (TextView) findViewById(R.id.profileLocationTV);		
		mNoteTV = (TextView) findViewById(R.id.profileNoteTV);
	}
	
	public void setImageLoader(ImageLoader loader) {
		this.mLoader = loader;
	}
	
	public void setOnHeaderClickListener(OnClickListener listener) {
		mHeaderIV.setOnClickListener(listener);
	}
	
	/**
	 * default_avatar is both the placeholder and the error image, and the avatar is requested at
	 * 80x80 centre-crop. A null note hides the note view entirely, while an empty string still
	 * shows it with no text.
	 */
	public void setHeaderInfo(String url, String name, String level, String location, String note) {
		ImageListener listener = ImageLoader.getImageListener(mHeaderIV,
				R.drawable.default_avatar, R.drawable.default_avatar);
		mLoader.get(url, listener, 80, 80, ImageView.ScaleType.CENTER_CROP);
		
		mNameTV.setText(name);
		mLevelTV.setText(level);
		mLocationTV.setText(location);
		if(note != null) {
			mNoteTV.setText(note);
			mNoteTV.setVisibility(View.VISIBLE);
		} else {
			mNoteTV.setVisibility(View.GONE);
		}
	}
}
