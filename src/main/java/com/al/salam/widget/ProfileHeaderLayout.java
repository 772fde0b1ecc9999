/*
 * A profile header that wraps ProfileHeaderView and three two-line counters for likes, fans and
 * follows. Labels are fixed at construction; setHeaderInfo fills the avatar, name, level,
 * location, note and counts from a PeopleProfile. The image loader must be set before
 * setHeaderInfo, since the inner view uses it to fetch the avatar.
 */
package com.al.salam.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.al.salam.R;
import com.al.salam.ui.profile.PeopleProfile;
import com.android.volley.toolbox.ImageLoader;

public class ProfileHeaderLayout extends RelativeLayout{
	private ProfileHeaderView mHeaderView;
	private TwoLineTextView mLikeTV;
	private TwoLineTextView mFansTV;
	private TwoLineTextView mFollowTV;
	
	public ProfileHeaderLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.profile_header_layout, this);
		mHeaderView = (ProfileHeaderView)findViewById(R.id.profileHeaderView);
		mLikeTV = (TwoLineTextView) findViewById(R.id.profileLikeTV);
		mFansTV = (TwoLineTextView) findViewById(R.id.profileFansTV);
		mFollowTV = (TwoLineTextView) findViewById(R.id.profileFollowTV);
		mLikeTV.setBottomText(R.string.profile_like_text);
		mFansTV.setBottomText(R.string.profile_fans_text);
		mFollowTV.setBottomText(R.string.profile_follow_text);
	}

	/**
	 * Must be called before setHeaderInfo; the inner view calls get on this loader without a null
	 * check.
	 */
	public void setImageLoader(ImageLoader loader) {
		mHeaderView.setImageLoader(loader);
	}
	
	public void setOnAvatarClickListener(OnClickListener listener) {
		mHeaderView.setOnHeaderClickListener(listener);
	}
	
	/**
	 * A non-empty nickName replaces userName; TextUtils.isEmpty also treats null as empty, so
	 * either check alone is enough.
	 */
	public void setHeaderInfo(PeopleProfile info) {
		String userName = info.userName;
		if(info.nickName != null && !TextUtils.isEmpty(info.nickName)) {
			userName = info.nickName;
		}
		mHeaderView.setHeaderInfo(info.avatar, userName, info.level, info.location, info.description);
		// Counts go on the top lines; the bottom lines hold the labels set in the constructor.
		mLikeTV.setTopText(info.likeCount);
		mFansTV.setTopText(info.fansCount);
		mFollowTV.setTopText(info.followCount);
	}
	
	/**
	 * One listener serves all three counters, so it has to tell them apart by view.
	 */
	public void setHeaderClickListener(OnClickListener listener){
		mLikeTV.setOnClickListener(listener);
		mFansTV.setOnClickListener(listener);
		mFollowTV.setOnClickListener(listener);
	}
}
