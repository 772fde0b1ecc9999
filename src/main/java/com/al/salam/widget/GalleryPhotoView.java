/*
 * A composite widget that shows downloaded gallery media twice: as a strip of thumbnails in a
 * GalleryHorizontalView and as full pages in a ViewPager. Two listeners keep the strip and the
 * pager on the same index. downloadImages empties both, keeps the info list and hands it to the
 * downloader with this view as the callback. The first callback for a URL adds one thumbnail and
 * one page for each matching entry, and non-image entries first get a grey veil and a centred play
 * badge. Tapping a page opens the cached file for its URL as an image, a video or audio, or shows
 * a toast when the file is missing or empty.
 */
package com.al.salam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.ui.ImageShowActivity;
import com.al.salam.ui.VideoPlayActivity;
import com.al.salam.utils.FileUtils;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.GalleryDownLoader.DownloadType;
import com.al.salam.utils.GalleryDownLoader.GalleryInfo;
import com.al.salam.utils.GalleryDownLoader.onImageLoaderListener;
import com.al.salam.utils.SalamAudioPlayer;
import com.al.salam.utils.WindowUtils;
import com.al.salam.widget.GalleryHorizontalView.OnGalleryPhotoListener;

import java.util.ArrayList;
import java.util.List;

public class GalleryPhotoView extends RelativeLayout implements onImageLoaderListener{
	private GalleryHorizontalView mGalleryFlowHV;
	private ViewPagerAdapter mAdapter;
	
	/**
	 * Entries from the latest downloadImages call, searched by URL in onImageLoader to find each
	 * bitmap's type.
	 */
	private List<GalleryInfo> mGalleryInfos;
	/**
	 * URLs already handled since the last reset, so a repeated callback for the same URL adds
	 * nothing.
	 */
	private ArrayList<String> mDownloadUrls;
	
	/**
	 * One pager page: the bitmap shown, the URL used to find the cached file on tap, and the type
	 * that picks the tap action.
	 */
	private static class PageItem{
		public String url;
		public Bitmap bitmap;
		public DownloadType type;
	}
	
