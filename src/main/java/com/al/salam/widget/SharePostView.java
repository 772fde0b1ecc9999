/*
 * Shows one shared post: its location, note and date, plus either a single placeholder image when
 * the post has no gallery entries or a list of media thumbnails. setPostItem must run first,
 * because it stores the entries, installs a fresh adapter and starts the downloads with this view
 * as listener. Each finished download comes back through onImageLoader, which matches the URL to
 * an entry, overlays a play icon on non-image media and appends a row. Tapping a row opens the
 * image viewer, video player or audio player on the locally stored file.
 */
package com.al.salam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.ui.ImageShowActivity;
import com.al.salam.ui.VideoPlayActivity;
import com.al.salam.ui.share.SharePostItem;
import com.al.salam.utils.FileUtils;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.GalleryDownLoader.DownloadType;
import com.al.salam.utils.GalleryDownLoader.GalleryInfo;
import com.al.salam.utils.GalleryDownLoader.onImageLoaderListener;
import com.al.salam.utils.SalamAudioPlayer;

import java.util.ArrayList;
import java.util.List;

public class SharePostView extends DispatchScrollView implements onImageLoaderListener {

	private TextView mLocationTV;
	private TextView mNoteTV;
	private TextView mDateTV;
	private ExpandListView mGalleryLV;
	private ImageView mDetailIV;

	private GalleryDownLoader mGalleryLoader;

	/**
	 * Entries of the current post that incoming URLs are matched against; setPostItem must set it
	 * before any download returns.
	 */
	private List<GalleryInfo> mGalleryInfos;

	private CustomAdapter mAdapter;

