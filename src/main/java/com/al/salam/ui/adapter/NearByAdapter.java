/*
 * Fills a GridView of nearby people, each cell showing an avatar and a distance in km. getView
 * sets only an already cached bitmap. onScroll records the visible window and starts the first
 * load once cells exist. onScrollStateChanged loads the window when scrolling goes idle and calls
 * cancelTask on the downloader while it moves. showImage finds each cell by the avatar URL stored
 * as its ImageView's tag.
 */
package com.al.salam.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.model.HomeModel;
import com.al.salam.utils.ImageDownLoader;

import java.util.ArrayList;

public class NearByAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	/**
	 * Makes the first load happen once, on the first onScroll that reports visible cells. The grid
	 * reports no state change until the user scrolls.
	 */
	private boolean mIsFirstEnter = true;

	private Context mContext;

	private LayoutInflater mInflater;

	private ArrayList<HomeModel.NearByItem> mNearByItems;

	private ImageDownLoader mImageDownLoader;

	private GridView mGridView;

	private int mFirstVisibleItem;

	private int mVisibleItemCount;

	/**
	 * Registers itself as the grid's scroll listener. The grid is kept for findViewWithTag.
	 */
	public NearByAdapter(Context context, GridView gridView) {
		mContext = context;
		mGridView = gridView;
		mInflater = LayoutInflater.from(context);
		mNearByItems = new ArrayList<HomeModel.NearByItem>();
		mImageDownLoader = new ImageDownLoader(context);
		mGridView.setOnScrollListener(this);
	}

	/**
	 * Keeps the caller's list object itself and does not notify, so the caller must call
	 * notifyDataSetChanged.
	 */
	public void setImages(ArrayList<HomeModel.NearByItem> images) {
		mNearByItems = images;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			showImage(mFirstVisibleItem, mVisibleItemCount);
		} else {
			cancelTask();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		if (mIsFirstEnter && visibleItemCount > 0) {
			showImage(mFirstVisibleItem, mVisibleItemCount);
			mIsFirstEnter = false;
		}
	}

	@Override
	public int getCount() {
		return mNearByItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mNearByItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.nearby_list_item, parent,
					false);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.nearByItemIV);
			holder.distance = (TextView) convertView
					.findViewById(R.id.nearByItemTV);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HomeModel.NearByItem item = mNearByItems.get(position);
		// showImage finds the cell of a downloaded avatar by this tag
		holder.avatar.setTag(item.avatar);
		// The cache is queried with the URL stripped of every character other than letters, digits
		// and dots. For example, a/b-c.png becomes abc.png. The result of showCacheBitmap is set
		// as it is.
		if (item.avatar != null && !item.avatar.isEmpty()) {
			Bitmap bitmap = mImageDownLoader.showCacheBitmap(item.avatar.replaceAll(
					"[^A-Za-z0-9\\.]", ""));
			holder.avatar.setImageBitmap(bitmap);
		} else {
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}
		// Formats with two decimals in the default locale. For example, 1.234 shows as 1.23km.
		String distanceText = String.format("%.2fkm", Double.valueOf(item.distance));
		holder.distance.setText(distanceText);
		return convertView;
	}

	/**
	 * 为当前可见的条目下载并显示图片
	 * 
	 * @param firstVisibleItem
	 *            第一个可见条目位置
	 * @param visibleItemCount
	 *            可见条目数量
	 */
	private void showImage(int firstVisibleItem, int visibleItemCount) {
		// Requires the window to lie inside mNearByItems. A null avatar is skipped.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			String imageUrl = mNearByItems.get(i).avatar;
			if (imageUrl != null) {
				// Found by the tag set in getView. If no cell carries this URL, the view is null
				// and the callback drops the bitmap.
				final ImageView imageView = (ImageView) mGridView
						.findViewWithTag(imageUrl);
				mImageDownLoader.downloadImage(imageUrl,
						new ImageDownLoader.onImageLoaderListener() {

							@Override
							public void onImageLoader(Bitmap bitmap, String url) {
								if (imageView != null && bitmap != null) {
									imageView.setImageBitmap(bitmap);
								}
							}
						});
			}
		}
	}

	public void cancelTask() {
		mImageDownLoader.cancelTask();
	}

	/**
	 * Holds a cell's avatar and distance views so lookups run only at inflation.
	 */
	private static class ViewHolder {
		ImageView avatar;

		TextView distance;
	}
}
