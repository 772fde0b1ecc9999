/*
 * A compound view for composing a post, with a photo grid, a video thumbnail and an audio row that
 * is hidden in post mode. Taps on these forward to an OnChooseItemListener. The grid's adapter
 * keeps the chosen bitmaps in order with an "add" placeholder at the end, and drops the
 * placeholder once nine photos are held, after which grid taps do nothing. Position strings from
 * setInformations build up in mPositions. triggerModelChange empties the photos, positions and
 * thumbnails, and recycle releases every bitmap the view holds.
 */
package com.al.salam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.al.salam.R;

import java.util.LinkedList;

public class PublishAttachmentView extends LinearLayout{

	private LayoutInflater mInflater;
	
	private ImageAdapter mAdapter;
	
	private ExpandGridView mPhotoGV;
	
	private LinearLayout mAudioLL;
	
	private ImageView mVideoIV;
	
	private ImageView mAudioIV;
	
	/**
	 * mDefaultBitmap is the add-attachment image used as the grid placeholder and on both
	 * thumbnails; mVideoBitmap is the frame last passed to setVideoFrame, kept so recycle() can
	 * release it.
	 */
	private Bitmap mDefaultBitmap, mVideoBitmap;
	
	private boolean mIsInPostModel = true;
	
	/**
	 * Position strings joined by ';'; the empty string means none.
	 */
	public String mPositions = "";
	
	public PublishAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.publish_attachment, this);
		
		mDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.publish_add_attachment);
		
		mPhotoGV = (ExpandGridView) findViewById(R.id.publishPhotoGV);
		mVideoIV = (ImageView) findViewById(R.id.publishVideoSnapIV);
		mAudioLL = (LinearLayout) findViewById(R.id.publishVoiceLL);
		mAudioIV = (ImageView) findViewById(R.id.publishVoiceSnapIV);
		
		// The adapter decodes its own placeholder here; after the first triggerModelChange it uses
		// mDefaultBitmap instead.
		mAdapter = new ImageAdapter();
		mPhotoGV.setAdapter(mAdapter);
	}
	
	public void setOnChooseItemListener(final OnChooseItemListener listener){
		mPhotoGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the last cell fires, and only while it is still the placeholder. Example:
				// with 3 photos the count is 4, so only position 3 calls onItemClicked.
				if(position == mAdapter.getCount()-1 && !mAdapter.isFinished())
					listener.onItemClicked();
			}
		});
		
		mVideoIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				listener.onVideoClicked();
			}
		});
		
		mAudioIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				listener.onAudioClicked();
			}
		});
	}
	
	/**
	 * Shows post mode, where the audio row is hidden, or the other mode. Every call discards the
	 * chosen photos, positions and media thumbnails.
	 */
	public void triggerModelChange(boolean postModel){
		mIsInPostModel  = postModel;
		mAudioLL.setVisibility(mIsInPostModel ? View.GONE : View.VISIBLE);
		mAdapter.reset(mDefaultBitmap);
		mAdapter.notifyDataSetChanged();
		
		mPositions = "";
		mVideoIV.setImageBitmap(null);
		mVideoIV.setImageBitmap(mDefaultBitmap);
		
		mAudioIV.setImageBitmap(null);
		
		// In post mode the audio thumbnail is left empty.
		if(!mIsInPostModel){//set audio
			mAudioIV.setImageBitmap(mDefaultBitmap);
		}
	}
	
	public void addPhotoForAdapter(Bitmap b){
		mAdapter.addImage(b);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A null argument clears every position; otherwise the string is appended, so "a" followed by
	 * "b" gives "a;b".
	 */
	public void setInformations(String positions){
		if(positions == null)
			mPositions = "";
		else{
			if(mPositions.isEmpty())
				mPositions = positions;
			else
				mPositions = mPositions + ";" +positions;
		}
		
	}
	
	public String getPositions(){
		return mPositions;
	}
	
	public interface OnChooseItemListener{
		public void onItemClicked();
		public void onVideoClicked();
		public void onAudioClicked();
	}
	
	private class ImageAdapter extends BaseAdapter{

		/**
		 * Chosen photos in insertion order, with the placeholder last until mIsFinished.
		 */
		private LinkedList<Bitmap> mBitmaps = new LinkedList<Bitmap>();
		
		/**
		 * Set when the ninth photo arrives and the placeholder is removed; only reset clears it.
		 */
		private boolean mIsFinished = false;
		
		public ImageAdapter() {
			mBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.publish_add_attachment));
		}
		
		public void reset(Bitmap defaultBitmap){
			recycle();
			mIsFinished = false;
			mBitmaps.add(defaultBitmap);
		}
		
		public void addImage(Bitmap b){
			// Inserting before the last entry keeps the placeholder at the end: [p1, add] plus p2
			// gives [p1, p2, add]. The ninth photo makes the size 10, so the placeholder is
			// removed and nine photos remain.
			mBitmaps.add(mBitmaps.size()-1,b);
			if(mBitmaps.size() == 10){
				mIsFinished = true;
				mBitmaps.removeLast();
			}
		}
		
		public boolean isFinished(){
			return mIsFinished;
		}
		
		/**
		 * The last entry, while it is the placeholder, is left unrecycled here. The view's own recycle()
		 * releases mDefaultBitmap.
		 */
		public void recycle(){
			Bitmap bmp;
			for(int i=0;i!=mBitmaps.size();++i){
				bmp = mBitmaps.get(i);
				if(bmp != null && !bmp.isRecycled()){
					// The last entry is recycled only when finished, because until then it is the
					// placeholder.
					if(mIsFinished || i != mBitmaps.size()-1)
						bmp.recycle();
				}
			}
			// After this getCount is zero until reset adds a placeholder.
			mBitmaps.clear();
		}
		
		@Override
		public int getCount() {
			return mBitmaps.size();
		}

		@Override
		public Object getItem(int position) {
			return mBitmaps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View conView, ViewGroup parent) {
			if(conView == null)
				conView = mInflater.inflate(R.layout.attachment_image, parent, false);
			// The cast needs attachment_image's root to be an ImageView.
			ImageView iv = (ImageView) conView;
			iv.setImageBitmap(mBitmaps.get(pos));
			return conView;
		}
		
	}
	
	public void recycle(){
		if(mAdapter != null)
			mAdapter.recycle();
		// Thumbnails are detached before their bitmaps are recycled.
		mVideoIV.setImageBitmap(null);
		mAudioIV.setImageBitmap(null);
		
		if(mVideoBitmap != null && !mVideoBitmap.isRecycled())
			mVideoBitmap.recycle();
		
		if(mDefaultBitmap != null && !mDefaultBitmap.isRecycled())
			mDefaultBitmap.recycle();
	}
	
	public void setVideoFrame(Bitmap b){
		mVideoBitmap = b;
		mVideoIV.setImageBitmap(mVideoBitmap);
	}
	
	public void setAudio(){
		mAudioIV.setImageResource(R.drawable.audio_bg);
	}
	
	public int getImageCount(){
		// The placeholder is not counted while it is present. Example: 3 photos give a count of 4
		// and a result of 3; nine photos give 9.
		return mAdapter.isFinished() ? mAdapter.getCount() : mAdapter.getCount() - 1;
	}
}
