/*
 * Shows one discover post: it fetches the post's detail by id, fills in the text views, downloads
 * the post's media into a list of thumbnails, and loads and sends comments. launchActivity stores
 * the post id in a static cache and passes only the cache key in the intent. containerView reads
 * the id back, inflates the layout and requests the detail; the detail handler then calls init,
 * which sets up the gallery, starts the downloads, loads page 1 of comments and wires the send and
 * refresh actions. Download callbacks arrive in onImageLoader and append thumbnails. mCid is
 * shared state: tapping a comment sets it, it turns the next send into a reply, and the reply
 * handler or a back press clears it.
 */
package com.al.salam.ui.discover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.DiscoverModel;
import com.al.salam.model.DiscoverModel.DiscoverPostDetailItem;
import com.al.salam.model.HomeModel;
import com.al.salam.model.RecommendModel;
import com.al.salam.ui.ImageShowActivity;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.ui.VideoPlayActivity;
import com.al.salam.utils.FileUtils;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.GalleryDownLoader.DownloadType;
import com.al.salam.utils.GalleryDownLoader.GalleryInfo;
import com.al.salam.utils.SalamAudioPlayer;
import com.al.salam.utils.SmallActivityCache;
import com.al.salam.widget.CommentListView;
import com.al.salam.widget.CommentListView.CommentClickListener;
import com.al.salam.widget.DispatchSwipyRefreshLayout;
import com.al.salam.widget.ExpandListView;
import com.al.salam.widget.SharePopupWindow;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiscoverDetailActivity extends TitlebarActivity implements GalleryDownLoader.onImageLoaderListener {

    /**
     * Intent extra name under which launchActivity stores the cache key and containerView looks it
     * up.
     */
    private final static String KEY = "DiscoverDetailActivity";

    /**
     * Static, so every instance shares it: launchActivity stores the post id here and only the
     * returned long key travels in the intent.
     */
    static SmallActivityCache<String> sStoryHashMap = new SmallActivityCache<String>();

    /**
     * Post id resolved from the cache in containerView and used by the share button; it stays null
     * when the intent carries no key.
     */
    private String mPid;
    /**
     * Id of the comment being replied to. When it is non-null, the send button calls replyComment
     * with it as reply_id; otherwise it calls createComments.
     */
    private String mCid;

    private ExpandListView mGalleryLV;
    private GalleryDownLoader mGalleryLoader;
    /**
     * The post's media list. onImageLoader matches download callbacks against it by url, and
     * onDestroy uses it to recycle the bitmaps.
     */
    private List<GalleryInfo> mGalleryInfos;

    private ImageView mDefaultIV;
    private TextView mNoteTV;
    private TextView mDateTV;
    private TextView mLocationTV;

    private CommentListView mCommentLV;
    private Button mSendBtn;
    private EditText mCommentET;

    private CustomAdapter mAdapter;

    private DispatchSwipyRefreshLayout mRefreshLayout;

    /**
     * Enters reply mode: it records the tapped comment's cid and puts the commenter's name in the
     * input hint. If the nickname is null or empty, the phone number is shown instead.
     */
    private CommentClickListener mListener = new CommentClickListener() {
        @Override
        public void onCommentClicked(HomeModel.CommentInfo comment) {
            String nickName = comment.nickName;
            if (nickName == null || nickName.isEmpty()) {
                nickName = comment.phone;
            }

            mCid = comment.cid;
            mCommentET.setHint("回复" + nickName + ":");
            mCommentET.requestFocus();
        }
    };

    /**
     * Result of a new comment. On success the returned comment is appended locally without a
     * refetch and the input is cleared. The refresh spinner stops whether or not the call
     * succeeded.
     */
    private Handler commentHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                HomeModel.CommentInfo comment = (HomeModel.CommentInfo) msg.obj;
                mCommentLV.addComment(comment);
                mCommentET.setText("");
            }
            mRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Receives a page of comments as an insertion-ordered map keyed by string. It passes mListener
     * so that tapping any of the added rows can start a reply.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                LinkedHashMap<String, HomeModel.CommentInfo> comments =
                        (LinkedHashMap<String, HomeModel.CommentInfo>) msg.obj;

                mCommentLV.addComments(comments, mListener);
            }

            mRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Result of a reply. On success it refetches page 1 instead of appending; the pid comes from
     * the gallery list's tag, which init sets. mCid is cleared even on failure, so after a failed
     * reply the next send posts a new comment.
     */
    private Handler replyHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.arg1 == MobileWebApi.SUCCESS) {
                mCommentET.setText("");
                String pid = (String) mGalleryLV.getTag();
                RecommendModel.getComments(DiscoverDetailActivity.this,
                        uiHandler, pid, 1);
            }

            mCid = null;
            mRefreshLayout.setRefreshing(false);
        }
    };

    public static void launchActivity(Context context, String pid) {
        // put returns the long key, and containerView later exchanges it for the pid.
        Long key = sStoryHashMap.put(pid);
        Intent intent = new Intent(context, DiscoverDetailActivity.class);
        intent.putExtra(KEY, key);
        context.startActivity(intent);
    }

    @Override
    protected String centerTitleString() {
        // No title at creation; init sets the poster's name as the title once the detail arrives.
        return null;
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
    protected String rightTextString() {
        return getString(R.string.discover_detail_share);
    }

    @Override
    protected int rightImageResId() {
        return 0;
    }

    @Override
    protected OnClickListener rightAreaClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                showShare(mPid);
            }
        };
    }

    /**
     * Builds the post's web page url from the pid and shows the share popup anchored to the main
     * layout. Each of the four platform entries calls the private overload with silent set to true
     * and that platform's name; clicks on any other view id do nothing.
     */
    public void showShare(final String pid) {
        ShareSDK.initSDK(this);
        final String url = "https://203.0.113.10:8809/html/post?pid="
                + pid;

        SharePopupWindow menuWindow = new SharePopupWindow(this);
        OnClickListener listener = new OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.shareWechatTV:
                        showShare(url, true, Wechat.NAME);
                        break;
                    case R.id.shareWechatFriendTV:
                        showShare(url, true, WechatMoments.NAME);
                        break;
                    case R.id.shareQQzoneTV:
                        showShare(url, true, QZone.NAME);
                        break;
                    case R.id.shareSinaWeboTV:
                        showShare(url, true, SinaWeibo.NAME);
                        break;
                }
            }
        };
        menuWindow.setClickListener(listener);
        menuWindow.showAtLocation((View) findViewById(R.id.discoverDetailMainRL),
                Gravity.RIGHT, 0, 0);
    }

    /**
     * Configures a one-key share that uses the same url as title link, content link and site url,
     * with the app name as title and a fixed icon image. The platform is set only when it is
     * non-null.
     */
    private void showShare(String url, boolean silent, String platform) {
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(getString(R.string.app_name));
        oks.setTitleUrl(url);
        oks.setSilent(silent);
        oks.setImageUrl("https://203.0.113.10:8809/icon.jpg");
        oks.setText(getString(R.string.share_text));
        oks.setDialogMode();
        oks.disableSSOWhenAuthorize();
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.setUrl(url);
        oks.setSiteUrl(url);
        oks.show(this);
    }

    /**
     * Returns null, after calling finish, when the intent lacks KEY. Views are looked up here, but
     * their listeners are attached in init, because they need the loaded detail item. If the
     * detail request fails, the activity finishes.
     */
    @Override
    protected View containerView() {
        View view = null;

        Bundle extras = getIntent().getExtras();
        mPid = null;
        if (extras != null && extras.containsKey(KEY)) {
            mPid = sStoryHashMap.get(extras.getLong(KEY));
            mGalleryLoader = SalamApplication.getInstance().getGalleryLoader();

            view = LayoutInflater.from(this).inflate(R.layout.activity_discover_detail, null);
            mRefreshLayout = (DispatchSwipyRefreshLayout) view.findViewById(R.id.discoverDetailSRL);

            mGalleryLV = (ExpandListView) view.findViewById(R.id.discoverDetailLV);
            mDefaultIV = (ImageView) view.findViewById(R.id.discoverDetailIV);
            mNoteTV = (TextView) view.findViewById(R.id.discoverDetailNoteTV);
            mDateTV = (TextView) view.findViewById(R.id.discoverDetailDateTV);
            mLocationTV = (TextView) view.findViewById(R.id.discoverDetailLocationTV);
            mCommentLV = (CommentListView) view.findViewById(R.id.discoverDetailCommentLV);
            mCommentET = (EditText) view.findViewById(R.id.discoverDetailCommentET);
            mSendBtn = (Button) view.findViewById(R.id.discoverDetailCommentSendBtn);

            // The detail arrives asynchronously, so until this handler runs the views show their
            // layout defaults.
            DiscoverModel.getPostDetail(DiscoverDetailActivity.this, new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        DiscoverPostDetailItem info = (DiscoverPostDetailItem) msg.obj;
                        DiscoverDetailActivity.this.init(info);
                    } else {
                        DiscoverDetailActivity.this.finish();
                    }
                }
            }, mPid);
        } else {
            finish();
        }
        return view;
    }

    /**
     * Fills the header from the detail. The title prefers the nickname and falls back to the user
     * name when the nickname is empty. The pid is stored as the gallery list's tag so that
     * replyHandler can refetch comments.
     */
    private void init(final DiscoverPostDetailItem info) {
        mGalleryLV.setTag(info.pid);
        String username;
        if(!TextUtils.isEmpty(info.nickName)) {
            username = info.nickName;
        } else {
            username = info.userName;
        }
        setCenterTitleTV(username);
        mLocationTV.setText(info.location);
        mNoteTV.setText(info.content);
        mDateTV.setText(info.date);

        // With media, the list replaces the default image and starts with an empty adapter.
        // Thumbnails are appended in the order the download callbacks arrive, not in the order of
        // galleryInfos.
        if (info.galleryInfos != null && !info.galleryInfos.isEmpty()) {
            mGalleryInfos = info.galleryInfos;
            mGalleryLV.setVisibility(View.VISIBLE);
            mDefaultIV.setVisibility(View.GONE);

            mAdapter = new CustomAdapter();
            mGalleryLV.setAdapter(mAdapter);

            // Passes this activity as listener, so each finished download comes back through
            // onImageLoader.
            mGalleryLoader.downloadFiles(info.galleryInfos, this);
        } else {
            mGalleryLV.setVisibility(View.GONE);
            mDefaultIV.setVisibility(View.VISIBLE);
        }

        initCommentView(info.pid);

        // Sends the trimmed input and shows a toast when it is empty. The hint is cleared before
        // the request, and mCid decides whether the request is a reply or a new comment.
        mSendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = mCommentET.getText().toString().trim();
                if(comment != null && !TextUtils.isEmpty(comment)) {
                    mCommentET.setHint("");
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pid", info.pid);
                    params.put("content", comment);
                    if (mCid != null) {
                        params.put("reply_id", mCid);
                        RecommendModel.replyComment(DiscoverDetailActivity.this,
                                replyHandler, params);
                    } else {
                        RecommendModel.createComments(DiscoverDetailActivity.this,
                                commentHandler, params);
                    }
                } else {
                    Toast.makeText(DiscoverDetailActivity.this, R.string.home_remark_cannot_be_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Pulling to refresh always reloads page 1 through uiHandler, which stops the spinner.
        mRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                mRefreshLayout.setRefreshing(true);
                RecommendModel.getComments(DiscoverDetailActivity.this, uiHandler, info.pid, 1);
            }
        });
    }

    /**
     * setRefreshing is posted to the layout's queue so it runs on a later UI pass; uiHandler turns
     * the spinner off when the first page arrives.
     */
    private void initCommentView(final String pid) {
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });

        RecommendModel.getComments(this, uiHandler, pid, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader is only set when the activity was started with a post key. It is the app's
        // shared loader, so only this post's bitmaps are recycled, not those the main screen shows.
        if (mGalleryLoader != null) {
            mGalleryLoader.cancelTask();
            if (mGalleryInfos != null) {
                mGalleryLoader.recycleBitmaps(mGalleryInfos);
            }
        }
        // Only requests a collection after the recycle; the runtime may ignore it.
        System.gc();
    }

    /**
     * A first back press while replying leaves reply mode by clearing mCid and the hint; a back
     * press outside reply mode closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (mCid != null) {
            mCid = null;
            mCommentET.setHint("");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Scans every media entry for the url, so a url listed twice yields two thumbnails. Images are
     * shown as they are; video and audio entries get the play overlay.
     */
    @Override
    public void onImageLoader(String url, Bitmap bitmap) {
        for(GalleryInfo info : mGalleryInfos) {
            if(info.url.equals(url)) {
                if (info.type == DownloadType.TYPE_IMAGE) {
                    addImageView(bitmap, info.url, info.type);
                } else {
                    addOverlap(bitmap, info.url, info.type);
                }
            }
        }
    }

    /**
     * Copies the frame into a mutable RGB_565 bitmap so the canvas can draw on it without touching
     * the source. It shades the whole frame gray at alpha 125 of 255, then centres the play icon.
     * For example, a 400x300 frame with a 100x100 icon gives left = 200 - 50 = 150 and top = (300
     * - 100) / 2 = 100.
     */
    private void addOverlap(Bitmap bitmap, String url, DownloadType type) {
        Bitmap backBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        Bitmap foreBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.video_play_overlap).copy(Bitmap.Config.ARGB_4444, true);

        Canvas canvas = new Canvas(backBitmap);
        int top = (backBitmap.getHeight() - foreBitmap.getHeight()) / 2;
        int left = (backBitmap.getWidth() / 2) - (foreBitmap.getWidth() / 2);

        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setAlpha(125);
        canvas.drawRect(0, 0, backBitmap.getWidth(), backBitmap.getHeight(), paint);

        canvas.drawBitmap(foreBitmap, left, top, new Paint());

        addImageView(backBitmap, url, type);
    }

    private void addImageView(Bitmap bitmap, String url, DownloadType type) {
        CustomItem item = new CustomItem();
        item.bitmap = bitmap;
        item.url = url;
        item.type = type;

        // The list is refreshed after every single download, so thumbnails appear one by one.
        mAdapter.addItem(item);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Derives the cached file name by stripping every character except letters, digits and dots,
     * e.g. "a/b-c.jpg" becomes "abc.jpg". A missing or zero-length file shows a toast instead of
     * opening the viewer.
     */
    private void showImage(String url) {
        FileUtils fileUtil = new FileUtils(this);

        String filename = url.replaceAll("[^A-Za-z0-9\\.]", "");
        if(!fileUtil.isFileExists(filename) || fileUtil.getFileSize(filename) == 0) {
            Toast.makeText(this, "图片不存在！", Toast.LENGTH_SHORT).show();
        } else {
            String filePath = fileUtil.getFilePath(filename);
            ImageShowActivity.launchActivity(this, filePath);
        }
    }

    /**
     * Uses the same file name scheme as showImage, and hands an existing, non-empty file to the
     * video player.
     */
    private void showVideo(String url) {
        FileUtils fileUtil = new FileUtils(this);

        String filename = url.replaceAll("[^A-Za-z0-9\\.]", "");
        if(!fileUtil.isFileExists(filename) || fileUtil.getFileSize(filename) == 0) {
            Toast.makeText(this, "视频不存在！", Toast.LENGTH_SHORT).show();
        } else {
            String filePath = fileUtil.getFilePath(filename);
            VideoPlayActivity.launchActivity(this, filePath);
        }
    }

    /**
     * Uses the same file name scheme and existence check, and plays the file through the shared
     * audio player instance.
     */
    private void playAudio(String url) {
        FileUtils fileUtil = new FileUtils(this);

        String filename = url.replaceAll("[^A-Za-z0-9\\.]", "");
        if(!fileUtil.isFileExists(filename) || fileUtil.getFileSize(filename) == 0) {
            Toast.makeText(this, "音频不存在！", Toast.LENGTH_SHORT).show();
        } else {
            String filePath = fileUtil.getFilePath(filename);
            SalamAudioPlayer.getInstance().playAudio(this, filePath);
        }
    }

    /**
     * Holds the thumbnails in arrival order; an item's id is simply its position.
     */
    private class CustomAdapter extends BaseAdapter {

        private List<CustomItem> items = new ArrayList<CustomItem>();

        public CustomAdapter() {
        }

        public void addItem(CustomItem item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                view = LayoutInflater.from(DiscoverDetailActivity.this).inflate(
                        R.layout.discover_detail_photo_item, viewGroup, false);
            }

            final CustomItem item = items.get(i);
            ImageView iv = (ImageView) view;
            iv.setImageBitmap(item.bitmap);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (item.type) {
                        case TYPE_IMAGE:
                            showImage(item.url);
                            break;
                        case TYPE_VIDEO:
                            showVideo(item.url);
                            break;
                        case TYPE_AUDIO:
                            playAudio(item.url);
                            break;
                    }
                }
            });
            return view;
        }
    }

    /**
     * One thumbnail row: the bitmap shown, plus the url and type that the click handler uses to
     * find the cached file and choose the viewer.
     */
    private class CustomItem {
        String url;
        Bitmap bitmap;
        DownloadType type;
    }
}
