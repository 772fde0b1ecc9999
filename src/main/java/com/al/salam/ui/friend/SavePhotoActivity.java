/*
 * Shows a layout in which any touch that no view consumes closes the activity, while savePhoto
 * returns result code 4 with a "position" extra of -1 to the caller before finishing.
 */
package com.al.salam.ui.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.al.salam.R;

/**
 * Touch anywhere to finish this activity except the button.
 */
public class SavePhotoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_photo);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    public void savePhoto(View v) {
        setResult(4, new Intent().putExtra("position", -1));
        finish();
    }
}
