/*
 * Loads thumbnails for gallery entries in the background and hands each one back to a listener on
 * the calling thread. downloadFiles first serves what it finds in an in-memory LruCache or on disk
 * through FileUtils. It then fetches the rest over HTTP, one at a time, on a shared four-thread
 * pool, saves each file, turns it into a bitmap by media type and caches it. Memory and disk
 * entries share one key: the URL with every character other than letters, digits and dots removed.
 * mMemoryKeys mirrors the memory keys so whole-cache clearing and per-list recycling can find
 * them.
 */
package com.al.salam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryDownLoader {
		
	public interface onImageLoaderListener {
		public void onImageLoader(String url, Bitmap bitmap);
	}
	
	public enum DownloadType {
		TYPE_IMAGE,
		TYPE_VIDEO,
		TYPE_AUDIO
	}
	
	public static class GalleryInfo {
		public DownloadType type;
		public String url;
	}
	
	public GalleryDownLoader(final Context context) {
		this.mContext = context;
		// The limit is in bytes because sizeOf counts bytes: 4 * 1024 * 1024 = 4,194,304. For
		// example, a 400x300 ARGB_8888 bitmap (1,600 row bytes * 300 = 480,000) takes about an
		// eighth of it.
		final int cacheSize = 4 * 1024 * 1024;
		mDownloadUrls = new ArrayList<String>();
		mMemoryKeys = new ConcurrentHashMap<String, String>();
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
			
			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
					Bitmap newValue) {
				if (evicted && oldValue != null && newValue != null) {
					if (!oldValue.isRecycled()) {
						oldValue.recycle();
					}
				}
			}
		};
		
		fileUtils = new FileUtils(context);
	}
	
	/**
	 * Recycles every bitmap listed in mMemoryKeys before emptying the cache, so views still
	 * drawing those bitmaps must stop using them first.
	 */
	public void clearAllCache() {
		for (String key : mMemoryKeys.values()) {
			Bitmap bitmap = mMemoryCache.remove(key);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		this.mMemoryCache.evictAll();
	}
	
	/**
	 * Created on first use and shared by all downloadFiles calls; after cancelTask drops it, the
	 * next call builds a fresh pool.
	 */
	public ExecutorService getThreadPool() {
		if (mImageThreadPool == null) {
			synchronized (ExecutorService.class) {
				if (mImageThreadPool == null) {
					mImageThreadPool = Executors.newFixedThreadPool(4);
				}
			}
		}
		return mImageThreadPool;
	}
	
    /**
     * Only a non-null bitmap under a key not already cached is stored, so an existing entry is
     * never replaced; the key is also recorded in mMemoryKeys.
     */
    public void addBitmapToMemoryCache(String key, Bitmap image) {
        if ((getBitmapFromMemCache(key) == null) && (image != null)) {
        	mMemoryKeys.put(key, key);
            mMemoryCache.put(key, image);
        }
    }
    
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
    
    /**
     * Rebuilds each cache key from the URL the same way downloadFiles does and recycles the
     * bitmap, so call it only once nothing displays those images.
     */
    public void recycleBitmaps(List<GalleryInfo> list) {
    	for (GalleryInfo galleryInfo : list) {
    		String url = galleryInfo.url.replaceAll("[^A-Za-z0-9\\.]", "");
    		Bitmap bitmap = mMemoryCache.remove(url);
    		mMemoryKeys.remove(url);
    		if (bitmap != null && !bitmap.isRecycled()) {
    			bitmap.recycle();
    		}
    	}
    }
    
    /**
     * True only for URLs that were the first entry of an earlier downloadFiles list; other entries
     * are not recorded.
     */
    public boolean isDownloadBefore(String url) {
    	return mDownloadUrls.contains(url);
    }
    
    /**
     * 下载文件
     */
    public void downloadFiles(final List<GalleryInfo> galleryInfos,
    		final onImageLoaderListener listener) {
    	// galleryInfos must be non-empty, as get(0) throws otherwise.
    	mDownloadUrls.add(galleryInfos.get(0).url);
    	// The no-argument Handler binds to the calling thread's Looper, so downloadFiles must run
    	// on a Looper thread. The listener is called there, once per entry that yields a bitmap.
    	final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
	        	String url = bundle.getString("GalleryUrl");
	        	Bitmap bitmap = bundle.getParcelable("GalleryBitmap");
				listener.onImageLoader(url, bitmap);
			}
		};
    	
        getThreadPool().execute(new Runnable() {
            public void run() {
            	Log.e("Morgan","downloadFiles");
            	
            	// First pass: anything already in memory or on disk is delivered at once, and only
            	// the rest is queued for the network.
            	LinkedList<GalleryInfo> downloadInfos = new LinkedList<GalleryInfo>();
            	for (int i = 0; i != galleryInfos.size(); i++) {
            		GalleryInfo galleryInfo = galleryInfos.get(i);
            		String fileName = galleryInfo.url.replaceAll("[^A-Za-z0-9\\.]", "");
            		Bitmap bitmap = showCacheBitmap(fileName, galleryInfo.type);
                    if (bitmap != null) {
                    	if (bitmap.isRecycled()) {
                    		Log.d("Morgan", "recycled bitmap");
                    	}
                    	Message msg = Message.obtain();
                    	Bundle bundle = new Bundle();
                    	bundle.putString("GalleryUrl", galleryInfo.url);
                    	bundle.putParcelable("GalleryBitmap", bitmap);
                    	msg.setData(bundle);
                    	handler.sendMessage(msg);
                    } else {
                    	downloadInfos.add(galleryInfo);
                    }
            	}
            	
            	if (downloadInfos.isEmpty()) {
            		Log.e("Morgan","downloadFiles done");
            		return;
            	}
            	
            	// An entry leaves the queue once its attempt completes or fails, so each URL is
            	// tried once.
            	while (!downloadInfos.isEmpty()) {
            		GalleryInfo galleryInfo = downloadInfos.getFirst();
            		String fileName = galleryInfo.url.replaceAll("[^A-Za-z0-9\\.]", "");
            		String path = null;
            		
            		try {
            			URL url = new URL(MobileWebApi.serverUrl(galleryInfo.url));
            			HttpURLConnection httpsURLConnection = (HttpURLConnection) url.openConnection();
            			httpsURLConnection.setRequestMethod("GET");
            			httpsURLConnection.setConnectTimeout(10 * 1000);
            			httpsURLConnection.setReadTimeout(10 * 1000);
            			httpsURLConnection.setDoInput(true);

            			httpsURLConnection.connect();
            			InputStream inputStream = null;

            			// Any status other than 200 leaves path null, so no bitmap or callback is
            			// made and the entry is still dequeued below.
            			if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            				inputStream = httpsURLConnection.getInputStream();
            				path = fileUtils.saveFile(fileName, inputStream);
            			}
            			
            			Bitmap bitmap = null;
            			if (path != null) {
            				// Images decode from the saved file, videos yield a frame, and audio
            				// always gets the bundled audio_bg picture.
            				if (galleryInfo.type == DownloadType.TYPE_IMAGE) {
            					bitmap = BitmapUtils.getImage(path, 6, 4, 2, 100, 200);
            				} else if (galleryInfo.type == DownloadType.TYPE_VIDEO) {
            					bitmap = BitmapUtils.getVideoFrame(mContext, fileName, path);
            				} else if (galleryInfo.type == DownloadType.TYPE_AUDIO) {
            					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.audio_bg);
            				}
            			}
            		
            			if (bitmap != null) {
            				// Cached under the sanitized name, e.g. "/up/a_b.jpg" becomes
            				// "upab.jpg", matching the disk file saved above.
            				addBitmapToMemoryCache(fileName, bitmap);
            				Message msg = Message.obtain();
            				Bundle bundle = new Bundle();
            				bundle.putString("GalleryUrl", galleryInfo.url);
            				bundle.putParcelable("GalleryBitmap", bitmap);
            				msg.setData(bundle);
            				handler.sendMessage(msg);
            			}

            			downloadInfos.removeFirst();
            		} catch (MalformedURLException e) {
            			e.printStackTrace();
            			// a malformed url never succeeds, so drop it instead of retrying
            			downloadInfos.removeFirst();
            		} catch (IOException e) {
            			e.printStackTrace();
            			downloadInfos.removeFirst();
            		}
            		Log.e("Morgan","downloadFiles done");
            	}
            }
        });
    }
    
    /**
     * Returns a usable memory bitmap, or drops a recycled one from both maps. Otherwise it decodes
     * the disk file by type and caches it. A missing or zero-length file gives null, so the caller
     * downloads it.
     */
    private Bitmap showCacheBitmap(String key, DownloadType type) {
    	Bitmap bitmap = getBitmapFromMemCache(key);
    	if (bitmap != null) {
    		if (!bitmap.isRecycled()) {
    			return bitmap;
    		} else {
            	mMemoryKeys.remove(key);
    			mMemoryCache.remove(key);
    		}
    	}
    	
        if (!fileUtils.isFileExists(key) || fileUtils.getFileSize(key) == 0) {
        	return null;
        }
        
		String path = fileUtils.getFilePath(key);
		if (type == DownloadType.TYPE_IMAGE) {
			bitmap = BitmapUtils.getImage(path, 6, 4, 2, 100, 200);
		} else if (type == DownloadType.TYPE_VIDEO) {
			bitmap = BitmapUtils.getVideoFrame(mContext, key, path);
		} else if (type == DownloadType.TYPE_AUDIO) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.audio_bg);
		}
		addBitmapToMemoryCache(key, bitmap);
		return bitmap;
    }
    
    private LruCache<String, Bitmap> mMemoryCache;
    private ArrayList<String> mDownloadUrls;
    private ConcurrentHashMap<String, String> mMemoryKeys;
    private ExecutorService mImageThreadPool = null;
    private Context mContext;
    private FileUtils fileUtils;
	
	/**
	 * shutdownNow interrupts running downloads and discards queued ones; messages already posted
	 * to a Handler can still arrive.
	 */
	public void cancelTask() {
		if (mImageThreadPool != null) {
			mImageThreadPool.shutdownNow();
			mImageThreadPool = null;
		}
	}

}
