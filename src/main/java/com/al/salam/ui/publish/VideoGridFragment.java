/*
 * Queries MediaStore for every video, newest first, into mVideos and shows them in a three-column
 * grid after a fixed record cell at index 0. Grid index and list index differ by one: cell n shows
 * mVideos[n - 1]. Taps go to the host's OnStartRecordListener: index 0 calls onStartRecord, any
 * other index passes the matching VideoEntity to onGetVideoSuccess.
 */
package com.al.salam.ui.publish;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.utils.BitmapUtils;

import java.util.ArrayList;

/**
 * The device's videos to pick from, after a first cell that starts recording.
 */
public class VideoGridFragment extends Fragment {
	private static final String TAG = "VideoGridFragment";

	/**
	 * Implemented by the host to learn whether the user chose to record or picked an existing
	 * video.
	 */
	public interface OnStartRecordListener {
		void onStartRecord();

		void onGetVideoSuccess(VideoEntity video);
	}

	/**
	 * Set by the host through setOnStartRecordListener; taps call it directly.
	 */
	private OnStartRecordListener mListener;
	private ArrayList<VideoEntity> mVideos = new ArrayList<VideoEntity>();
	private LayoutInflater mInflater;

	public void setOnStartRecordListener(OnStartRecordListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		// Cleared so that recreating the view does not list each video twice.
		mVideos.clear();
		// The projection order fixes the column indexes 0 to 4 read below.
		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
						MediaStore.Video.Media.SIZE, MediaStore.Video.Media.TITLE},
				null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				VideoEntity video = new VideoEntity();
				video.ID = cursor.getInt(0);
				video.filePath = cursor.getString(1);
				// DURATION is in milliseconds.
				video.duration = cursor.getInt(2);
				video.size = cursor.getInt(3);
				video.title = cursor.getString(4);
				mVideos.add(video);
			}
			cursor.close();
		}
		Log.d(TAG, "videos: " + mVideos.size());

		GridView gridView = new GridView(getActivity());
		gridView.setNumColumns(3);
		gridView.setBackgroundResource(R.color.white);
		gridView.setAdapter(new VideoAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					mListener.onStartRecord();
				} else {
					mListener.onGetVideoSuccess(mVideos.get(position - 1));
				}
			}
		});
		return gridView;
	}

	private class VideoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra cell for the record button in front of the videos.
			return mVideos.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The record cell has no VideoEntity.
			return position == 0 ? null : mVideos.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_grid_item, parent, false);
			}
			ImageView frameIV = (ImageView) convertView.findViewById(R.id.videoGridIV);
			TextView textTV = (TextView) convertView.findViewById(R.id.videoGridTV);
			if (position == 0) {
				frameIV.setImageResource(android.R.drawable.ic_menu_camera);
				textTV.setText(R.string.video_grid_record);
			} else {
				VideoEntity video = mVideos.get(position - 1);
				// A frame is read from the file each time a cell is drawn; a video without a
				// readable frame shows the default image.
				Bitmap frame = BitmapUtils.getVideoFrame(video.filePath);
				if (frame == null) {
					frameIV.setImageResource(R.drawable.default_image);
				} else {
					frameIV.setImageBitmap(frame);
				}
				// 125000 ms gives 125000 / 60000 = 2 minutes and 125000 / 1000 % 60 = 5 seconds,
				// so "02:05"; minutes do not wrap into hours, so 3900000 ms shows "65:00".
				textTV.setText(String.format("%02d:%02d", video.duration / 60000, video.duration / 1000 % 60));
			}
			return convertView;
		}
	}
}
