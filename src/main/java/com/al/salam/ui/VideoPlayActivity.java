/*
 * Plays a video from a path inside the title bar shell, titled with the video_play string and with
 * no right-side controls. launchActivity stores the path in a static SmallActivityCache and passes
 * only the returned key in the intent. containerView resolves that key back to a path, inflates a
 * VideoView, sets the path and starts playback. If no path is found, the activity finishes and
 * shows no content.
 */
package com.al.salam.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.VideoView;

import com.al.salam.R;
import com.al.salam.utils.SmallActivityCache;

public class VideoPlayActivity extends
        TitlebarActivity {

    private static final String KEY = "VideoPlayActivity";
    /**
     * A static cache, so the path survives from launchActivity until containerView runs in the new
     * activity.
     */
    static SmallActivityCache<String> sStoryHashMap = new SmallActivityCache<String>();

    public static void launchActivity(Context context,
            String path) {
        Long cacheKey = sStoryHashMap.put(path);
        Intent intent = new Intent(context,
                VideoPlayActivity.class);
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
        return getString(R.string.video_play);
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
        // A missing extra or an unknown key finishes the activity and returns null, which the base
        // class does not add.
        if (path == null) {
            finish();
        } else {
            view = LayoutInflater.from(this)
                    .inflate(
                            R.layout.activity_video_play,
                            null);
            VideoView vv = (VideoView) view
                    .findViewById(R.id.videoPlayVV);
            // Playback is requested while the view is being built, before it is attached to the
            // container.
            vv.setVideoPath(path);
            vv.start();
        }

        return view;
    }
}
