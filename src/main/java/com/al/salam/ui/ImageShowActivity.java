/*
 * Shows a single image full-screen inside the title bar shell, with no title and no right-side
 * controls. launchActivity stores the path in a static SmallActivityCache and puts only the
 * returned long key into the intent. containerView uses that key to get the path back. If the key
 * or path is missing, the activity finishes and returns a null view, which TitlebarActivity skips.
 * onDestroy detaches and recycles the bitmap.
 */
package com.al.salam.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.al.salam.R;
import com.al.salam.utils.BitmapUtils;
import com.al.salam.utils.SmallActivityCache;

/**
 * To show image.
 */
public class ImageShowActivity extends TitlebarActivity {

    private Bitmap mBitmap;
    private ImageView mImageView;

    /**
     * The intent extra name under which the cache key travels.
     */
    private static final String KEY = "ImageShowActivity";
    static SmallActivityCache<String> sStoryHashMap = new SmallActivityCache<String>();

    public static void launchActivity(Context context, String path) {
        // The path itself never goes into the intent. Only the cache key does, so the path must
        // still be in the static cache when containerView runs.
        Long cacheKey = sStoryHashMap.put(path);
        Intent intent = new Intent(context,
                ImageShowActivity.class);
        intent.putExtra(KEY, cacheKey.longValue());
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

    @Override
    protected View containerView() {
        View view = null;
        String path = null;
        Bundle params = getIntent().getExtras();
        if (params != null
                && params.containsKey(KEY)) {
            long cacheKey = params.getLong(KEY);
            path = sStoryHashMap
                    .get(Long.valueOf(cacheKey));
        }
        // If the extra is missing or the key no longer maps to a path, the activity finishes and
        // returns null, so nothing is added to the container.
        if (path == null) {
            finish();
        } else {
            mBitmap = BitmapUtils
                    .getImage(path, 4, 2, 1, 100,
                            500);
            view = LayoutInflater.from(this)
                    .inflate(
                            R.layout.activity_image_show,
                            null);

            mImageView = (ImageView) view
                    .findViewById(R.id.imageShowIV);
            mImageView
                    .setImageBitmap(mBitmap);
        }
        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view's reference is cleared before the bitmap is recycled, so the view is not left
        // holding a recycled bitmap.
        if (mImageView != null) {
            mImageView.setImageBitmap(null);
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }
}
