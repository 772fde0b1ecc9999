/*
 * Lets the user pick a video from a VideoGridFragment or record a new one with the system camera
 * app, and hands the chosen file path back to the caller as the "path" extra with RESULT_OK.
 * onCreate reuses the fragment registered under TAG or builds one, wires its listener, and adds it
 * only when the manager does not already hold it. Recording stores its target URI in mVideoUri,
 * which onSaveInstanceState keeps across recreation so that onActivityResult can still read it.
 */
package com.al.salam.ui.publish;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Description : 视频列表页面
 * 
 */
public class VideoGridActivity extends FragmentActivity {

	private static final String TAG = "VideoGridActivity";
	private static final int REQUEST_CODE_VIDEO = 0;
	private static final int MEDIA_TYPE_VIDEO = 1;
	private Uri mVideoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the capture target saved in onSaveInstanceState, so a recreated activity
			// still knows where the recording was written.
			mVideoUri = savedInstanceState.getParcelable("videoUri");
		}
		VideoGridFragment f = (VideoGridFragment) getSupportFragmentManager().findFragmentByTag(TAG);
		if (f == null) {
			f = new VideoGridFragment();
		}
		// The listener is set on every create, including when the fragment was found after
		// recreation, so its callbacks reach this activity instance.
		f.setOnStartRecordListener(new VideoGridFragment.OnStartRecordListener() {
			
			@Override
			public void onStartRecord() {
				startRecord();
			}

			@Override
			public void onGetVideoSuccess(VideoEntity video) {
				// The launching Intent is reused as the result, so any extras the caller sent come
				// back alongside "path".
				Intent data = getIntent();
				data.putExtra("path", video.filePath);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		// Checked again because f may have been newly built; adding under an existing tag would
		// put a second fragment in the container.
		if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			FragmentTransaction ftr = getSupportFragmentManager().beginTransaction();
			ftr.add(android.R.id.content, f, TAG);
			ftr.commit();
		}
	}

	private void startRecord() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		mVideoUri = getOutputMediaFile(MEDIA_TYPE_VIDEO);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri);
		// EXTRA_DURATION_LIMIT is in seconds, so recordings stop at 15 seconds.
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
		startActivityForResult(intent, REQUEST_CODE_VIDEO);
	}

	/**
	 * Returns a file URI such as Movies/Salam/VID_yyyyMMdd_HHmmss.mp4, or null when external storage
	 * is not mounted, the directory cannot be created or type is not MEDIA_TYPE_VIDEO. Two calls in
	 * the same second give the same name.
	 */
	public Uri getOutputMediaFile(int type) {
		Uri uri = null;
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Salam");
			if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
				Log.d(TAG, "failed to create directory");
			}else {
				// For example, a call at 14:05:09 produces a name ending in _140509.mp4.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				if (type == MEDIA_TYPE_VIDEO) {
					File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
					uri = Uri.fromFile(mediaFile);
				}
			}
		}
		return uri;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("videoUri", mVideoUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The path is read from mVideoUri rather than from the returned data, because startRecord
		// fixed the output location before launching the camera.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_VIDEO && mVideoUri != null) {
			data = getIntent();
			data.putExtra("path", mVideoUri.getPath());
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