	public GalleryPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.gallery_photoview, this);
	
		mDownloadUrls = new ArrayList<String>();
		
		// Declared final so the thumbnail listener below can scroll this pager.
		final ViewPager galleryShowVP=(ViewPager)findViewById(R.id.galleryShowVP);
		mAdapter = new ViewPagerAdapter();
		galleryShowVP.setAdapter(mAdapter);
		
		galleryShowVP.addOnPageChangeListener(new SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Index matching works because addImageView appends to the strip and to the
				// adapter together, so position N is the same item in both.
				mGalleryFlowHV.setCurrentItem(position);
			}
		});
		
		//左右滑动事件
		mGalleryFlowHV = (GalleryHorizontalView)findViewById(R.id.galleryShowHV);
		mGalleryFlowHV.setOnGalleryPhotoListener(new OnGalleryPhotoListener(){
			@Override
			public void onPhotoSelected(int index) {
				galleryShowVP.setCurrentItem(index, true);
			}	
		});
	}
	
	/**
	 * Resets before storing the new list and starting downloads, so callbacks from the new batch
	 * land in empty views.
	 */
	public synchronized void downloadImages(GalleryDownLoader downloader, List<GalleryInfo> galleryInfos){
		updateChildViews();
		mGalleryInfos = galleryInfos;
		downloader.downloadFiles(galleryInfos, this);
	}
	
	/**
	 * Clears the thumbnails, the pager pages and the handled-URL set together so their indices
	 * stay aligned.
	 */
	public void updateChildViews(){
		mGalleryFlowHV.removeAllPhotoView();
		mAdapter.removeAllImages();
		mDownloadUrls.clear();
	}
	
	@Override
	public void onImageLoader(String url, Bitmap bitmap) {
		if(!mDownloadUrls.contains(url)){
			mDownloadUrls.add(url);
			// Every entry with this URL gets its own thumbnail and page, so duplicate URLs in the
			// list are each shown once per callback.
			for(GalleryInfo info : mGalleryInfos){
				if(info.url.equals(url)){
					// Only TYPE_IMAGE is shown as downloaded; every other type goes through
					// addOverlap.
					if(info.type == DownloadType.TYPE_IMAGE){
						addImageView(bitmap, info.url, info.type);					
					} else {
						addOverlap(bitmap, info.url, info.type);
					}
				}
			}
		}
	}
	
	//添加阴影效果
	private void addOverlap(Bitmap bitmap, String url, DownloadType type){
		// Draws on a mutable RGB_565 copy, leaving the passed bitmap untouched; any transparency
		// is dropped.
		Bitmap backBitmap = bitmap.copy(Config.RGB_565, true);
		Bitmap foreBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_play_overlap).copy(
				Config.ARGB_4444, true);
		
		Canvas canvas = new Canvas(backBitmap);
		// Centres the badge, e.g. a 200x150 frame and a 60x60 badge give top (150-60)/2 = 45 and
		// left 100-30 = 70.
		int foreTop = (backBitmap.getHeight() - foreBitmap.getHeight()) / 2;
		int foreLeft = backBitmap.getWidth() / 2 - foreBitmap.getWidth() / 2;
		
		Paint paint = new Paint();
		paint.setColor(Color.GRAY);
		// Alpha 125 of 255 makes the grey about half see-through; it is drawn before the badge so
		// the badge itself stays undimmed.
		paint.setAlpha(125);
		canvas.drawRect(0, 0, backBitmap.getWidth(), backBitmap.getHeight(), paint);
		
		canvas.drawBitmap(foreBitmap, foreLeft, foreTop, new Paint());
		addImageView(backBitmap, url, type);
	}
	
	private void addImageView(Bitmap bitmap, final String url, final DownloadType type){
		final PageItem item = new PageItem();
		item.bitmap = bitmap;
		item.url = url;
		item.type = type;
		
		BorderImageView iv = new BorderImageView(getContext());
		iv.setImageBitmap(bitmap);
		iv.setBackgroundColor(getResources().getColor(R.color.red));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				WindowUtils.dip2px(getContext(), 80), 
				WindowUtils.dip2px(getContext(), 60));
		iv.setScaleType(ScaleType.CENTER_CROP);
		// Each thumbnail is 80x60 dp with a 10 dp gap on its right, centre-cropped.
		lp.rightMargin = WindowUtils.dip2px(getContext(), 10);
		mGalleryFlowHV.addPhotoView(iv, lp);
		
		// addItem does not notify on its own, so the notify call is needed for the new page to
		// appear.
		mAdapter.addItem(item);
		mAdapter.notifyDataSetChanged();
	}
	
	private void showImage(String url){
		FileUtils fileUtil = new FileUtils(getContext());
		String filename = url.replaceAll("[^A-Za-z0-9\\.]", "");
		// A zero-length file counts as missing.
		if(fileUtil.isFileExists(filename) && fileUtil.getFileSize(filename) != 0){
			String filePath = fileUtil.getFilePath(filename);
			ImageShowActivity.launchActivity(getContext(), filePath);
		}else{
			Toast.makeText(getContext(), "图片不存在！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showVideo(String url){
		FileUtils fileUtil = new FileUtils(getContext());
		// Same name derivation and missing-file rule as showImage.
		String filename = url.replaceAll("[^A-Za-z0-9\\.]", "");
		if(fileUtil.isFileExists(filename) && fileUtil.getFileSize(filename) != 0){
			String filePath = fileUtil.getFilePath(filename);
			VideoPlayActivity.launchActivity(getContext(), filePath);
		}else{
			Toast.makeText(getContext(), "视频不存在！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void playAudio(String url){
		FileUtils fileUtil = new FileUtils(getContext());
		// Same name derivation and missing-file rule as showImage.
		String filename = url.replaceAll("[^A-Za-z0-9\\.]", "");
		if(fileUtil.isFileExists(filename) && fileUtil.getFileSize(filename) != 0){
			String filePath = fileUtil.getFilePath(filename);
			SalamAudioPlayer.getInstance().playAudio(getContext(), filePath);
		}else{
			Toast.makeText(getContext(), "音频不存在！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private class ViewPagerAdapter extends PagerAdapter{
		private ArrayList<PageItem> items = new ArrayList<PageItem>();
		public ViewPagerAdapter(){}
		
		public void removeAllImages(){
			items.clear();
			notifyDataSetChanged();
		}
		
		public void addItem(PageItem item){
			items.add(item);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page key returned by instantiateItem is the page's view itself.
			return view == object;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final PageItem item = items.get(position);
			
			// Inflated without a parent and then added to the container by hand, as ViewPager
			// expects.
			ImageView iv = (ImageView)LayoutInflater.from(getContext()).inflate(R.layout.gallery_photo_item, null);
			iv.setImageBitmap(item.bitmap);
			iv.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					// A type with no case here does nothing on tap.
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
			container.addView(iv);
			return iv;
		}
		
        @Override  
        public int getItemPosition(Object object) {  
            // Tells the pager that every existing page is stale, so each notifyDataSetChanged
            // rebuilds all pages and a cleared or grown list actually shows.
            return POSITION_NONE;  
        }  
	}
}
