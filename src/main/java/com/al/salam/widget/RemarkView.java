/*
 * One comment row from remark_item, shown in one of two forms. setInfo(iconUrl, comment) shows an
 * avatar loaded through the app's Volley ImageLoader. setInfo(name, replyName, comment) hides the
 * avatar and shows a coloured "name回复replyName:" header. Each setter sets both visibilities, so a
 * reused view can switch between the forms.
 */
package com.al.salam.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.android.volley.toolbox.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class RemarkView extends LinearLayout{
	
	private CircleImageView mIcon;
	
	private TextView mReplyTV;
	
	private TextView mComment;
	
	public RemarkView(Context context) {
		super(context);

		LayoutInflater.from(getContext()).inflate(R.layout.remark_item, this);

		mIcon = (CircleImageView) findViewById(R.id.remarkCIV);
		mReplyTV = (TextView) findViewById(R.id.remarkReplyTV);
		mComment = (TextView) findViewById(R.id.remarkTV);
	}

	public void setInfo(String iconUrl,String comment){
		mReplyTV.setVisibility(GONE);
		mIcon.setVisibility(VISIBLE);
		
		// A null or empty URL shows the default image without making a request; otherwise a 60x60
		// centre-cropped image is fetched, with the default shown while loading and on error.
		if(iconUrl != null && !iconUrl.isEmpty()){
			ImageLoader.ImageListener il = ImageLoader.getImageListener(mIcon, R.drawable.default_image, R.drawable.default_image);
			SalamApplication.getInstance().getImageLoader().get(iconUrl, il, 60, 60, ImageView.ScaleType.CENTER_CROP);
		}else{
			mIcon.setImageResource(R.drawable.default_image);
		}
		mComment.setText(comment);
	}
	
	public void setInfo(String name,String replyName,String comment){
		SpannableStringBuilder ssb = new SpannableStringBuilder(name+"回复"+replyName+":");
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_green)), 
				0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The second span starts after the name and the two-character "回复" and stops before the
		// colon. Example: "Ann" and "Bo" give "Ann回复Bo:", length 8, with spans 0–3 and 5–7.
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_green)), 
				name.length()+2, ssb.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		mIcon.setVisibility(GONE);
		mReplyTV.setVisibility(VISIBLE);
		mReplyTV.setText(ssb);
		mComment.setText(comment);
	}
}
