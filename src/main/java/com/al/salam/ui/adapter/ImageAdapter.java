package com.al.salam.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.al.salam.R;
import com.al.salam.utils.ImageDownLoader;

import java.util.ArrayList;

/**
 * Grid adapter for the user's photos. A cell shows its cached bitmap at once or downloads it; the
 * cell is tagged with its URL, so a download that arrives after the cell was reused is dropped.
 */
public class ImageAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private ArrayList<String> mImageUrls;

	private ImageDownLoader mImageDownLoader;

	public ImageAdapter(Context context, GridView gridView) {
		mInflater = LayoutInflater.from(context);
		mImageUrls = new ArrayList<String>();
		mImageDownLoader = new ImageDownLoader(context);
	}

	/**
	 * Copies the URLs, so recycleImages leaves the caller's list alone. The grid is not notified.
	 */
	public void setImages(ArrayList<String> images) {
		mImageUrls.clear();
		mImageUrls.addAll(images);
	}

	/**
	 * Drops the URLs and the bitmaps kept in memory. The grid is not notified.
	 */
	public void clearAll() {
		mImageUrls.clear();
		mImageDownLoader.clearCache();
	}

	/**
	 * Stops the downloads and frees the bitmaps while the grid is not shown; the grid is emptied
	 * until the next setImages.
	 */
	public void recycleImages() {
		mImageDownLoader.cancelTask();
		clearAll();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mImageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.profile_photo_item, parent, false);
		}
		final ImageView imageView = (ImageView) convertView.findViewById(R.id.profilePhotoItemIV);
		final String url = mImageUrls.get(position);
		imageView.setTag(url);
		imageView.setImageResource(R.drawable.default_image);
		mImageDownLoader.downloadImage(url, new ImageDownLoader.onImageLoaderListener() {

			@Override
			public void onImageLoader(Bitmap bitmap, String imageUrl) {
				if (bitmap != null && imageUrl.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		return convertView;
	}
}
