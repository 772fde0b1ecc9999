/*
 * Animates a dialog by cycling its image view through three drawables, one frame every 300 ms.
 * startAnim posts the first message, and the handler then re-posts itself after each frame.
 * stopAnim clears every pending message, which ends the loop. The view is looked up in onCreate,
 * so the dialog must be created before the first frame fires.
 */
package com.al.salam.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.al.salam.R;

public class AudioAnimDialog extends Dialog {
    private int mIndex = 0;
    private static final int[] audioIds = new int[]{
            R.drawable.audio_1, R.drawable.audio_2, R.drawable.audio_3
    };

    private ImageView mAnimView;

    public AudioAnimDialog(Context context) {
        super(context, R.style.salam_dialog_style);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_anim_layout);
        mAnimView = (ImageView) findViewById(R.id.audioAnimIV);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Pre-increments and wraps past index 2, so starting from 0 the frames run 1, 2, 0, 1
            // and so on.
            if (++mIndex > 2) {
                mIndex = 0;
            }
            mAnimView.setImageResource(audioIds[mIndex]);
            handler.sendEmptyMessageDelayed(1, 300);
        }
    };

    public void startAnim() {
        handler.sendEmptyMessageDelayed(1, 300);
    }

    public void stopAnim() {
        handler.removeCallbacksAndMessages(null);
    }
}
