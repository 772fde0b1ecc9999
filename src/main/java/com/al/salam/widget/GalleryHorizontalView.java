/*
 * Hosts a horizontally scrolling strip of BorderImageView thumbnails with single selection. Each
 * added view is tagged with its position and sends its clicks here. A click highlights only that
 * view, records it as current, scrolls it into place and reports its index to the listener. The
 * first view added after construction, or after removeAllPhotoView, starts highlighted. A listener
 * must be set before any click or setCurrentItem call, because onClick invokes it unconditionally.
 */
package com.al.salam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.al.salam.R;

public class GalleryHorizontalView extends HorizontalScrollView implements
        View.OnClickListener {
    private LinearLayout mHorizontalLL;
    private OnGalleryPhotoListener mListener;
    /**
     * -1 marks an empty strip; addPhotoView uses it to highlight the first thumbnail.
     */
    private int mCurrentIndex = -1;

    public interface OnGalleryPhotoListener {
        public void onPhotoSelected(int index);
    }

    public GalleryHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.gallery_horizontal_view,
                this);
        mHorizontalLL = (LinearLayout) findViewById(R.id.galleryFlowLL);
    }

    public void addPhotoView(BorderImageView iv,
                             LinearLayout.LayoutParams lp) {
        if (-1 == mCurrentIndex) {
            mCurrentIndex = 0;
            iv.triggerBorderColor(true);
        }
        // Taken before the view is added, so the tag equals the view's own index: 0 for the first
        // view, 1 for the second.
        iv.setTag(mHorizontalLL.getChildCount());
        iv.setOnClickListener(GalleryHorizontalView.this);
        mHorizontalLL.addView(iv, lp);
    }

    public void removeAllPhotoView() {
        // Clears each bitmap before removing the views, so none of them keeps holding its image.
        for (int i = 0; i != mHorizontalLL.getChildCount(); i++) {
            ((BorderImageView) mHorizontalLL.getChildAt(i))
                    .setImageBitmap(null);
        }
        mHorizontalLL.removeAllViews();
        mCurrentIndex = -1;
    }

    public void setCurrentItem(int position) {
        // Selects by simulating a click, so highlighting, scrolling and the listener callback all
        // run exactly as they do for a user tap.
        this.mHorizontalLL.getChildAt(position).callOnClick();
    }

    public int getPhotoCount() {
        return mHorizontalLL.getChildCount();
    }

    public void setOnGalleryPhotoListener(OnGalleryPhotoListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        int index = (Integer) view.getTag();
        for (int i = 0; i != mHorizontalLL.getChildCount(); i++) {
            BorderImageView iv = (BorderImageView) mHorizontalLL.getChildAt(i);
            iv.triggerBorderColor(i == index);
            iv.postInvalidate();
        }
        mCurrentIndex = index;
        scrollToSuitablePosition();

        mListener.onPhotoSelected(mCurrentIndex);
    }

    private void scrollToSuitablePosition() {
        int scrollRange = this.computeHorizontalScrollRange();// 水平滚动范围
        int scrollOffset = this.computeHorizontalScrollOffset();
        int perScrollDistance = scrollRange
                / mHorizontalLL.getChildCount();// 每次滚动的距离
        // Example: a range of 1000 across 10 thumbnails gives 100 per step. Selecting index 5
        // scrolls to 300, which leaves two thumbnails to its left; selecting index 0 to 2 scrolls
        // back to the start.
        if (mHorizontalLL.getChildCount() > 4) {// 图片数超过默认显示的数量才需要处理此逻辑
            if (mCurrentIndex > 2) {
                int scrollDistance = (mCurrentIndex - 2)
                        * perScrollDistance;// 默认显示中间
                this.smoothScrollTo(scrollDistance, 0);
            } else {
                if (scrollOffset > 0) {
                    this.smoothScrollTo(0, 0);
                }
            }
        }
    }
}
