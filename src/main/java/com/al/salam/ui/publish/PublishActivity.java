/*
 * Lets the user write either a post (with a title) or a moment, attach images, a video or a short
 * voice recording, mention friends, optionally add the current address, and publish. Each
 * attachment becomes an UploadFileInfo appended to mUploadFiles. The publish button validates the
 * text, shows a blocking spinner and hands a task to a one-thread pool. That task uploads the
 * queue head-first, collects the returned ids, then calls publishPost. The reply arrives through
 * uiHandler, which closes the screen on success. Switching tabs clears the whole draft, and
 * currIndex records which tab is active.
 */
package com.al.salam.ui.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.map.MyLocationHelper;
import com.al.salam.model.PublishModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.BitmapUtils;
import com.al.salam.utils.FileUtils;
import com.al.salam.widget.PublishAttachmentView;
import com.baidu.location.BDLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PublishActivity extends TitlebarActivity implements View.OnClickListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult handles REQUEST_CODE_REMIND on
	 * its own, handles IMAGE as photos, and treats any other code as a video.
	 */
	public static final int REQUEST_CODE_IMAGE = 1;
	public static final int REQUEST_CODE_VIDEO = 2;
	public static final int REQUEST_CODE_REMIND = 1024;
	private PublishAttachmentView mPublishAttachView;
	/**
	 * Attachments waiting to upload, in the order they were added; the worker consumes them from
	 * the head, and a tab switch empties the queue.
	 */
	private LinkedList<PublishModel.UploadFileInfo> mUploadFiles;
	private ExecutorService mThreadPool = null;
	private ProgressDialog mDialog;
	private EditText mTitleET, mNoteET;
	private LinearLayout mTitleLL;
	private TextView mPostTV, mMomentTV, mRemindTV, mLocationTV;
	private RelativeLayout mRemindRL;
	// 动画图片
	private ImageView mCursorIV, mAnimIV;
	/**
	 * offset is a quarter of the screen width and bmpW the slider bitmap width; currIndex is the
	 * active tab, 0 for post and 1 for moment, and is also sent as post_to_friend.
	 */
	private int offset, bmpW, currIndex = 0;
	// 录音相关
	private FileUtils mFileUtils;
	private AlertDialog mAlertDialog;
	private MediaRecorder mRecorder = null;
	private boolean mIsRecording = false;
	private Timer mTimer;
	/**
	 * Seconds left on the recording countdown, restored to 15 by stopRecording.
	 */
	private int mTimeCount = 15;
	private TextView mAnimTV;
	// 定位有关的变量
	private CheckBox mLocationCB;
	// 存储提醒的用户
	private String mAtids;
	// 音频保存路径
	private String mAudioPath;
	// 已上传附件的id
	private String mFileIds = "";

	/**
	 * Created during construction on the main thread, so the timer thread's messages are handled
	 * there; the icon blinks, hidden on even counts and shown on odd ones.
	 */
	private Handler recordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mAnimTV.setText("00:" + mTimeCount);
			mAnimIV.setVisibility(mTimeCount%2==0?View.INVISIBLE:View.VISIBLE);
		}
	};
	/**
	 * arg1 carries the publishPost outcome; any value other than SUCCESS leaves the activity open
	 * with the draft intact so publishing can be retried.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == MobileWebApi.SUCCESS) {
				mDialog.dismiss();
				PublishActivity.this.finish();
			} else {
				mDialog.dismiss();
				Toast.makeText(PublishActivity.this, "上传文件失败，请重试",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected String rightTextString() {
		return null;
	}

	@Override
	protected int rightImageResId() {
		return 0;
	}

	@Override
	protected String centerTitleString() {
		return getResources().getString(R.string.publish_title);
	}

	@Override
	protected boolean isRightTextShow() {
		return false;
	}

	@Override
	protected boolean isRightImageShow() {
		return false;
	}

	@Override
	protected View.OnClickListener rightAreaClickListener() {
		return null;
	}

	/**
	 * Besides inflating and wiring the views, this sets up the fixed audio path, the progress
	 * dialog, the upload queue and the worker pool that uploadFiles relies on.
	 */
	@Override
	protected View containerView() {
		mFileUtils = new FileUtils(PublishActivity.this);
		mAudioPath = mFileUtils.getFilePath("test.mp3");
		initDialog();
		mUploadFiles = new LinkedList<PublishModel.UploadFileInfo>();
		// A single worker means upload tasks run one after another, never side by side over the
		// same queue and id string.
		mThreadPool = Executors.newFixedThreadPool(1);
		LayoutInflater inflater = LayoutInflater.from(this);
		View publishView = inflater.inflate(R.layout.activity_publish, null);
		// layout
		mTitleLL = (LinearLayout) publishView
				.findViewById(R.id.publishTitleLL);
		// editText
		mTitleET = (EditText) publishView.findViewById(R.id.publishTitleET);
		mNoteET = (EditText) publishView.findViewById(R.id.publishNoteET);
		mPublishAttachView = (PublishAttachmentView) publishView
				.findViewById(R.id.publishAttachView);
		mPublishAttachView
				.setOnChooseItemListener(new PublishAttachmentView.OnChooseItemListener() {

					@Override
					public void onItemClicked() {
						Intent intent = new Intent(PublishActivity.this,
								ImageGridActivity.class);
						intent.putExtra("ImagePositions",
								mPublishAttachView.getPositions());
						intent.putExtra("ImageCount",
								mPublishAttachView.getImageCount());
						startActivityForResult(intent, REQUEST_CODE_IMAGE);
					}

					@Override
					public void onVideoClicked() {
						Intent intent = new Intent(PublishActivity.this,
								VideoGridActivity.class);
						startActivityForResult(intent, REQUEST_CODE_VIDEO);

					}

					@Override
					public void onAudioClicked() {
						createAudioDialog();
					}
				});

		mPostTV = (TextView) publishView.findViewById(R.id.publishPostTV);
		mMomentTV = (TextView) publishView.findViewById(R.id.publishMomentTV);
		mRemindRL = (RelativeLayout) publishView
				.findViewById(R.id.publishRemindRL);
		mRemindTV = (TextView) publishView.findViewById(R.id.publishRemindTV);
		mCursorIV = (ImageView) publishView
				.findViewById(R.id.publishHomeCursor);
		mLocationTV = (TextView) publishView
				.findViewById(R.id.publicLocationTV);
		mLocationCB = (CheckBox) publishView
				.findViewById(R.id.publicLocationCB);
		// The post tab starts selected, so the cursor is placed under the first tab and the post
		// label is drawn black.
		resetCursorPosition();
		mPostTV.setTextColor(this.getResources().getColor(R.color.black));

		TextView publishTV = (TextView) publishView
				.findViewById(R.id.publishTV);
		publishTV.setOnClickListener(this);
		mMomentTV.setOnClickListener(this);
		mPostTV.setOnClickListener(this);
		mRemindRL.setOnClickListener(this);

		// The address label is updated through runOnUiThread, so the view is touched on the main
		// thread whichever thread calls the listener; failures leave the label as it is.
		MyLocationHelper.getInstance(this).setListener(
				new MyLocationHelper.OnLocationListener() {

					@Override
					public void onLocationNotified(final BDLocation location) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mLocationTV.setText(location.getAddrStr());
							}
						});
					}

					@Override
					public void onLocationFailed() {
					}
				});
		MyLocationHelper.getInstance(this).startService();
		return publishView;
	}

	/**
	 * Either tab click discards the whole draft: queued attachments, uploaded ids, mentions and
	 * both texts. It then tells the attachment view which mode is active, true for post.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.publishPostTV:
			mTitleLL.setVisibility(View.VISIBLE);
			mUploadFiles.clear();
			mFileIds = "";
			mAtids = "";
			mNoteET.setText("");
			mTitleET.setText("");
			mRemindTV.setText("");
			mPostTV.setTextColor(this.getResources().getColor(R.color.black));
			mMomentTV.setTextColor(this.getResources().getColor(
					R.color.gray_normal));
			setCursorPosition(0);
			mPublishAttachView.triggerModelChange(true);
			break;
		case R.id.publishMomentTV:
			// Hiding the title row goes with currIndex becoming 1, which makes uploadFiles skip
			// the title check.
			mTitleLL.setVisibility(View.GONE);
			mAtids = "";
			mUploadFiles.clear();
			mFileIds = "";
			mTitleET.setText("");
			mNoteET.setText("");
			mRemindTV.setText("");
			mMomentTV.setTextColor(this.getResources().getColor(R.color.black));
			mPostTV.setTextColor(this.getResources().getColor(
					R.color.gray_normal));
			setCursorPosition(1);
			mPublishAttachView.triggerModelChange(false);
			break;
		case R.id.publishRemindRL:
			startActivityForResult(
					new Intent(PublishActivity.this, RemindWhoActivity.class),
					REQUEST_CODE_REMIND);
			break;
		case R.id.publishTV:
			uploadFiles();
			break;
		}
	}

	/**
	 * The dialog cannot be cancelled by the user; in this class it is dismissed by stopRecording
	 * or by a failed prepare. Its record icon toggles recording on and off.
	 */
	private void createAudioDialog() {
		mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setCancelable(false);
		mAlertDialog.show();
		Window window = mAlertDialog.getWindow();
		window.setContentView(R.layout.dialog_record);
		mAnimIV = (ImageView) window.findViewById(R.id.recordDialogIV);
		ImageView recordIV = (ImageView) window.findViewById(R.id.recordIV);
		mAnimTV = (TextView) window.findViewById(R.id.recordDialogTV);
		recordIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mIsRecording) {
					stopRecording();
				} else {
					startRecording();
				}
			}
		});
	}

	private void startRecording() {
		// The first tick comes after one second, then one every second. Each tick shows the count,
		// then stops at 0 or else decrements. Starting from 15, recording ends on the 16th tick,
		// about 16 s in. stopRecording can therefore run on the Timer thread.
		mTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				recordHandler.sendMessage(Message.obtain());
				if (mTimeCount == 0) {
					stopRecording();
					return;
				}
				mTimeCount--;
			}
		};
		mTimer.schedule(task, 1000, 1000);
		mIsRecording = true;
		mAnimTV.setVisibility(View.VISIBLE);
		// MediaRecorder needs the source set before the output format, the encoder after it, and
		// prepare before start; the timer is already running, so a failed prepare cancels it too.
		mRecorder = new MediaRecorder();
		// 设置录音来源，MIC是手机麦克风 ，VOICE_CALL是通话的录制及播放的语音
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 设置录制音频的输出格式
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mAudioPath);
		// 设置音频的编码格式
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			mTimer.cancel();
			mRecorder.release();
			mRecorder = null;
			mIsRecording = false;
			mAlertDialog.dismiss();
			return;
		}
		mRecorder.start();
	}

	/**
	 * Stops and releases the recorder, resets the countdown and closes the dialog. If the file
	 * exists, it queues the file as a type 2 attachment; the view update is posted to the main
	 * thread.
	 */
	private void stopRecording() {
		mTimer.cancel();
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
		mTimer = null;
		mIsRecording = false;
		mTimeCount = 15;
		mAlertDialog.dismiss();
		// The check uses the same fixed name that built mAudioPath, so each new recording
		// overwrites the previous file.
		if (mFileUtils.isFileExists("test.mp3")) {
			PublishModel.UploadFileInfo info = new PublishModel.UploadFileInfo();
			info.type = 2;
			info.url = mAudioPath;
			mUploadFiles.add(info);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPublishAttachView.setAudio();
				}
			});
		}
	}

	/**
	 * The spinner covers the whole upload and publish; it cannot be cancelled, so only uiHandler
	 * or the failure branch in uploadFiles closes it.
	 */
	private void initDialog() {
		mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(getString(R.string.loading));
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(false);
	}

	/**
	 * The note must be non-empty, and the title too on the post tab (the moment tab hides it). All
	 * inputs are read here on the main thread before the worker starts.
	 */
	private void uploadFiles() {
		final String note = mNoteET.getText().toString();
		final String title = mTitleET.getText().toString();
		// Whatever the label shows is captured; it is sent only if the location box is ticked when
		// the worker builds the request.
		final String address = mLocationTV.getText().toString();
		if (TextUtils.isEmpty(note)) {
			Toast.makeText(this, getString(R.string.publish_note_cannot_empty),
					Toast.LENGTH_SHORT).show();
			return;
		} else if (currIndex == 0 && TextUtils.isEmpty(title)) {
			Toast.makeText(this,
					getString(R.string.publish_title_cannot_empty),
					Toast.LENGTH_SHORT).show();
			return;
		}
		mDialog.show();
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// Uploads the head of the queue and removes it only on success. After a failure,
				// the failed file and everything behind it stay queued, and the ids uploaded so
				// far are kept for the retry. Ids are joined with commas, so three files give
				// "id1,id2,id3".
				while (!mUploadFiles.isEmpty()) {
					PublishModel.UploadResult result = PublishModel.uploadFile(
							PublishActivity.this, mUploadFiles.getFirst());
					if (result.success) {
						if (!mFileIds.isEmpty())
							mFileIds += ",";
						mFileIds += (result.fileId);
						mUploadFiles.removeFirst();
					} else {
						break;
					}
				}
				// Reached with an empty queue when every file uploaded or none was attached, in
				// which case fileids is sent as an empty string; otherwise an upload failed.
				if (mUploadFiles.isEmpty()) {
					HashMap<String,String> postMap = new HashMap<String,String>();
					if(mLocationCB.isChecked()){
						postMap.put("address", address);
					}
					postMap.put("content", note);
					postMap.put("title", title);
					if(mAtids!=null&&!mAtids.isEmpty()) {
						postMap.put("atids", mAtids);
					}
					// 0 for post, 1 for moment.
					postMap.put("post_to_friend", String.valueOf(currIndex));
					postMap.put("fileids", mFileIds);
					// The result comes back through uiHandler, which dismisses the spinner in both
					// cases.
					PublishModel.publishPost(PublishActivity.this, uiHandler, postMap);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDialog.dismiss();
							Toast.makeText(PublishActivity.this,
									"上传文件失败，请重试", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * Stretches the slider horizontally to a quarter of the screen and shifts it right by half
	 * that quarter. Worked example: a 1080 px screen and a 135 px bitmap give offset 270, scale
	 * 2.0 and a 135 px start shift.
	 */
	private void resetCursorPosition() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		offset = screenW / 4;
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.discover_home_slider).getWidth();
		float scale = screenW / (4.0f * bmpW);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, 1);
		// 设置动画初始位置
		matrix.postTranslate(offset / 2, 0);
		mCursorIV.setImageMatrix(matrix);
	}

	/**
	 * The animation is built from the old currIndex before it is replaced. Each tab step is two
	 * offsets, so with offset 270 a move from tab 0 to tab 1 slides from 0 to 540 px. fillAfter
	 * keeps the cursor there once the 300 ms end.
	 */
	private void setCursorPosition(int index) {
		Animation animation = new TranslateAnimation(currIndex * offset * 2,
				offset * 2 * index, 0, 0);
		currIndex = index;
		animation.setFillAfter(true);
		animation.setDuration(300);
		mCursorIV.startAnimation(animation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_REMIND) {
				mAtids = data.getStringExtra("RemindIds");
				if(mAtids!=null&&!mAtids.isEmpty()){
					mRemindTV.setText(mAtids);
				}
			} else {
				String position = data.getStringExtra("position");
				String path = data.getStringExtra("path");
				if (requestCode == REQUEST_CODE_IMAGE) {
					// A non-empty position marks a multiple selection. Each ';'-separated path
					// becomes a type 0 queue entry plus a thumbnail, and the positions string is
					// passed to the attachment view.
					if (position != null && !position.isEmpty()) {
						String[] paths = path.split(";");
						for (String p : paths) {
							PublishModel.UploadFileInfo info = new PublishModel.UploadFileInfo();
							info.url = p;
							info.type = 0;
							mPublishAttachView.addPhotoForAdapter(getImage(p));
							mUploadFiles.add(info);
						}
						mPublishAttachView.setInformations(data
								.getStringExtra("position"));
					} else {
						PublishModel.UploadFileInfo info = new PublishModel.UploadFileInfo();
						info.url = path;
						info.type = 0;
						mUploadFiles.add(info);
						mPublishAttachView.addPhotoForAdapter(getImage(path));
					}
				} else {
					// Any other request is a video: queued as type 1, with a frame from the file
					// shown as its preview.
					PublishModel.UploadFileInfo info = new PublishModel.UploadFileInfo();
					info.url = path;
					info.type = 1;
					mPublishAttachView.setVideoFrame(BitmapUtils
							.getVideoFrame(path));
					mUploadFiles.add(info);
				}
			}
		}
	}

	/**
	 * Reads only the bounds first, then decodes with a sample size chosen by width: above 800 px
	 * one sixteenth, above 400 px one eighth, otherwise full size. Worked example: 1200 px wide
	 * decodes to 75 px. Returns null if decoding fails.
	 */
	private Bitmap getImage(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);
		int w = newOpts.outWidth;
		int sampleSize = 1;
		if (w > 800) {
			sampleSize = 16;
		} else if (w > 400) {
			sampleSize = 8;
		}
		newOpts.inJustDecodeBounds = false;
		newOpts.inSampleSize = sampleSize;// 设置采样率
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		if (bitmap == null)
			return null;
		return compressImage(bitmap);
	}

	/**
	 * Keeps re-encoding as JPEG until the byte count divided by 1024 is at most 10, that is under
	 * 11264 bytes. The first pass uses quality 70, and each retry starts at 100 and drops by 10.
	 * The result is decoded again and the input is recycled, so the caller must not use it
	 * afterwards.
	 */
	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		int options = 100;
		while (baos.toByteArray().length / 1024 > 10) {
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
		image.recycle();
		return bitmap;
	}

	/**
	 * Frees the attachment view's images, stops the pool taking new tasks without interrupting a
	 * running upload, and stops the location service started in containerView.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPublishAttachView.recycle();
		mThreadPool.shutdown();
		MyLocationHelper.getInstance(this).stopService();
	}
}
