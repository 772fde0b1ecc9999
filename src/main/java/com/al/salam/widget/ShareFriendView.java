/*
 * Shows one shared post in a DispatchScrollView: avatar, display name, level, date, location, text
 * and an optional photo gallery. The avatar comes through the app's Volley ImageLoader and the
 * gallery through its GalleryDownLoader. Both loaders are taken from the SalamApplication
 * singleton when the view is built, so the application must exist by then.
 */
package com.al.salam.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.ui.share.SharePostItem;
import com.al.salam.utils.GalleryDownLoader;
import com.android.volley.toolbox.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 *	展示一个SharePostItem对象，优先展示用户昵称，其次用户名
 *
 */
public class ShareFriendView extends DispatchScrollView{
	
	private ImageLoader mImageLoader = SalamApplication.getInstance().getImageLoader();
	private GalleryDownLoader mGalleryLoader = 
			SalamApplication.getInstance().getGalleryLoader();

	private CircleImageView mAvatarIV;
	private TextView mNameTV, mLevelTV, mDateTV, mNoteTV, mLocationTV;
	private GalleryPhotoView mGalleryPV;
	
	public ShareFriendView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.share_friend_view, this);
		
		mAvatarIV = (CircleImageView) findViewById(R.id.sfCIV);
		mNameTV = (TextView) findViewById(R.id.sfNameTV);
		mLevelTV = (TextView) findViewById(R.id.sfLevelTV);
		mDateTV = (TextView) findViewById(R.id.sfDateTV);
		mGalleryPV = (GalleryPhotoView) findViewById(R.id.sfGalleryPV);
		mNoteTV = (TextView) findViewById(R.id.sfNoteTV);
		mLocationTV = (TextView) findViewById(R.id.sfLocationTV);
	}
	
	public void setPostItem(SharePostItem info){
		mGalleryPV.setTag(info.pid);
		ImageLoader.ImageListener il = ImageLoader.
							getImageListener(mAvatarIV, R.drawable.default_image, R.drawable.default_image);
		// The avatar is requested at 80x80, centre-cropped, with the default image shown while
		// loading and on error.
		mImageLoader.get(info.avatar, il, 80, 80, ImageView.ScaleType.CENTER_CROP);
		
		// TextUtils.isEmpty treats null and "" alike, so a missing nickname falls back to the
		// username.
		String username = TextUtils.isEmpty(info.nickName) ? info.userName : info.nickName;
		mNameTV.setText(username);
		mLevelTV.setText(info.level);
		mDateTV.setText(info.date);
		mLocationTV.setText(info.location);
		mNoteTV.setText(info.content);
		// The gallery is hidden when the list is null or empty; otherwise it is made visible
		// before its downloads start.
		if(info.galleryInfos != null && !info.galleryInfos.isEmpty()){
			mGalleryPV.setVisibility(VISIBLE);
			mGalleryPV.downloadImages(mGalleryLoader, info.galleryInfos);
		}else
			mGalleryPV.setVisibility(GONE);
	}
}
