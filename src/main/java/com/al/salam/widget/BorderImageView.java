/*
 * Draws an image view with a 10-pixel rectangular outline over its content. The outline is orange
 * when triggerBorderColor(true) was last called and fully transparent otherwise. The flag is only
 * read during drawing, so callers must invalidate after changing it.
 */
package com.al.salam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

public class BorderImageView extends ImageView {
    private boolean mIsEnable = false;
    private int mDefaultColor = Color.argb(0, 0, 0, 0);
    private int mSelectColor = Color.argb(255, 255, 102, 0);

    public BorderImageView(Context context) {
        super(context);
    }

    public void triggerBorderColor(boolean isEnabled) {
        mIsEnable = isEnabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rec = canvas.getClipBounds();
        // Pulls the right and bottom edges in by one pixel because Rect's right and bottom are
        // exclusive, which keeps the stroke on the last visible column and row.
        rec.bottom -= 1;
        rec.right -= 1;
        Paint paint = new Paint();
        if (mIsEnable) {
            paint.setColor(mSelectColor);
        } else {
            paint.setColor(mDefaultColor);
        }
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rec, paint);
    }
}
