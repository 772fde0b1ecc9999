/*
 * Lets a newly registered user pick an avatar by camera or gallery and enter a nick name, then
 * saves both. A picked photo is shrunk, shown and written as avatar.jpg, whose path mPhotoPath
 * keeps for submit. submit uploads the avatar on a worker thread, then on the UI thread calls
 * updateNickName; its Handler starts ProfileModel.searchUser, and profileHandler stores the result
 * and opens MainActivity. Every failed step ends in showFailed, which leaves the user on this
 * screen to retry.
 */
package com.al.salam.ui.loginRegister;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.ProfileModel;
import com.al.salam.model.RegisterModel;
import com.al.salam.ui.MainActivity;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.BitmapUtils;
import com.al.salam.utils.FileUtils;
import com.al.salam.utils.ImgPath;
import com.al.salam.utils.SalamReference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * After sign-up: the new user's nick name and avatar. Uid and avatar are then read back from the
 * server before the main screen opens.
 */
public class NickPhotoActvity extends TitlebarActivity {
    private static final String TAG = "NickPhotoActvity";
    /**
     * The two request codes tell onActivityResult whether a result came from the gallery or the
     * camera.
     */
    private static final int GALLERY_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;

    private ImageView mAvatarIV;
    private EditText mNickET;
    private ProgressDialog mDialog;
    /**
     * The camera's output file, set before the camera starts; the camera result is read from this
     * Uri, not from the returned Intent.
     */
    private Uri mPhotoUri;
    /**
     * Stays null until a photo is picked and saved; while null, submit skips the avatar upload.
     */
    private String mPhotoPath;

    /**
     * The title bar shows no right-side text, image or click action, only the centre title.
     */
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
        return getString(R.string.nick_photo_title);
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

    @Override
    protected View containerView() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_nick_photo, null);
        mAvatarIV = (ImageView) view.findViewById(R.id.nickPhotoAvatarIV);
        mNickET = (EditText) view.findViewById(R.id.nickPhotoNickET);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.loading));
        mDialog.setCancelable(false);

        mAvatarIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoto();
            }
        });
        view.findViewById(R.id.nickPhotoDoneTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    private void selectPhoto() {
        String[] infos = {getString(R.string.register_select_camera), getString(R.string.register_select_gallery)};
        new AlertDialog.Builder(this).setItems(infos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the first entry of infos, the camera; any other index opens the
                // gallery.
                if (which == 0) {
                    takePhoto();
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, GALLERY_REQUEST_CODE);
                }
            }
        }).show();
    }

    private void takePhoto() {
        // Photos go into a "Salam" folder under the public Movies directory; if it is missing and
        // cannot be made, no camera is started.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Salam");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.d(TAG, "failed to create directory");
            return;
        }
        // The timestamp gives each photo its own file name, down to the second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        mPhotoUri = Uri.fromFile(new File(dir, "PTO_" + timeStamp + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        // The camera starts only when some app can handle the capture intent; otherwise the tap
        // does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the shown avatar and mPhotoPath as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        String path = null;
        if (requestCode == GALLERY_REQUEST_CODE && data != null && data.getData() != null) {
            // The gallery returns a content Uri, which ImgPath.getPath turns into a file path.
            path = ImgPath.getPath(this, data.getData());
        } else if (requestCode == CAMERA_REQUEST_CODE && mPhotoUri != null) {
            path = mPhotoUri.getPath();
        }
        // No path, such as a camera result before mPhotoUri was set, leaves everything unchanged.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            // A photo 1000 px wide is decoded at sample size 16, one 500 px wide at 8, then
            // re-encoded from quality 100 in steps of 10 until it takes at most 60 KB.
            Bitmap bitmap = BitmapUtils.getImage(path, 16, 8, 4, 100, 60);
            mAvatarIV.setImageBitmap(bitmap);
            // Every pick writes the same avatar.jpg, so only the latest pick is uploaded.
            mPhotoPath = new FileUtils(this).saveBitmap("avatar.jpg", bitmap);
        } catch (Exception e) {
            // On failure mPhotoPath keeps any earlier saved path.
            e.printStackTrace();
        }
    }

    /**
     * Uploads the avatar (if one was picked), then the nick name, then reads uid and avatar back.
     */
    private void submit() {
        final String nick = mNickET.getText().toString().trim();
        if (TextUtils.isEmpty(nick)) {
            Toast.makeText(this, R.string.nick_cannot_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        mDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no photo picked the OR short-circuits and no upload call is made;
                // uploadAvatar returns its result directly, so it runs on this worker thread.
                final boolean uploaded = mPhotoPath == null
                        || RegisterModel.uploadAvatar(NickPhotoActvity.this, mPhotoPath).success;
                // Back on the UI thread, so updateNickName's Handler is built there and the dialog
                // and toast can be touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (uploaded) {
                            updateNickName(nick);
                        } else {
                            showFailed();
                        }
                    }
                });
            }
        }).start();
    }

    private void updateNickName(String nick) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("nick_name", nick);
        // The phone is the user name SalamApplication holds, which LoginActivity sets after its
        // chat login.
        params.put("phone", SalamApplication.getInstance().getUserName());
        RegisterModel.updateNickName(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    HashMap<String, String> search = new HashMap<String, String>();
                    // The user is searched by the phone stored in SalamReference, and uid and
                    // avatar are taken from the answer.
                    search.put("phone", SalamReference.getInstance(NickPhotoActvity.this).getPhone());
                    ProfileModel.searchUser(NickPhotoActvity.this, profileHandler, search);
                } else {
                    showFailed();
                }
            }
        }, params);
    }

    /**
     * Built with the activity on the UI thread, so its messages are handled there.
     */
    private Handler profileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 != MobileWebApi.SUCCESS) {
                showFailed();
                return;
            }
            ProfileModel.SimplePeopleProfile profile = (ProfileModel.SimplePeopleProfile) msg.obj;
            SalamReference.getInstance(NickPhotoActvity.this).restoreUid(profile.uid);
            SalamReference.getInstance(NickPhotoActvity.this).restoreAvatar(profile.avatar);
            mDialog.dismiss();
            startActivity(new Intent(NickPhotoActvity.this, MainActivity.class));
            // Finishing removes this screen, so Back from MainActivity does not return to it.
            finish();
        }
    };

    private void showFailed() {
        Log.d(TAG, "saving nick name and avatar failed");
        mDialog.dismiss();
        Toast.makeText(this, R.string.nick_photo_failed, Toast.LENGTH_SHORT).show();
    }
}
