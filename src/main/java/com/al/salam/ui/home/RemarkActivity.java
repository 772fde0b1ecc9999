/*
 * Detail screen for one promoted post. It shows the author, text, gallery, likes and comments, and
 * lets the user comment, reply to a comment, follow the author and toggle a like. launchActivity
 * puts the post into the static sStoryHashMap and passes only the returned Long key in the intent.
 * containerView binds the views and hands the item it reads back to init, which fills them and
 * starts the first comment fetch. Comment pages, new comments and replies each return on their own
 * handler, and mCid, the comment being replied to, decides which request the send button makes.
 */
package com.al.salam.ui.home;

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
import com.al.salam.database.bean.SalamContact;
import com.al.salam.database.contact.ContactDao;
import com.al.salam.model.FriendModel;
import com.al.salam.model.HomeModel;
import com.al.salam.model.RecommendModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.SalamReference;
import com.al.salam.utils.SmallActivityCache;
import com.al.salam.widget.CommentListView;
import com.al.salam.widget.DispatchSwipyRefreshLayout;
import com.al.salam.widget.FavoriteListView;
import com.al.salam.widget.GalleryPhotoView;
import com.al.salam.widget.RecommendToolView;
import com.android.volley.toolbox.ImageLoader;
import com.easemob.util.HanziToPinyin;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemarkActivity extends TitlebarActivity {

    private static final String KEY = "RemarkActivity";
    /**
     * Static, so launchActivity can store the post before any instance exists, and containerView
     * reads it back by its key.
     */
    static SmallActivityCache<HomeModel.PromotUserInfo> sStoryHashMap = new SmallActivityCache<HomeModel.PromotUserInfo>();
    private CircleImageView circleView;
    private TextView nameTV, levelTV, dateTV, locationTV, followedTV, noteTV;
    private ImageView followIV;
    private GalleryPhotoView galleryPV;
    private RecommendToolView recmdToolView;
    private FavoriteListView recmdFavLV;
    private CommentListView commentLV;
    private EditText remarkET;
    private Button sendBtn;
    private ImageLoader mImageLoader;
    private GalleryDownLoader mGalleryLoader;
    private int mPageIndex;
    private DispatchSwipyRefreshLayout mRefreshLayout;

    /**
     * Id of the comment being replied to. It is null when the next send should create a top-level
     * comment.
     */
    private String mCid;

    public static void launchActivity(Context context, HomeModel.PromotUserInfo item) {
        // The key returned by put is the only link between the intent and the post object.
        Long key = sStoryHashMap.put(item);
        Intent intent = new Intent(context, RemarkActivity.class);
        intent.putExtra(KEY, key);
        context.startActivity(intent);
    }

    /**
     * The title-bar hooks report no right-side text, image or click handler and hide both. Only
     * the center title is given, from a string resource.
     */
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
     * Reads the item back from the cache by its key and finishes at once if the extras hold no
     * key or the cache no longer holds its item. mPageIndex is set to 1 here, and this class never
     * changes it, so every comment fetch asks for page 1.
     */
    @Override
    protected View containerView() {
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

        Bundle bundle = getIntent().getExtras();
        HomeModel.PromotUserInfo item = bundle != null && bundle.containsKey(KEY) ? sStoryHashMap.get(bundle.getLong(KEY)) : null;
        if (item != null) {
            init(item);
        } else {
            finish();
        }
        return contentView;
    }

    private void init(final HomeModel.PromotUserInfo info) {
        // The pid is kept on the view so replyHandler can fetch the comments again without holding
        // the post object.
        galleryPV.setTag(info.pid);//save the pid
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(circleView, R.drawable.default_image, R.drawable.default_image);
        // The avatar is requested at most 80 by 80 and center-cropped. The default drawable shows
        // both while loading and on error.
        mImageLoader.get(info.avatar, listener, 80, 80, ImageView.ScaleType.CENTER_CROP);
        String username;
        // The nickname is shown when it is set; otherwise the user name is shown.
        if (!TextUtils.isEmpty(info.nickName)) {
            username = info.nickName;
        } else {
            username = info.userName;
        }
        nameTV.setText(username);
        levelTV.setText(info.level);
        dateTV.setText(info.date);
        locationTV.setText(info.location);
        noteTV.setText(info.content);

        //initialize galleryphotoview
        if (info.galleryInfos != null && !info.galleryInfos.isEmpty()) {
            galleryPV.setVisibility(View.VISIBLE);
            galleryPV.downloadImages(mGalleryLoader, info.galleryInfos);
        } else {
            galleryPV.setVisibility(View.GONE);
        }

        //initialize the recommend toolview
        initRecommendToolView(info);

        //initialize follow state for us.
        initFollowViews(info);

        //initialize the zan list
        initZanView(info);

        //initialize the comments
        initCommentView(info);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = remarkET.getText().toString().trim();
                // The text is trimmed first, so input made only of spaces counts as empty and
                // shows the toast instead.
                if (comment != null && !TextUtils.isEmpty(comment)) {
                    // Drops the reply hint that mListener set.
                    remarkET.setHint("");
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pid", info.pid);
                    params.put("content", comment);
                    // mCid is set only by tapping a comment. In that case the text goes out as a
                    // reply with reply_id, and replyHandler handles the result.
                    if (mCid != null) {
                        params.put("reply_id", mCid);
                        RecommendModel.replyComment(RemarkActivity.this, replyHandler, params);
                    } else {
                        RecommendModel.createComments(RemarkActivity.this, commentHandler, params);
                    }
                } else {
                    Toast.makeText(RemarkActivity.this, R.string.home_remark_cannot_be_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Both pull directions fetch the same page again, and uiHandler turns off the spinner.
        mRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                mRefreshLayout.setRefreshing(true);
                RecommendModel.getComments(RemarkActivity.this, uiHandler, info.pid, mPageIndex);
            }
        });
    }

    private void initRecommendToolView(final HomeModel.PromotUserInfo info) {
        // The like button starts from whether the current user has already liked the post.
        recmdToolView.initZan(info.zanedByme);
        recmdToolView.setListener(info.uid, info.pid, new RecommendToolView.RecommendToolListener() {
            @Override
            public void onFavoriteChanged(boolean favorite) {
                // The like list is updated locally with the current user's id and avatar instead
                // of being fetched again. Unliking removes the entry by that same id.
                if (favorite) {
                    //add favorite
                    recmdFavLV.addFavorite(mImageLoader, SalamReference.getInstance(RemarkActivity.this).getUserId(), SalamReference.getInstance(RemarkActivity.this).getAvatar());
                } else {
                    //remove favorite
                    recmdFavLV.removeFavorite(SalamReference.getInstance(RemarkActivity.this).getUserId());
                }
            }

            @Override
            public void onCommentClicked() {

            }

            @Override
            public void onShareClicked() {

            }

            @Override
            public void onMoreClicked() {

            }
        });
    }

    private void initFollowViews(final HomeModel.PromotUserInfo info) {
        // Own posts show neither the follow button nor the followed label. Ownership is decided by
        // comparing the author's user name with the logged-in user name.
        if (!info.userName.equals(SalamApplication.getInstance().getUserName())) {

            // The click listener is attached only when the author is not yet followed, because in
            // that case the button is hidden below.
            if (!info.followedByMe) {
                followIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        // The author's user name is sent under the phone key.
                        map.put("phone", info.userName);
                        FriendModel.followUser(RemarkActivity.this, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.arg1 == MobileWebApi.SUCCESS) {
                                    followIV.setVisibility(View.GONE);
                                    followedTV.setVisibility(View.VISIBLE);
                                    // The flag is set only after the server confirms, and then the
                                    // contact is stored locally.
                                    info.followedByMe = true;
                                    updateContactState(info);
                                }
                            }
                        }, map);
                    }
                });
            }
            // Exactly one of the button and the label is visible, chosen by followedByMe.
            followIV.setVisibility(info.followedByMe ? View.GONE : View.VISIBLE);
            followedTV.setVisibility(info.followedByMe ? View.VISIBLE : View.GONE);
        } else {
            followIV.setVisibility(View.GONE);
            followedTV.setVisibility(View.GONE);
        }
    }

    private void initZanView(final HomeModel.PromotUserInfo info) {
        if (info.zans != null && !info.zans.isEmpty()) {
            recmdFavLV.setVisibility(View.VISIBLE);
            recmdFavLV.setFavorites(mImageLoader, info.zans);
        } else {
            recmdFavLV.setVisibility(View.GONE);
        }
    }

    private void initCommentView(HomeModel.PromotUserInfo info) {
        // Posted so the spinner turns on after layout. uiHandler turns it off when the first page
        // arrives.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });
        RecommendModel.getComments(RemarkActivity.this, uiHandler, info.pid, mPageIndex);
    }

    private void updateContactState(HomeModel.PromotUserInfo info) {
        // The result is written both to the in-memory contact map and to the database through
        // ContactDao.
        Map<String, SalamContact> localUsers = SalamApplication.getInstance().getContactList();
        SalamContact salamContact = new SalamContact();
        salamContact.setUsername(info.userName);
        salamContact.setUid(info.uid);
        salamContact.setNick(info.nickName);
        salamContact.setAvatar(info.avatar);
        // a friend stays a friend, and the header is the one the contact lists sort by
        salamContact.setIsFriend(localUsers.containsKey(info.userName) && localUsers.get(info.userName).isFriend());
        String nickName = TextUtils.isEmpty(info.nickName) ? info.userName : info.nickName;
        // The header is the upper-cased first letter of the pinyin target of the first character
        // of the display name. The name must not be empty, because substring(0, 1) throws on an
        // empty string.
        salamContact.setHeader(HanziToPinyin.getInstance().get(nickName.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase());
        char header = salamContact.getHeader().toLowerCase().charAt(0);
        // Any header outside a to z becomes "#". For example, a header of "7" lowers to '7', which
        // is outside the range, so it becomes "#"; "L" lowers to 'l' and stays "L".
        if (header < 'a' || header > 'z') {
            salamContact.setHeader("#");
        }
        // Replaces any existing entry for this user name, so following the same user twice leaves
        // one contact.
        localUsers.put(info.userName, salamContact);
        ContactDao dao = new ContactDao(this);
        dao.saveContact(salamContact);
    }

    /**
     * Tapping a comment switches the input into reply mode: the next send replies to that comment,
     * and the back key leaves this mode.
     */
    private CommentListView.CommentClickListener mListener = new CommentListView.CommentClickListener() {
        @Override
        public void onCommentClicked(HomeModel.CommentInfo info) {
            //update cid
            String userName = info.nickName;
            if (userName == null || userName.isEmpty()) {
                // Falls back to the phone when the nickname is null or empty, so the hint always
                // names the commenter.
                userName = info.phone;
            }
            mCid = info.cid;
            remarkET.setHint("回复" + userName + ":");
            remarkET.requestFocus();
        }
    };

    /******************************Network handler**********************************/

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Comment pages arrive as a LinkedHashMap, which keeps the order in which the server
            // sent them. mListener is passed on so every row can start a reply. The spinner stops
            // on failure too.
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                LinkedHashMap<String, HomeModel.CommentInfo> comments = (LinkedHashMap<String, HomeModel.CommentInfo>)msg.obj;
                commentLV.addComments(comments, mListener);
            }
            mRefreshLayout.setRefreshing(false);
        }
    };

    private Handler commentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only on success is the new comment appended and the input cleared. After a failure
            // the text stays for another try.
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                HomeModel.CommentInfo comment = (HomeModel.CommentInfo)msg.obj;
                commentLV.addComment(comment);
                remarkET.setText("");
            }
            mRefreshLayout.setRefreshing(false);
        }
    };

    private Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The reply is not inserted directly. Instead the comment page is fetched again, using
            // the pid stored on the gallery view's tag.
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                remarkET.setText("");
                String pid = (String)galleryPV.getTag();
                RecommendModel.getComments(RemarkActivity.this, uiHandler, pid, mPageIndex);
            }
            // Reply mode ends whether or not the reply succeeded. After a failure the text stays,
            // but the next send creates a top-level comment.
            mCid = null;
            mRefreshLayout.setRefreshing(false);
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the gallery downloads started in init when the screen is no longer visible.
        mGalleryLoader.cancelTask();
        System.gc();
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves reply mode and clears the hint. A later press closes
        // the screen.
        if(mCid != null) {
            mCid = null;
            remarkET.setHint("");
        } else {
            super.onBackPressed();
        }
    }
}
