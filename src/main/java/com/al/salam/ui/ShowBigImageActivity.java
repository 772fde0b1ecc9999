/*
 * Shows one image at full size in a title-bar screen that has no title and no right-side control.
 * containerView picks the source from the intent. A local Uri is decoded at once; otherwise a
 * remote path is downloaded through the chat manager into a local file behind a progress dialog,
 * then decoded the same way. The decoded bitmap is kept in mBitmap so that onDestroy can detach
 * and recycle it.
 */
package com.al.salam.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.utils.BitmapUtils;
import com.al.salam.utils.FileUtils;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import java.util.HashMap;

/**
 * Shows a chat image full size: the local file of extra "uri", or the file of extra "remotepath"
 * once it has been downloaded.
 */
public class ShowBigImageActivity extends TitlebarActivity {
    private static final String TAG = "ShowBigImageActivity";

    private ImageView mImageView;
    private Bitmap mBitmap;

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
        return null;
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
     * The ImageView must exist before showImage or downloadImage run, because both write into it.
     * When the intent carries neither extra, the view stays empty. The Uri takes priority when
     * both extras are present.
     */
    @Override
    protected View containerView() {
        mImageView = new ImageView(this);
        Uri uri = getIntent().getParcelableExtra("uri");
        String remotePath = getIntent().getStringExtra("remotepath");
        if (uri != null) {
            showImage(uri.getPath());
        } else if (remotePath != null) {
            downloadImage(remotePath);
        }
        return mImageView;
    }

    private void showImage(String path) {
        mBitmap = BitmapUtils.getImage(path, 4, 2, 1, 100, 500);
        mImageView.setImageBitmap(mBitmap);
    }

    /**
     * Saved under the name LoadImageTask gives a downloaded full-size image.
     */
    private void downloadImage(String remotePath) {
        // The local file name is the last path segment plus ".jpg", so "a/b/photo123" becomes
        // "photo123.jpg" under the directory FileUtils chooses. A path without "/" gives
        // lastIndexOf -1, so the whole path is used as the name.
        final String localPath = new FileUtils(this).getFilePath(
                remotePath.substring(remotePath.lastIndexOf("/") + 1) + ".jpg");
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        // The download callbacks may arrive off the main thread. For that reason, both outcomes
        // switch to the UI thread before touching the dialog, the image view or the toast.
        // Progress reports are ignored.
        EMChatManager.getInstance().downloadFile(remotePath, localPath, new HashMap<String, String>(), new EMCallBack() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        showImage(localPath);
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "download failed: " + code + " " + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(ShowBigImageActivity.this, R.string.image_download_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the bitmap from the view before recycling it keeps the view from drawing a
        // recycled bitmap.
        mImageView.setImageBitmap(null);
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }
}
