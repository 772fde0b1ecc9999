package com.al.salam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.al.salam.connection.MobileWebApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads one image per URL, looking first in the memory cache, then in the saved file, then
 * downloading over HTTP. Files are saved under the URL with everything except letters, digits
 * and dots removed, the same name GalleryDownLoader uses.
 */
public class ImageDownLoader {

	public interface onImageLoaderListener {
		public void onImageLoader(Bitmap bitmap, String url);
	}

	private LruCache<String, Bitmap> mMemoryCache;
	private ExecutorService mImageThreadPool = null;
	private FileUtils fileUtils;
	/**
	 * The listeners of each download under way, by file name. Used on the calling thread only.
	 */
	private HashMap<String, List<onImageLoaderListener>> mPendingListeners =
			new HashMap<String, List<onImageLoaderListener>>();

	public ImageDownLoader(Context context) {
		// The limit is in bytes because sizeOf returns bytes.
		final int cacheSize = 4 * 1024 * 1024;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		fileUtils = new FileUtils(context);
	}

	private synchronized ExecutorService getThreadPool() {
		// At most four downloads run at a time.
		if (mImageThreadPool == null) {
			mImageThreadPool = Executors.newFixedThreadPool(4);
		}
		return mImageThreadPool;
	}

	private synchronized void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (mMemoryCache.get(key) == null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * The bitmap of a stripped URL from memory or from its saved file, or null.
	 */
	public Bitmap showCacheBitmap(String key) {
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		if (key.isEmpty() || !fileUtils.isFileExists(key) || fileUtils.getFileSize(key) == 0) {
			return null;
		}
		bitmap = BitmapUtils.getImage(fileUtils.getFilePath(key), 6, 4, 2, 100, 200);
		addBitmapToMemoryCache(key, bitmap);
		return bitmap;
	}

	/**
	 * 下载图片. A cached bitmap is returned and given to the listener at once; otherwise it is
	 * downloaded on the pool and the listener is called on the calling thread, which needs a
	 * Looper. A URL already being downloaded is not fetched twice: its listeners all get the one
	 * result. A failed download calls no listener.
	 */
	public Bitmap downloadImage(final String url, final onImageLoaderListener listener) {
		final String key = url.replaceAll("[^A-Za-z0-9\\.]", "");
		Bitmap bitmap = showCacheBitmap(key);
		if (bitmap != null) {
			listener.onImageLoader(bitmap, url);
			return bitmap;
		}
		if (key.isEmpty()) {
			return null;
		}
		if (mPendingListeners.containsKey(key)) {
			mPendingListeners.get(key).add(listener);
			return null;
		}
		final List<onImageLoaderListener> listeners = new ArrayList<onImageLoaderListener>();
		listeners.add(listener);
		mPendingListeners.put(key, listeners);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mPendingListeners.get(key) == listeners) {
					mPendingListeners.remove(key);
				}
				if (msg.obj != null) {
					for (onImageLoaderListener l : listeners) {
						l.onImageLoader((Bitmap) msg.obj, url);
					}
				}
			}
		};
		getThreadPool().execute(new Runnable() {
			public void run() {
				Bitmap bitmap = getBitmapFormUrl(key, url);
				addBitmapToMemoryCache(key, bitmap);
				Message msg = handler.obtainMessage();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		return null;
	}

	private Bitmap getBitmapFormUrl(String key, String url) {
		HttpURLConnection con = null;
		try {
			URL imageUrl = new URL(MobileWebApi.serverUrl(url));
			con = (HttpURLConnection) imageUrl.openConnection();
			con.setConnectTimeout(10 * 1000);
			con.setReadTimeout(10 * 1000);
			con.setDoInput(true);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("ImageDownLoader", "download failed " + con.getResponseCode() + " " + url);
				return null;
			}
			InputStream inputStream = con.getInputStream();
			String path = fileUtils.saveFile(key, inputStream);
			inputStream.close();
			return BitmapUtils.getImage(path, 6, 4, 2, 100, 200);
		} catch (IOException e) {
			Log.d("ImageDownLoader", "download failed " + url + " " + e.getMessage());
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Drops the bitmaps kept in memory; the saved files stay.
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * Stops the downloads that are queued or running. The next download makes a new pool.
	 */
	public synchronized void cancelTask() {
		if (mImageThreadPool != null) {
			mImageThreadPool.shutdownNow();
			mImageThreadPool = null;
		}
		mPendingListeners.clear();
	}
}
