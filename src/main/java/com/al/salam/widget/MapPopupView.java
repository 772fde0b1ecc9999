/*
 * A map popup card showing a title, a description, an address and a thumbnail loaded through
 * Volley's ImageLoader, each filled in by its own setter after inflation.
 */
package com.al.salam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.al.salam.R;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;

public class MapPopupView extends LinearLayout{
	private RelativeLayout mMapTitleActionRL;
	private TextView mMapTitleTV;
	private ImageView mMapDetailIV;
	private TextView mMapDescriptionTV;
	private TextView mMapAddressTV;
	
	public MapPopupView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.map_popup_view, this);
		mMapTitleActionRL = (RelativeLayout) findViewById(R.id.mapDetailActionRL);
		mMapTitleTV = (TextView)findViewById(R.id.mapDetailTitleTV);
		mMapDetailIV = (ImageView) findViewById(R.id.mapDetailIV);
		mMapDescriptionTV = (TextView)findViewById(R.id.mapDetailDesciptionTV);
		mMapAddressTV = (TextView)findViewById(R.id.maptDetailAddressTV);
	}
	
	/**
	 * With a null URL the default image is set directly and no request is made. Otherwise
	 * default_image serves as both the placeholder and the error image, and the request asks for
	 * at most 80x80 pixels, centre-cropped.
	 */
	public void setImageUrl(ImageLoader loader, String url){
	    if(url == null){
	        mMapDetailIV.setImageResource(R.drawable.default_image);
	    } else {
	        ImageListener listener = ImageLoader.getImageListener(mMapDetailIV, 
	                R.drawable.default_image, R.drawable.default_image);
	        loader.get(url,listener, 80, 80, ImageView.ScaleType.CENTER_CROP);
	    }
	}
	
	public void setTitle(String title) {
		mMapTitleTV.setText(title);
	}
	
	public void setDescription(String description){
		mMapDescriptionTV.setText(description);
	}
	
	public void setAddress(String address) {
		mMapAddressTV.setText(address);
	}
}
