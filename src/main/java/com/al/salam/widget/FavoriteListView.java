/*
 * Shows a row of circular avatars for users who liked an item, together with a count. Three
 * structures must stay index-aligned: mUids, mFavorites and the child views of mFavListLL, because
 * removeFavorite removes the same index from each. setFavorites rebuilds all three from a list.
 * addFavorite appends one uid that is not already present, and removeFavorite drops one. The whole
 * view hides when no avatars remain.
 */
package com.al.salam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.model.HomeModel.ZanInfo;
import com.al.salam.ui.profile.OtherProfileActivity;
import com.al.salam.utils.SalamReference;
import com.al.salam.utils.WindowUtils;
import com.android.volley.toolbox.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListView extends LinearLayout {
    /**
     * Holds the caller's list itself, not a copy, so addFavorite and removeFavorite also change
     * that list.
     */
    private List<ZanInfo> mFavorites;

    /**
     * Shared by every avatar: a 25 dp square with a 10 dp left margin.
     */
    private LinearLayout.LayoutParams mlp;
    private ArrayList<String> mUids = new ArrayList<String>();
    private TextView mFavNumTV;
    private LinearLayout mFavListLL;

    public FavoriteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.favorite_listview, this);

        int size = WindowUtils.dip2px(context, 25);
        mlp = new LinearLayout.LayoutParams(size, size);
        mlp.leftMargin = WindowUtils.dip2px(context, 10);
        mFavNumTV = (TextView) findViewById(R.id.recmdFavNumTV);
        mFavListLL = (LinearLayout) findViewById(R.id.recmdFavListLL);
    }

    public void setFavorites(ImageLoader imageLoader, List<ZanInfo> favorites) {
        mFavorites = favorites;
        if (favorites == null || favorites.isEmpty()) {
            mUids.clear();
            mFavListLL.removeAllViews();
            setVisibility(GONE);
            mFavListLL.requestLayout();
        } else {
            mUids.clear();
            setVisibility(VISIBLE);
            mFavListLL.removeAllViews();
            mFavListLL.requestLayout();
            for (final ZanInfo favorite : favorites) {
                mUids.add(favorite.uid);

                CircleImageView iv = new CircleImageView(getContext());
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv,
                        R.drawable.default_image, R.drawable.default_image);
                // Volley decodes each avatar to at most 40 by 40 pixels, center-cropped, and shows
                // a placeholder while loading and on error.
                imageLoader.get(favorite.avatar, listener, 40, 40, ImageView.ScaleType.CENTER_CROP);
                // Only other users' avatars open a profile, looked up by phone; the current user's
                // avatar is not clickable.
                if (!favorite.uid.equals(SalamReference.getInstance(getContext()).getUserId())) {
                    iv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OtherProfileActivity.launchActivity(getContext(), favorite.phone);
                        }
                    });
                }
                mFavListLL.addView(iv, mlp);
            }

            mFavNumTV.setText(String.valueOf(favorites.size()));
        }
    }

    /**
     * A uid that is already listed is ignored. Unlike setFavorites, the new avatar gets no click
     * listener. The count comes from the number of child views; for example, with 3 avatars shown,
     * adding one sets the count to 4.
     */
    public void addFavorite(ImageLoader imageLoader, String uid, String avatar) {
        if (!mUids.contains(uid)) {
            ZanInfo info = new ZanInfo();
            info.uid = uid;
            info.avatar = avatar;
            if (mFavorites == null) {
                mFavorites = new ArrayList<ZanInfo>();
            }
            mFavorites.add(info);

            setVisibility(VISIBLE);
            mUids.add(uid);

            CircleImageView iv = new CircleImageView(getContext());
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv,
                    R.drawable.default_image, R.drawable.default_image);
            imageLoader.get(avatar, listener, 40, 40, ImageView.ScaleType.CENTER_CROP);
            mFavListLL.addView(iv, mlp);

            mFavNumTV.setText(String.valueOf(mFavListLL.getChildCount()));
        }
    }

    public void removeFavorite(String uid) {
        if (mUids.contains(uid)) {
            int index = mUids.indexOf(uid);
            mUids.remove(index);
            mFavorites.remove(index);
            mFavListLL.removeViewAt(index);

            // Works out the new count from the label text rather than from a list, so the label
            // must hold a plain integer; for example, "4" becomes "3".
            int size = Integer.valueOf(mFavNumTV.getText().toString());
            mFavNumTV.setText(String.valueOf(size - 1));
        }
        // Runs even when the uid was not found, and hides the view once no avatar remains.
        if (mFavListLL.getChildCount() == 0) {
            setVisibility(View.GONE);
        }
        mFavListLL.requestLayout();
    }
}
