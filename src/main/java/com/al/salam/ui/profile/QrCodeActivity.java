/*
 * Shows a profile's avatar, display name and location, plus a QR code generated from its userName.
 * launchActivity stores the PeopleProfile in a static cache and passes only the key. containerView
 * reads the profile back, or finishes when the extra or the cache entry is missing.
 */
package com.al.salam.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.BitmapUtils;
import com.al.salam.utils.SmallActivityCache;
import com.android.volley.toolbox.ImageLoader;
import com.google.zxing.WriterException;

import de.hdodenhof.circleimageview.CircleImageView;

public class QrCodeActivity extends TitlebarActivity {
    private static final String KEY = "QrCodeActivity";
    /**
     * Static cache that hands profiles from launchActivity to the new instance by key, so no
     * profile data is serialized into the Intent.
     */
    static SmallActivityCache<PeopleProfile> sStoryHashMap = new SmallActivityCache<PeopleProfile>();

    public static void launchActivity(Context context, PeopleProfile profile) {
        Long key = sStoryHashMap.put(profile);

        Intent intent = new Intent(context, QrCodeActivity.class);
        intent.putExtra(KEY, key);

        context.startActivity(intent);
    }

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
        return getString(R.string.profile_my_qrcode);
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
     * When no profile is found, finish() is called and null is returned as the content view.
     */
    @Override
    protected View containerView() {
        PeopleProfile profile = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(KEY)) {
            long key = bundle.getLong(KEY);
            profile = sStoryHashMap.get(key);
        }

        View contentView = null;
        if (profile == null) {
            finish();
        } else {
            contentView = LayoutInflater.from(this).inflate(R.layout.activity_qrcode, null);

            CircleImageView iv = (CircleImageView) contentView.findViewById(R.id.qrcodeAvatarIV);
            TextView tv = (TextView) contentView.findViewById(R.id.qrcodeNameTV);
            TextView locationTV = (TextView) contentView.findViewById(R.id.qrcodeLocationTV);
            ImageView qrIV = (ImageView) contentView.findViewById(R.id.qrcodeIV);

            ImageLoader loader = SalamApplication.getInstance().getImageLoader();

            ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv, R.drawable.default_image,
                    R.drawable.default_image);
            // Avatar is loaded at 100x100 with center crop; default_image shows while loading and
            // on failure.
            loader.get(profile.avatar, listener, 100, 100, ImageView.ScaleType.CENTER_CROP);

            String userName = profile.nickName;
            // The displayed name prefers nickName and falls back to userName when the nickname is
            // null or empty.
            if (null == userName || TextUtils.isEmpty(userName)) {
                userName = profile.userName;
            }
            tv.setText(userName);
            locationTV.setText(profile.location);

            // The code encodes userName, not the displayed nickname. A WriterException is only
            // printed, and a null bitmap leaves the image view as the layout defines it.
            try {
                Bitmap bitmap = BitmapUtils.generateQRCode(profile.userName);
                if (null != bitmap) {
                    qrIV.setImageBitmap(bitmap);
                }
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }

        return contentView;
    }
}
