/*
 * A compound view that pairs an image with a text label, with setters that size both from
 * dimension resources, fill them from resource ids and pass selection state to both children.
 */
package com.al.salam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.al.salam.R;

public class ImageTextView extends RelativeLayout{
    private ImageView mImageView;
    private TextView mTextView;
	
    public ImageTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        
        LayoutInflater.from(context).inflate(R.layout.wrapper_imagetext_view, this);
        mImageView = (ImageView)findViewById(R.id.homeBottomIV);
        mTextView = (TextView)findViewById(R.id.homeBottomTV);
    }
    
    /**
     * Square image whose two sides come from one dimension; getDimension already returns pixels,
     * so COMPLEX_UNIT_PX keeps the text from being scaled again.
     */
    public void setDimensions(int imageDimension, int textDimension){
    	mImageView.setLayoutParams(new LinearLayout.LayoutParams(
    			(int) getResources().getDimension(imageDimension),
    			(int) getResources().getDimension(imageDimension)));
    	mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textDimension));
    }
    
    /**
     * Like the two-argument form, but with separate width and height resources for the image.
     */
    public void setDimensions(int imageWidthDimen, int imageHeightDimen, int textDimension){
        mImageView.setLayoutParams(new LinearLayout.LayoutParams(
                (int) getResources().getDimension(imageWidthDimen),
                (int) getResources().getDimension(imageHeightDimen)));
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textDimension));
    }
    
    public void setResources(int imageResId, int textResId){
    	mImageView.setImageResource(imageResId);
    	mTextView.setText(textResId);
    }
    
    /**
     * Does not call super, so only the two children change state and this view's own selected flag
     * is left as it was.
     */
    @Override
    public void setSelected (boolean isSelected){
    	mImageView.setSelected(isSelected);   	
    	mTextView.setSelected(isSelected);    	
    }
    
    /**
     * The argument goes straight to TextView.setTextColor, which reads it as a colour value and
     * not as a resource id.
     */
    public void setTextColor(int colorResId){
    	mTextView.setTextColor(colorResId);
    }
}
