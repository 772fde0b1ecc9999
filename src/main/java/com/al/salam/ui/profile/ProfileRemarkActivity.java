/*
 * Shows one of the user's posts with its comment thread, and lets the user comment, reply to a
 * comment or delete the post. launchActivity parks the post in a static cache and passes only its
 * numeric key in the Intent, and containerView reads it back and hands it to init. init fills the
 * header, wires the delete, send and pull-to-refresh actions, and starts the first comment load.
 * mCid is shared state: tapping a comment sets it so the next send becomes a reply, and the reply
 * handler or Back clears it. Server results arrive on three Handlers that update the comment list
 * and stop the refresh spinner.
 */
package com.al.salam.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.HomeModel;
import com.al.salam.model.ProfileModel;
import com.al.salam.model.RecommendModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.SmallActivityCache;
import com.al.salam.widget.CommentListView;
import com.al.salam.widget.DispatchSwipyRefreshLayout;
import com.al.salam.widget.FavoriteListView;
import com.al.salam.widget.GalleryPhotoView;
import com.al.salam.widget.RecommendToolView;
import com.android.volley.toolbox.ImageLoader;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileRemarkActivity extends TitlebarActivity {
    private static final String KEY = "ProfileRemarkActivity";
    /**
     * Static, so it outlives single Activity instances; it carries post objects from
     * launchActivity to containerView without serializing them into the Intent, which only works
     * within the same process.
     */
    static SmallActivityCache<ProfileModel.PeoplePostInfo> sStoryHashMap = new SmallActivityCache<ProfileModel.PeoplePostInfo>();

    private DispatchSwipyRefreshLayout mRefreshLayout;

    private CircleImageView circleView;
    private TextView nameTV, levelTV, dateTV;
    private ImageView followIV;
    private TextView followedTV;
    private GalleryPhotoView galleryPV;
    private TextView noteTV, locationTV;
    private RecommendToolView recmdToolView;
    private FavoriteListView recmdFavLV;
    private CommentListView commentLV;
    private EditText remarkET;
    private Button sendBtn;

    private ImageLoader mImageLoader;
    private GalleryDownLoader mGalleryLoader;
    /**
     * cid of the comment being replied to; null means the next send creates a top-level comment.
     * It is set in mListener and cleared by replyHandler and onBackPressed.
     */
    private String mCid;
    /**
     * Page number passed to every getComments call; it is set to 1 in containerView and not
     * changed here, so the first load, each refresh and each post-reply reload all request page 1.
     */
    private int mPageIndex;


    /**
     * Only the Long key returned by the cache travels in the Intent extra; the new instance must
     * find that same key in sStoryHashMap or it finishes at once.
     */
    public static void launchActivity(Context context,
                                      ProfileModel.PeoplePostInfo item) {
        Long key = sStoryHashMap.put(item);

        Intent intent = new Intent(context, ProfileRemarkActivity.class);
        intent.putExtra(KEY, key);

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
        return getString(R.string.home_recmd_comment);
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

    /**
     * Tapping a comment switches the input into reply mode: the comment's cid is remembered and
     * the hint names its author. When the nickname is null or empty the phone is used instead, so
     * an empty nickname gives a hint built from the phone.
     */
    private CommentListView.CommentClickListener mListener = new CommentListView.CommentClickListener() {
        @Override
        public void onCommentClicked(HomeModel.CommentInfo comment) {
            String userName = comment.nickName;
            if (null == userName || userName.isEmpty()) {
                userName = comment.phone;
            }
            mCid = comment.cid;
            remarkET.setHint("回复" + userName + ":");
            remarkET.requestFocus();
        }
    };

    @Override
    protected View containerView() {
        // Reset before any request, so the load that init starts through initCommentView asks for
        // page 1.
        mPageIndex = 1;
        mImageLoader = SalamApplication.getInstance().getImageLoader();
        mGalleryLoader = SalamApplication.getInstance().getGalleryLoader();

        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_remark, null);

        mRefreshLayout = (DispatchSwipyRefreshLayout) contentView.findViewById(R.id.remarkSRL);

        circleView = (CircleImageView) contentView.findViewById(R.id.recmdCIV);
        nameTV = (TextView) contentView.findViewById(R.id.recmdNameTV);
        levelTV = (TextView) contentView.findViewById(R.id.recmdLevelTV);
        dateTV = (TextView) contentView.findViewById(R.id.recmdDateTV);
        followIV = (ImageView) contentView.findViewById(R.id.recmdFollowIV);
        followedTV = (TextView) contentView.findViewById(R.id.recmdFollowTV);
        galleryPV = (GalleryPhotoView) contentView.findViewById(R.id.recmdGalleryPV);
        noteTV = (TextView) contentView.findViewById(R.id.recmdNoteTV);
        locationTV = (TextView) contentView.findViewById(R.id.recmdLocationTV);
        recmdToolView = (RecommendToolView) contentView.findViewById(R.id.recmdToolView);
        recmdFavLV = (FavoriteListView) contentView.findViewById(R.id.recmdFavListView);
        commentLV = (CommentListView) contentView.findViewById(R.id.recmdCommentLV);
        remarkET = (EditText) contentView.findViewById(R.id.recmdCommentET);
        sendBtn = (Button) contentView.findViewById(R.id.recmdCommentSendBtn);

        // These three widgets are hidden on this screen, which shows only the post, its gallery
        // and its comments.
        recmdToolView.setVisibility(View.GONE);
        recmdFavLV.setVisibility(View.GONE);
        followedTV.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        // Without the key, or once the cache no longer holds its post, there is no post to show,
        // so the screen finishes and init is never reached.
        if (bundle != null && bundle.containsKey(KEY)) {
            long key = bundle.getLong(KEY);
            ProfileModel.PeoplePostInfo item = sStoryHashMap.get(key);

            if (item != null) {
                init(item);
            } else {
                finish();
            }
        } else {
            finish();
        }

        // Returned even after finish() was called, so the base class still gets a view; in that
        // case init never ran and no listeners are attached.
        return contentView;
    }

    /**
     * Runs only after containerView has bound every view field, since it writes to all of them.
     */
    private void init(final ProfileModel.PeoplePostInfo info) {
        // The pid is kept on the gallery view's tag so replyHandler, which has no access to info,
        // can reload comments for the same post.
        galleryPV.setTag(info.pid);

        ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(circleView,
                R.drawable.default_image, R.drawable.default_image);
        // Avatar is fetched at 80x80 with center crop; default_image shows while loading and on
        // error.
        mImageLoader.get(info.avatar, imageListener, 80, 80, ImageView.ScaleType.CENTER_CROP);

        String username;
        if (false == TextUtils.isEmpty(info.nickName)) {
            username = info.nickName;
        } else {
            username = info.userName;
        }
        nameTV.setText(username);
        levelTV.setText(info.level);
        dateTV.setText(info.date);

        locationTV.setText(info.location);
        noteTV.setText(info.content);

        // The gallery is hidden for a null or empty list; otherwise its images are downloaded
        // through the shared gallery loader.
        if (info.galleryInfos == null || info.galleryInfos.isEmpty()) {
            galleryPV.setVisibility(View.GONE);
        } else {
            galleryPV.setVisibility(View.VISIBLE);
            galleryPV.downloadImages(mGalleryLoader, info.galleryInfos);
        }

        // The follow icon slot is reused as a delete button on this screen.
        followIV.setImageResource(R.drawable.post_delete_bg);
        followIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("pid", info.pid);
                // Only a SUCCESS arg1 closes the screen; on any other result nothing changes and
                // the post stays displayed.
                ProfileModel.deletePost(ProfileRemarkActivity.this, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.arg1 == MobileWebApi.SUCCESS) {
                            ProfileRemarkActivity.this.finish();
                        }
                    }
                }, map);
            }
        });

        initCommentView(info);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input trims to "" and is rejected with a toast before any
                // request is sent.
                String remark = remarkET.getText().toString().trim();
                if (null == remark || TextUtils.isEmpty(remark)) {
                    Toast.makeText(ProfileRemarkActivity.this, R.string.home_remark_cannot_be_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                remarkET.setHint("");

                Map<String, String> params = new HashMap<String, String>();
                params.put("pid", info.pid);
                params.put("content", remark);

                // With mCid set, the request carries reply_id and its result goes to replyHandler;
                // otherwise a new comment goes to commentHandler. The input is cleared only on
                // success, so the text of a failed send stays for a retry.
                if (null != mCid) {
                    params.put("reply_id", mCid);
                    RecommendModel.replyComment(ProfileRemarkActivity.this, replyHandler, params);
                } else {
                    RecommendModel.createComments(ProfileRemarkActivity.this, commentHandler, params);
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                mRefreshLayout.setRefreshing(true);
                RecommendModel.getComments(ProfileRemarkActivity.this, uiHandler, info.pid, mPageIndex);
            }
        });
    }

    /**
     * Receives getComments results from the first load, pull-to-refresh and post-reply reloads.
     * msg.obj is cast to a LinkedHashMap, so comments reach addComments in the map's insertion
     * order. The spinner stops whatever the result.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                LinkedHashMap<String, HomeModel.CommentInfo> commentMap =
                        (LinkedHashMap<String, HomeModel.CommentInfo>) msg.obj;

                commentLV.addComments(commentMap, mListener);
            }
            mRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * A new top-level comment is appended locally from msg.obj instead of reloading the list.
     */
    private Handler commentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                HomeModel.CommentInfo commentInfo = (HomeModel.CommentInfo) msg.obj;

                commentLV.addComment(commentInfo);
                remarkET.setText("");
            }
            mRefreshLayout.setRefreshing(false);
        }
    };
    /**
     * After a successful reply, page 1 is fetched again through uiHandler rather than inserting
     * the reply locally. mCid is cleared even on failure, so a failed reply returns the input to
     * plain comment mode.
     */
    private Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                remarkET.setText("");

                String pid = (String) galleryPV.getTag();
                RecommendModel.getComments(ProfileRemarkActivity.this, uiHandler, pid, mPageIndex);
            }
            mCid = null;
            mRefreshLayout.setRefreshing(false);
        }
    };

    private void initCommentView(final ProfileModel.PeoplePostInfo info) {
        // setRefreshing(true) is posted so it runs once the layout is attached; the request itself
        // starts immediately.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });
        RecommendModel.getComments(this, uiHandler, info.pid, mPageIndex);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pending gallery downloads are cancelled when the screen leaves view; System.gc() is only
        // a hint to the VM.
        mGalleryLoader.cancelTask();
        System.gc();
    }

    /**
     * While replying, Back first leaves reply mode by clearing mCid and the hint, keeping any
     * typed text. Only a press with no reply target closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (null != mCid) {
            mCid = null;
            remarkET.setHint("");
        } else {
            super.onBackPressed();
        }
    }
}
