/*
 * Lays out a detail-page header: an image loaded through Volley's ImageLoader, a two-line caption,
 * and optional location and confirm areas. The constructor hides the location and confirm areas.
 * They become visible only when setLocationText or setConfirmText is called, so a page that calls
 * neither shows neither. The other setters just pass their values to the inflated child views and
 * can be called in any order after construction.
 */
package com.al.salam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.al.salam.R;
import com.android.volley.toolbox.ImageLoader;

public class DetailHeaderLayout extends LinearLayout {
    private ImageView mHeaderIV;

    private TwoLineTextView mTwoLineTV;

    private LinearLayout mLocationLL;
    private TextView mLocationTV;

    private RelativeLayout mConfirmRL;
    private TextView mConfirmTV;

    public DetailHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.detail_header_layout, this);

        mHeaderIV = (ImageView) findViewById(R.id.detailHeaderIV);
        mTwoLineTV = (TwoLineTextView) findViewById(R.id.detailLocationTTV);

        mLocationLL = (LinearLayout) findViewById(R.id.detailLocationLL);
        mLocationLL.setVisibility(View.GONE);
        mLocationTV = (TextView) findViewById(R.id.detailLocationTV);

        mConfirmRL = (RelativeLayout) findViewById(R.id.detailConfirmRL);
        mConfirmRL.setVisibility(View.GONE);
        mConfirmTV = (TextView) findViewById(R.id.detailConfirmTV);
    }

    /**
     * A max width and height of 0 asks Volley for the image without downscaling. The default
     * drawable shows while loading and on error.
     */
    public void setHeaderUrl(ImageLoader imageLoader, String url) {
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(mHeaderIV,
                R.drawable.default_image, R.drawable.default_image);
        imageLoader.get(url, listener, 0, 0);
    }

    /**
     * Passes the bounds and CENTER_CROP to Volley, which decodes the image to fit them, so a large
     * source is downsampled before it is shown.
     */
    public void setHeaderUrl(ImageLoader imageLoader, String url, int maxWidth, int maxHeight) {
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(mHeaderIV,
                R.drawable.default_image, R.drawable.default_image);
        imageLoader.get(url, listener, maxWidth, maxHeight, ImageView.ScaleType.CENTER_CROP);
    }

    public void setTwoLineText(String topText, String bottomText, int textSize,
                               int topTextColor, int bottomTextColor) {
        mTwoLineTV.setText(topText, bottomText);
        mTwoLineTV.setTextSize(textSize);
        mTwoLineTV.setTopTextColor(topTextColor);
        mTwoLineTV.setBottomTextColor(bottomTextColor);
    }

    public void setTwoLineTextGravity(int gravity) {
        mTwoLineTV.setTwoLineGravity(gravity);
    }

    /**
     * Sets the listener on the whole confirm area rather than on the text alone, so a tap anywhere
     * inside it triggers the action.
     */
    public void setConfirmText(String confirmText, OnClickListener listener) {
        mConfirmRL.setVisibility(View.VISIBLE);
        mConfirmTV.setText(confirmText);
        mConfirmRL.setOnClickListener(listener);
    }

    public void setLocationText(String locationText) {
        mLocationLL.setVisibility(View.VISIBLE);
        mLocationTV.setText(locationText);
    }

    /**
     * Can be called on its own, but the area stays hidden and untappable until setLocationText has
     * made it visible.
     */
    public void setLocationClickListener(OnClickListener listener) {
        mLocationLL.setOnClickListener(listener);
    }
}
