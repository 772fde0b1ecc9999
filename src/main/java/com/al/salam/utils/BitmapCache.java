/*
 * Keeps bitmaps by URL in an LruCache, evicting least recently used ones once their summed bytes
 * pass the limit.
 */
package com.al.salam.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Memory cache behind a Volley ImageLoader. The size is in bytes of bitmap data.
 */
public class BitmapCache implements ImageCache {

	private LruCache<String, Bitmap> mCache;

	public BitmapCache() {
		// 10 * 1024 * 1024 = 10485760 bytes.
		this(10 * 1024 * 1024);
	}

	public BitmapCache(int maxSize) {
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// For a 100 x 100 ARGB_8888 bitmap: 400 row bytes * 100 = 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
