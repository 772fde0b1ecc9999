/*
 * Reads every image path from MediaStore, newest first, into mPaths and lays them out in a
 * three-column grid. Indexes in that list, kept as strings, are the keys in mChosen and
 * mOldPositions. A tap toggles an index in mChosen unless it was picked before or the limit is
 * reached, and the adapter redraws each checkbox from both lists. The Done text in the title bar
 * maps the chosen indexes back to paths for the result.
 */
package com.al.salam.ui.publish;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks pictures from the device's images. The positions picked earlier ("ImagePositions") stay
 * checked and cannot be picked again; with "ImageCount" pictures attached, at most 9 in all.
 * Returns the new picks as ";"-joined "position" and "path".
 */
public class ImageGridActivity extends TitlebarActivity {
    private static final String TAG = "ImageGridActivity";
    /**
     * The cap covers pictures already attached plus new picks.
     */
    private static final int MAX_IMAGE_COUNT = 9;

    /**
     * Filled in query order, so an index means the same image only while that order holds.
     */
    private ArrayList<String> mPaths = new ArrayList<String>();
    /**
     * Chosen indexes as strings, in tap order.
     */
    private ArrayList<String> mChosen = new ArrayList<String>();
    private List<String> mOldPositions;
    private ImageAdapter mAdapter;

    @Override
    protected String rightTextString() {
        return getString(R.string.image_grid_done);
    }

    @Override
    protected int rightImageResId() {
        return 0;
    }

    @Override
    protected String centerTitleString() {
        return getString(R.string.image_grid_title);
    }

    @Override
    protected boolean isRightTextShow() {
        return true;
    }

    @Override
    protected boolean isRightImageShow() {
        return false;
    }

    @Override
    protected View.OnClickListener rightAreaClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing chosen the activity finishes without setResult, so the caller gets
                // RESULT_CANCELED.
                if (!mChosen.isEmpty()) {
                    ArrayList<String> paths = new ArrayList<String>();
                    for (String position : mChosen) {
                        paths.add(mPaths.get(Integer.parseInt(position)));
                    }
                    // With chosen "3" and "0", "position" is "3;0" and "path" lists those two
                    // images in the same order.
                    setResult(RESULT_OK, new Intent().putExtra("position", TextUtils.join(";", mChosen))
                            .putExtra("path", TextUtils.join(";", paths)));
                }
                finish();
            }
        };
    }

    @Override
    protected View containerView() {
        String positions = getIntent().getStringExtra("ImagePositions");
        // A missing extra gives an empty list; "0;4" gives ["0", "4"].
        mOldPositions = Arrays.asList(positions == null ? new String[0] : positions.split(";"));
        // With "ImageCount" 4 the limit is 5; with 9 or more it is 0 or below, so every new tap
        // only shows the toast.
        final int limit = MAX_IMAGE_COUNT - getIntent().getIntExtra("ImageCount", 0);

        // The DATA column is the file path, and newest images come first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mPaths.add(cursor.getString(0));
            }
            cursor.close();
        }
        Log.d(TAG, "images: " + mPaths.size() + ", may add " + limit);

        GridView gridView = new GridView(this);
        gridView.setNumColumns(3);
        gridView.setBackgroundResource(R.color.white);
        mAdapter = new ImageAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                String position = String.valueOf(index);
                // Earlier picks stay checked and cannot be toggled.
                if (mOldPositions.contains(position)) {
                    return;
                }
                if (mChosen.contains(position)) {
                    // position is a String, so remove drops it by value, not by index.
                    mChosen.remove(position);
                } else if (mChosen.size() >= limit) {
                    // The toast shows the total cap of 9, not how many remain.
                    Toast.makeText(ImageGridActivity.this, getString(R.string.image_grid_max, MAX_IMAGE_COUNT), Toast.LENGTH_SHORT).show();
                } else {
                    mChosen.add(position);
                }
                // Redraws the grid so the checkboxes follow mChosen.
                mAdapter.notifyDataSetChanged();
            }
        });
        return gridView;
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return mPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused, so the image and checkbox are set on every call and a reused cell
            // never keeps another cell's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(ImageGridActivity.this).inflate(R.layout.image_grid_item, parent, false);
            }
            ((ImageView) convertView.findViewById(R.id.imageGridIV)).setImageBitmap(
                    BitmapUtils.getImage(mPaths.get(position), 16, 8, 4, 100, 60));
            String key = String.valueOf(position);
            ((CheckBox) convertView.findViewById(R.id.imageGridCB)).setChecked(
                    mOldPositions.contains(key) || mChosen.contains(key));
            return convertView;
        }
    }
}
