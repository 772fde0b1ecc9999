package com.al.salam.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * One process-wide memory cache of chat image thumbnails, keyed by their local path.
 */
public class ImageCache {

	private static ImageCache sInstance = null;

	private LruCache<String, Bitmap> mCache;

	private ImageCache() {
		// The limit is in bytes because sizeOf returns bytes: an eighth of the memory the VM may use.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized ImageCache getInstance() {
		if (sInstance == null) {
			sInstance = new ImageCache();
		}
		return sInstance;
	}

	public Bitmap put(String key, Bitmap bitmap) {
		return mCache.put(key, bitmap);
	}
}
