/*
 * Lists users who liked the current user's content, with rows that open each user's profile.
 * containerView builds the list and starts one CareModel request for the user id from
 * SalamReference. The request's Handler swaps the result into FansAdapter and stops the refresh
 * spinner. The adapter binds each entry to a reusable TwoLineActionRow, whose click launches
 * OtherProfileActivity with the entry's phone.
 */
package com.al.salam.ui.profile;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.CareModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.SalamReference;
import com.al.salam.widget.TwoLineActionRow;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class ZanCommentActivity extends TitlebarActivity {
    private ImageLoader mImageLoader;
    /**
     * Created in containerView before being set on the ListView, and filled later by the request's
     * Handler.
     */
    private FansAdapter mAdapter;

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
        return getString(R.string.profile_like_text);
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
        mImageLoader = SalamApplication.getInstance().getImageLoader();

        mAdapter = new FansAdapter();

        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_fans, null);
        final SwipeRefreshLayout srl = (SwipeRefreshLayout) contentView.findViewById(R.id.fansSwipeRL);
        ListView lv = (ListView) contentView.findViewById(R.id.fansLV);
        lv.setAdapter(mAdapter);

        // Posted so the spinner is shown once the layout is attached; the request below starts
        // right away.
        srl.post(new Runnable() {
            @Override
            public void run() {
                srl.setRefreshing(true);
            }
        });
        // On SUCCESS, msg.obj replaces the adapter's list and the ListView is told to redraw. On
        // failure the previous list, empty at first, stays. The spinner stops in both cases.
        CareModel.getZanCommentUser(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ArrayList<CareModel.ZanCommentInfo> list = (ArrayList<CareModel.ZanCommentInfo>) msg.obj;
                    mAdapter.setFans(list);
                    mAdapter.notifyDataSetChanged();
                }
                srl.setRefreshing(false);
            }
        }, SalamReference.getInstance(this).getUserId());

        return contentView;
    }

    private class FansAdapter extends BaseAdapter {
        private ArrayList<CareModel.ZanCommentInfo> mPeoples = new ArrayList<CareModel.ZanCommentInfo>();

        public FansAdapter() {
        }

        /**
         * Swaps in the given list itself, not a copy. The caller must then call
         * notifyDataSetChanged, as the Handler above does.
         */
        public void setFans(ArrayList<CareModel.ZanCommentInfo> peoples) {
            mPeoples = peoples;
        }

        @Override
        public int getCount() {
            return mPeoples.size();
        }

        @Override
        public Object getItem(int i) {
            return mPeoples.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable when the list is replaced.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A row is inflated only when none is recycled, and the image loader is set just then
            // because a recycled row already holds it.
            if (null == convertView) {
                convertView = LayoutInflater.from(ZanCommentActivity.this)
                        .inflate(R.layout.discover_post_layout, viewGroup, false);
                ((TwoLineActionRow) convertView).setImageLoader(mImageLoader);
            }

            TwoLineActionRow row = (TwoLineActionRow) convertView;
            final CareModel.ZanCommentInfo info = mPeoples.get(i);
            row.useCircleImageView(true, info.avatar);

            // The name falls back to phone when nickName is null or empty.
            String username = info.phone;
            if (null != info.nickName && false == TextUtils.isEmpty(info.nickName)) {
                username = info.nickName;
            }
            row.setPrimaryText(username);
            // The caption is set only for entries with isZaned; other entries pass null.
            row.setSecondaryText(info.isZaned ? "赞了你的照片" : null, false);
            // The listener is reset on every bind, so a recycled row opens the profile of the
            // entry it now shows, looked up by phone.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OtherProfileActivity.launchActivity(ZanCommentActivity.this, info.phone);
                }
            });

            return convertView;
        }
    }
}
