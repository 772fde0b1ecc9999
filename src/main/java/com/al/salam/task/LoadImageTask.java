/*
 * Decodes a chat image's thumbnail off the UI thread, then on the UI thread shows it in an
 * ImageView, caches it and attaches a tap handler and a long-press handler. doInBackground copies
 * its seven arguments into fields, and onPostExecute and every listener read those fields later,
 * so execute must receive them in the documented order. A tap opens ShowBigImageActivity and may
 * send a read receipt. A long press offers to save the full-size image to the gallery, either by
 * asking the media scanner to index the existing local file or by downloading it first behind a
 * spinner. When no bitmap can be produced for a failed message, the message is fetched again if
 * the network is up.
 */
package com.al.salam.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.ui.ShowBigImageActivity;
import com.al.salam.utils.CommonUtils;
import com.al.salam.utils.FileUtils;
import com.al.salam.utils.ImageCache;
import com.al.salam.utils.WindowUtils;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.ImageMessageBody;
import com.easemob.util.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * To save and load the image.
 */
public class LoadImageTask extends
        AsyncTask<Object, Void, Bitmap> {
    /**
     * These fields are assigned only in doInBackground and are then shared by onPostExecute, the
     * listeners it installs and the download callbacks.
     */
    private ImageView iv = null;
    Activity activity;
    String localFullSizePath = null;
    String thumbnailPath = null;
    String remotePath = null;
    ChatType chatType;
    EMMessage message = null;
    /**
     * Stays null until the first download starts, which is why both download callbacks check it
     * before dismissing.
     */
    private ProgressDialog mDialog;

    /**
     * 1. thumbnailUrl;2. localFullSizePath; 3.remote url; 4. chattype; 5. imageview
     * 6.activity; 7. message
     */
    @Override
    protected Bitmap doInBackground(
            Object... args) {

        // Each argument is cast by position, so a call with fewer than seven arguments, or one of
        // the wrong type, fails here on the background thread.
        thumbnailPath = (String) args[0];
        localFullSizePath = (String) args[1];
        remotePath = (String) args[2];
        chatType = (ChatType) args[3];
        iv = (ImageView) args[4];
        activity = (Activity) args[5];
        message = (EMMessage) args[6];

        // The thumbnail is preferred. If it is missing, only a sent message falls back to scaling
        // its local full-size original, also to 160 by 160. A received message with no thumbnail
        // yields null, and onPostExecute then takes its retry branch.
        File file = new File(thumbnailPath);
        if (file.exists()) {
            return ImageUtils.decodeScaleImage(
                    thumbnailPath, 160, 160);
        } else {
            // The message is dereferenced here, so it must not be null whenever the thumbnail file
            // is absent.
            if (message.direct == EMMessage.Direct.SEND) {
                return ImageUtils.decodeScaleImage(
                        localFullSizePath, 160, 160);
            } else {
                return null;
            }
        }
    }

    /**
     * Show dialog of saving image.
     * 
     * @param listener
     *            Listener of dialog
     */
    private void showSaveDialog(OnClickListener listener) {
        // The dialog's whole content is this one centred text view, and tapping the text is the
        // only way to confirm.
        TextView tv = new TextView(activity);
        tv.setGravity(Gravity.CENTER);
        // The padding is 20dp converted to pixels. The text size is in pixels, so the value from
        // sp2px is applied as raw pixels.
        int padding = WindowUtils.dip2px(
                activity, 20);
        tv.setPadding(padding, padding, padding,
                padding);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, WindowUtils.sp2px(
                activity, 14));
        tv.setText(R.string.save_photo_to_gallery);

        AlertDialog ad = new AlertDialog.Builder(activity)
                .setView(tv).show();
        tv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is passed a null View, so listeners given to this method must not
                // use their argument. The save listener below never does.
                listener.onClick(null);
                ad.dismiss();
            }
        });
        // Touching outside the dialog closes it without running the listener.
        ad.setCanceledOnTouchOutside(true);

    }

    /**
     * Get file path.
     * 
     * @param imageUri
     *            URI of image
     * @return local path of the image file
     */
    public String getLocalFilePath(String imageUri) {
        // The path is built from the text after the last slash plus ".jpg" and then resolved
        // through FileUtils. For example, "a/b/abc" becomes "abc.jpg", and a string with no slash,
        // such as "abc", also becomes "abc.jpg". An empty string or one ending in a slash resolves
        // ".jpg", and a null argument throws.
        String path = null;
        FileUtils fu = new FileUtils(activity);
        if (imageUri.contains("/")) {
            path = fu.getFilePath(imageUri
                    .substring(
                            imageUri.lastIndexOf("/") + 1)
                    + ".jpg");
        } else {
            path = fu.getFilePath(imageUri + ".jpg");
        }
        return path;
    }

    /**
     * Show saving progress dialog.
     */
    private void showSaveDialog() {
        // The spinner cannot be cancelled by the user. It is closed only from the download's
        // onSuccess or onError.
        mDialog = new ProgressDialog(activity);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Shows the in-progress text while the download runs. setCancelable(false) below also
        // blocks the back key.
        mDialog.setMessage("保存中....");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Runs on the UI thread with the result of doInBackground. The handlers are installed only
     * when a bitmap was produced.
     */
    @Override
    protected void onPostExecute(Bitmap image) {
        if (image != null) {
            iv.setImageBitmap(image);
            // The cache key is the thumbnail path even when the bitmap was decoded from the local
            // full-size file.
            ImageCache.getInstance().put(
                    thumbnailPath, image);
            iv.setClickable(true);
            iv.setTag(thumbnailPath);
            // Returning true consumes the long press, so the tap listener does not also fire.
            iv.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    showSaveDialog(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Only localFullSizePath is checked here, but the download writes to
                            // the path that getLocalFilePath derives from remotePath. The two can
                            // differ, and the scan broadcast covers the downloaded path.
                            File file = new File(
                                    localFullSizePath);
                            if (!file.exists()) {
                                ImageMessageBody imageBody = (ImageMessageBody) message
                                        .getBody();
                                Map<String, String> maps = new HashMap<String, String>();
                                // The share-secret header is added only when the body carries a
                                // non-empty secret. Otherwise the map is sent empty.
                                if (!TextUtils
                                        .isEmpty(imageBody
                                                .getSecret())) {

                                    maps.put(
                                            "share-secret",
                                            imageBody
                                                    .getSecret());
                                }
                                startDownloadImage(
                                        remotePath,
                                        getLocalFilePath(remotePath),
                                        maps);
                                // The spinner is created after the download call returns. A
                                // callback that fires before that point sees mDialog as null, or
                                // as an earlier dialog.
                                showSaveDialog();
                            } else {
                                // The file is already on disk, so the save only needs a media-scan
                                // broadcast so that the gallery indexes it, followed by a success
                                // toast.
                                Intent intent = new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(new File(
                                        localFullSizePath)));
                                activity.sendBroadcast(intent);
                                Toast.makeText(
                                        activity,
                                        "保存成功!",
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }

                        }
                    });
                    return true;
                }

            });
            iv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (thumbnailPath != null) {
                        Intent intent = new Intent(
                                activity,
                                ShowBigImageActivity.class);
                        File file = new File(
                                localFullSizePath);
                        if (file.exists()) {
                            Uri uri = Uri
                                    .fromFile(file);
                            intent.putExtra("uri", uri);

                        } else {
                            // The local full size pic does
                            // not exist yet.
                            // ShowBigImageActivity needs to
                            // download it from the server
                            // before displaying it
                            intent.putExtra(
                                    "remotepath",
                                    remotePath);
                        }

                        if (message.getChatType() != ChatType.Chat) {
                        }
                        // A read receipt is sent only for a received, not yet acknowledged,
                        // one-to-one message. isAcked is set before the call, so a failed ack is
                        // only logged and later taps do not resend it.
                        if (message != null
                                && message.direct == EMMessage.Direct.RECEIVE
                                && !message.isAcked
                                && message.getChatType() != ChatType.GroupChat
                                && message.getChatType() != ChatType.ChatRoom) {
                            message.isAcked = true;
                            try {
                                // if the message is not a group
                                // message and it is a receipt message,
                                // then send receipt to sender
                                EMChatManager
                                        .getInstance()
                                        .ackMessageRead(
                                                message.getFrom(),
                                                message.getMsgId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The viewer opens whether or not the receipt was sent.
                        activity.startActivity(intent);
                    }
                }
            });
        } else {
            // No image was decoded. Only a message whose status is FAIL is fetched again, on a new
            // thread and only while the network is connected. The view is left without an image or
            // handlers.
            if (message.status == EMMessage.Status.FAIL) {
                if (CommonUtils.isNetWorkConnected(activity)) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EMChatManager.getInstance()
                                    .asyncFetchMessage(message);
                        }
                    }).start();

                }

            }

        }
    }

    /**
     * Start to download image.
     * 
     * @param remoteFilePath
     *            Image's remote path
     * @param filePath
     *            Local path to save the image to
     * @param maps
     *            Extra headers for the download
     */
    private void startDownloadImage(String remoteFilePath,
            final String filePath,
            Map<String, String> maps) {
        // On success the spinner is dismissed and a toast is posted to the UI thread, but only if
        // the spinner exists. The scan broadcast is always sent. Progress is ignored. On error the
        // spinner is dismissed and a failure toast is shown on the UI thread.
        EMCallBack callback = new EMCallBack() {

            @Override
            public void onSuccess() {
                // onSuccess dismisses the dialog directly, but posts the toast to the UI thread.
                if (mDialog != null) {
                    mDialog.dismiss();
                    activity.runOnUiThread(
                            new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(
                                            activity,
                                            "保存成功!",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                }
                // The scan targets filePath, the download destination, so the new file appears in
                // the gallery.
                Intent intent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(
                        filePath)));
                activity.sendBroadcast(intent);
            }

            @Override
            public void onProgress(int progress,
                    String status) {

            }

            @Override
            public void onError(int code,
                    String message) {
                // The whole error path runs on the UI thread, and the code and message parameters
                // are ignored.
                activity.runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                                Toast.makeText(
                                        activity,
                                        "保存失败!",
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
            }
        };
        // Starts the download from the remote path to filePath with the given headers. The result
        // is reported only through the callback.
        EMChatManager
                .getInstance()
                .downloadFile(remoteFilePath,
                        filePath, maps, callback);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
