/*
 * Builds a vertical list of comment rows inside an inflated container, one RemarkView per
 * CommentInfo. Each public method except addComment clears the container first; addComment
 * appends. The map-based addComments walks top-level comments in the map's iteration order. After
 * each one it recursively appends that comment's replies, flat and depth-first, so replies sit
 * directly beneath their parent. A row forwards clicks to the CommentClickListener only when the
 * comment's uid differs from the current user's id in SalamReference, so the user's own comments
 * are not clickable.
 */
package com.al.salam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.al.salam.R;
import com.al.salam.model.HomeModel.CommentInfo;
import com.al.salam.utils.SalamReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CommentListView extends LinearLayout {
    private LinearLayout mCommentLL;

    public CommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.comment_layout, this);

        mCommentLL = (LinearLayout) findViewById(R.id.recmdCommentLL);
    }

    public void addComments(LinkedHashMap<String, CommentInfo> infos, final CommentClickListener listener) {
        mCommentLL.removeAllViews();
        for (final CommentInfo info : infos.values()) {
            RemarkView tv = new RemarkView(getContext());
            if (!info.uid.equals(SalamReference.getInstance(getContext()).getUserId())) {
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onCommentClicked(info);
                    }
                });
            }
            tv.setInfo(info.avatar, info.comment);
            mCommentLL.addView(tv);

            if (info.childs != null) {
                addChildComments(info.childs, listener);
            }
        }
    }

    /**
     * Reply rows show the author name, the name being replied to and the text, instead of the
     * avatar form used for top-level rows. The author name is the nickname, or the phone when the
     * nickname is null or empty. Recursion has no depth limit; for example, a reply to a reply is
     * appended right after the reply it answers.
     */
    private void addChildComments(ArrayList<CommentInfo> infos, final CommentClickListener listener) {
        for (final CommentInfo info : infos) {
            RemarkView tv = new RemarkView(getContext());
            if (!info.uid.equals(SalamReference.getInstance(getContext()).getUserId())) {
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onCommentClicked(info);
                    }
                });
            }
            mCommentLL.addView(tv);
            String userName = info.nickName;
            if (userName == null || userName.isEmpty()) {
                userName = info.phone;
            }
            tv.setInfo(userName, info.replyName, info.comment);
            if (info.childs != null) {
                addChildComments(info.childs, listener);
            }
        }
    }

    /**
     * Uses the same click rule as the map version but ignores childs, so replies are not shown.
     */
    public void addComments(ArrayList<CommentInfo> infos, final CommentClickListener listener) {
        mCommentLL.removeAllViews();
        for (final CommentInfo info : infos) {
            RemarkView tv = new RemarkView(getContext());
            if (!info.uid.equals(SalamReference.getInstance(getContext()).getUserId())) {
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onCommentClicked(info);
                    }
                });
            }
            tv.setInfo(info.avatar, info.comment);
            mCommentLL.addView(tv);
        }
    }

    /**
     * Rebuilds the rows without attaching any click listener, whoever the author is.
     */
    public void updateComments(ArrayList<CommentInfo> infos) {
        mCommentLL.removeAllViews();
        for (CommentInfo info : infos) {
            RemarkView tv = new RemarkView(getContext());
            tv.setInfo(info.avatar, info.comment);
            mCommentLL.addView(tv);
        }
    }

    /**
     * Appends a single row without clearing the list and without a click listener.
     */
    public void addComment(CommentInfo info) {
        RemarkView tv = new RemarkView(getContext());
        tv.setInfo(info.avatar, info.comment);
        mCommentLL.addView(tv);
    }

    public interface CommentClickListener {
        public void onCommentClicked(CommentInfo info);
    }
}