	public SharePostView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.share_post_view, this);

		mGalleryLV = (ExpandListView) findViewById(R.id.spDetailLV);
		mDetailIV = (ImageView) findViewById(R.id.spDetailIV);
		mDateTV = (TextView) findViewById(R.id.spDetailDateTV);
		mNoteTV = (TextView) findViewById(R.id.spNoteTV);
		mLocationTV = (TextView) findViewById(R.id.spLocationTV);

		mGalleryLoader = SalamApplication.getInstance().getGalleryLoader();
	}

	public void setPostItem(SharePostItem info) {
		mGalleryLV.setTag(info.pid);
		mLocationTV.setText(info.location);
		mNoteTV.setText(info.content);
		mDateTV.setText(info.date);
		// A null or empty gallery list hides the list and shows mDetailIV instead, and no download
		// is started.
		if (info.galleryInfos == null || info.galleryInfos.isEmpty()) {
			mGalleryLV.setVisibility(View.GONE);
			mDetailIV.setVisibility(View.VISIBLE);
		} else {
			mGalleryInfos = info.galleryInfos;

			mGalleryLV.setVisibility(View.VISIBLE);
			mDetailIV.setVisibility(View.GONE);

			// A new adapter per post starts with zero rows; thumbnails appear as downloads finish,
			// in arrival order rather than list order.
			mAdapter = new CustomAdapter();
			mGalleryLV.setAdapter(mAdapter);

			mGalleryLoader.downloadFiles(info.galleryInfos, this);
		}
	}

	@Override
	public void onImageLoader(String url, Bitmap bitmap) {
		// Every entry with an equal URL gets its own row, so a URL listed twice yields two
		// thumbnails from one bitmap.
		for (GalleryInfo info : mGalleryInfos) {
			// 如果取得的图片是属于该条状态发布，则添加到该条状态的列表中
			if (info.url.equals(url)) {
				// 如果是图片则直接添加
				if (info.type == DownloadType.TYPE_IMAGE) {
					addImageView(bitmap, info.url, info.type);

				}
				// 否则添加其播放图标叠加的位图
				else {
					addOverlap(bitmap, info.url, info.type);
				}
			}
		}
	}

	private void addOverlap(Bitmap bitmap, String url, DownloadType type) {
		// The frame is copied as a mutable RGB_565 bitmap because a Canvas can only draw into a
		// mutable bitmap.
		Bitmap backBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
		Bitmap foreBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.video_play_overlap).copy(Bitmap.Config.ARGB_4444,
				true);

		// 创建画布
		Canvas canvas = new Canvas(backBitmap);
		// The play icon is centred. For a 200x100 frame and a 40x40 icon, foreTop = (100-40)/2 = 30
		// and foreLeft = 100-20 = 80. An icon larger than the frame gets negative offsets and is
		// clipped.
		int foreTop = (backBitmap.getHeight() - foreBitmap.getHeight()) / 2;
		int foreLeft = (backBitmap.getWidth() / 2 - foreBitmap.getWidth() / 2);

		// 放入背景
		Paint grayPaint = new Paint();
		// The whole frame is covered with gray at alpha 125 of 255, about half opacity, before the
		// icon is drawn, so the icon itself is not dimmed.
		grayPaint.setColor(Color.GRAY);
		grayPaint.setAlpha(125);
		canvas.drawRect(0, 0, backBitmap.getWidth(), backBitmap.getHeight(),
				grayPaint);

		// 放入前景
		canvas.drawBitmap(foreBitmap, foreLeft, foreTop, new Paint());

		addImageView(backBitmap, url, type);
	}

	/**
	 * Appends and then notifies so the list redraws; it needs mAdapter, which setPostItem creates
	 * only for posts with gallery entries.
	 */
	private void addImageView(Bitmap bitmap, String url, DownloadType type) {
		CustomItem item = new CustomItem();
		item.bitmap = bitmap;
		item.url = url;
		item.type = type;
		mAdapter.addItem(item);
		mAdapter.notifyDataSetChanged();
	}
	
	private void showImage(String url){
		FileUtils fileUtil = new FileUtils(getContext());
		url = url.replaceAll("[^A-Za-z0-9\\.]", "");
		// A zero-length file counts as missing, so the toast is shown instead of launching the
		// viewer.
		if(fileUtil.isFileExists(url) && fileUtil.getFileSize(url) != 0){
			String filePath = fileUtil.getFilePath(url);
			ImageShowActivity.launchActivity(getContext(), filePath);
		} else {
			Toast.makeText(getContext(), "图片不存在！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showVideo(String url){
		FileUtils fileUtil = new FileUtils(getContext());
		url = url.replaceAll("[^A-Za-z0-9\\.]", "");
		if(fileUtil.isFileExists(url) && fileUtil.getFileSize(url) != 0){
			String filePath = fileUtil.getFilePath(url);
			VideoPlayActivity.launchActivity(getContext(), filePath);
		} else {
			Toast.makeText(getContext(), "视频不存在！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void playAudio(String url){
		FileUtils fileUtil = new FileUtils(getContext());
		url = url.replaceAll("[^A-Za-z0-9\\.]", "");
		if(fileUtil.isFileExists(url) && fileUtil.getFileSize(url) != 0){
			String filePath = fileUtil.getFilePath(url);
			SalamAudioPlayer.getInstance().playAudio(getContext(), filePath);
		} else {
			Toast.makeText(getContext(), "音频不存在！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private class CustomItem{
		Bitmap bitmap;
		String url;
		DownloadType type;
	}
	
	private class CustomAdapter extends BaseAdapter{
		
		private List<CustomItem> items;
		
		public CustomAdapter(){
			items = new ArrayList<CustomItem>();
		}
		
		public void addItem(CustomItem item){
			items.add(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// The row root is cast to ImageView below, so the item layout's root must be an
				// ImageView.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.discover_detail_photo_item, parent, false);
			}
			final CustomItem item = items.get(position);
			ImageView iv = (ImageView) convertView;
			iv.setImageBitmap(item.bitmap);
			// The listener is replaced on every bind because convertView may be recycled from
			// another position, and it captures this row's item.
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Types other than these three do nothing on tap.
					switch(item.type){
					case TYPE_IMAGE:
						showImage(item.url);
						break;
					case TYPE_VIDEO:
						showVideo(item.url);
						break;
					case TYPE_AUDIO:
						playAudio(item.url);
						break;
					}
				}
			});
			return convertView;
		}
	}
}
