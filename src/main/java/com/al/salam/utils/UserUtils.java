/*
 * Resolves contacts by username and fills ImageViews with avatars through a Volley ImageLoader.
 * Each request asks for at most 60x60, center-cropped, and shows default_image while loading or on
 * error.
 */
package com.al.salam.utils;

import android.content.Context;
import android.widget.ImageView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.database.bean.SalamContact;
import com.android.volley.toolbox.ImageLoader;

public class UserUtils {
	/**
	 * 根据username获取相应user
	 */
	public static SalamContact getUserInfo(String username) {
		SalamContact user = SalamApplication.getInstance().getContactList().get(username);
		if (user == null) {
			// An unknown username gets a temporary contact whose nickname is the username; it is
			// not added to the contact list.
			user = new SalamContact(username);
			// 设置昵称
			user.setNick(username);
		}
		return user;
	}

	/**
	 * 设置当前用户头像
	 */
	public static void setMyAvatar(ImageLoader imageLoader, Context context, ImageView imageView) {
		String avatar = SalamReference.getInstance(context).getAvatar();
		// With no stored avatar the view is left unchanged.
		if (avatar != null && !avatar.isEmpty()) {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.default_image, R.drawable.default_image);
			imageLoader.get(avatar, listener, 60, 60, ImageView.ScaleType.CENTER_CROP);
		}
	}

	/**
	 * 设置用户头像
	 */
	public static void setUserAvatar(ImageLoader imageLoader, Context context, String username, ImageView imageView) {
		SalamContact user = getUserInfo(username);
		// Only a null avatar falls back to default_avatar; any other value is handed to the
		// loader.
		if (user.getAvatar() == null) {
			imageView.setImageResource(R.drawable.default_avatar);
		} else {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.default_image, R.drawable.default_image);
			imageLoader.get(user.getAvatar(), listener, 60, 60, ImageView.ScaleType.CENTER_CROP);

		}
	}

}
