/*
 * Backs the recommended-posts feed: each row shows one HomeModel.PromotUserInfo with its avatar,
 * name, text, photo gallery, like and comment lists, and follow buttons. Items are appended with
 * addFriendItems and cleared with clearAllItems. setListView registers the adapter as the list's
 * scroll listener, and that listener keeps the visible window in mFirstVisibleItem and
 * mVisibleItemCount. Binding a row with photos uses this window to recycle the bitmaps of posts
 * outside it before starting new downloads, and recycle() refreshes the galleries inside it.
 * Follow and unfollow clicks call the server, then keep the shared contact map and ContactDao in
 * step through updateContactState.
 */
package com.al.salam.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.database.contact.ContactDao;
import com.al.salam.model.FriendModel;
import com.al.salam.model.HomeModel;
import com.al.salam.ui.MainActivity;
import com.al.salam.ui.home.RemarkActivity;
import com.al.salam.ui.profile.OtherProfileActivity;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.SalamAudioPlayer;
import com.al.salam.utils.SalamReference;
import com.al.salam.widget.CommentListView;
import com.al.salam.widget.FavoriteListView;
import com.al.salam.widget.GalleryPhotoView;
import com.al.salam.widget.RecommendToolView;
import com.android.volley.toolbox.ImageLoader;
import com.easemob.util.HanziToPinyin;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 推荐Adapter
 */
public class RecommendListAdpater extends BaseAdapter implements AbsListView.OnScrollListener {

    private Context mContext;
    private ArrayList<HomeModel.PromotUserInfo> mUsers;
    /**
     * Cleared at the start of each getView; follow and unfollow requests each send a map of their
     * own.
     */
    private HashMap<String, String> mFollowMap;

    private LayoutInflater mInflater;
    /**
     * One downloader is shared by all rows, so binding a row cancels whatever gallery download is
     * in progress.
     */
    private GalleryDownLoader mGalleryDownLoader;
    /**
     * Set only by onScroll; both stay 0 until the list first reports a scroll, and they define the
     * window used for recycling.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;

    /**
     * Set by setListView; recycle() dereferences it, so setListView must be called first.
     */
    private ListView mListView;
    private ImageLoader mImageLoader;


    public RecommendListAdpater(Context context, GalleryDownLoader galleyDownloader, ImageLoader imageLoader) {
        mContext = context;
        mUsers = new ArrayList<HomeModel.PromotUserInfo>();
        mFollowMap = new HashMap<>();
        mInflater = LayoutInflater.from(mContext);
        mGalleryDownLoader = galleyDownloader;
        mImageLoader = imageLoader;
    }

    public void setListView(ListView listView) {
        this.mListView = listView;
        // Replaces any scroll listener set on the list before.
        mListView.setOnScrollListener(this);
    }

    public void addFriendItems(ArrayList<HomeModel.PromotUserInfo> items) {
        // Does not call notifyDataSetChanged; the caller must do so.
        mUsers.addAll(items);
    }

    public void clearAllItems() {
        mUsers.clear();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // Both kinds of active scrolling stop any playing audio; an idle list leaves it
            // playing.
            case SCROLL_STATE_FLING: {
                SalamAudioPlayer.getInstance().stopAudio();
                break;
            }

            case SCROLL_STATE_IDLE: {
                break;
            }

            case SCROLL_STATE_TOUCH_SCROLL: {
                SalamAudioPlayer.getInstance().stopAudio();
                break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        mFollowMap.clear();
        ViewHolder holder;
        if (null == convertView) {
            // Inflated without a parent, so the item's root layout params are not applied from the
            // list.
            convertView = mInflater.inflate(R.layout.fragment_recommend_item, null);
            holder = new ViewHolder();

            holder.circleView = (CircleImageView) convertView.findViewById(R.id.recmdCIV);
            holder.nameTV = (TextView) convertView.findViewById(R.id.recmdNameTV);
            holder.levelTV = (TextView) convertView.findViewById(R.id.recmdLevelTV);
            holder.dateTV = (TextView) convertView.findViewById(R.id.recmdDateTV);
            holder.followIV = (ImageView) convertView.findViewById(R.id.recmdFollowIV);
            holder.unFollowIV = (ImageView) convertView.findViewById(R.id.recmdUnFollowIV);
            holder.galleryPV = (GalleryPhotoView) convertView.findViewById(R.id.recmdGalleryPV);
            holder.noteTV = (TextView) convertView.findViewById(R.id.recmdNoteTV);
            holder.locationTV = (TextView) convertView.findViewById(R.id.recmdLocationTV);
            holder.recmdToolView = (RecommendToolView) convertView.findViewById(R.id.recmdToolView);
            holder.recmdFavLV = (FavoriteListView) convertView.findViewById(R.id.recmdFavListView);
            holder.commentLV = (CommentListView) convertView.findViewById(R.id.recmdCommentLV);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final HomeModel.PromotUserInfo info = mUsers.get(position);
        // The post id tag does two jobs: follow callbacks check it to see whether this recycled
        // view still shows the same post, and recycle() finds the gallery with findViewWithTag.
        holder.galleryPV.setTag(info.pid);
        holder.circleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OtherProfileActivity.launchActivity(mContext, info.userName);
            }
        });

        // The default image is used both while loading and on error; the avatar is fetched at
        // 80x80, center-cropped.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.circleView,
                R.drawable.default_image, R.drawable.default_image);
        // The avatar is requested on every bind; the request goes through the shared ImageLoader
        // passed in by the constructor.
        mImageLoader.get(info.avatar, listener, 80, 80, ImageView.ScaleType.CENTER_CROP);

        // An empty or null nickname falls back to the user name.
        String showName = (!TextUtils.isEmpty(info.nickName) ? info.nickName : info.userName);
        holder.nameTV.setText(showName);
        holder.levelTV.setText(info.level);
        holder.dateTV.setText(info.date);
        holder.locationTV.setText(info.location);
        holder.noteTV.setText(info.content);

        specialForHolder(holder, info);

        return convertView;
    }

    private void specialForHolder(final ViewHolder holder, final HomeModel.PromotUserInfo info) {
        // Rebinding sets a new listener each time, so callbacks always act on the post now in this
        // row.
        holder.recmdToolView.initZan(info.zanedByme);
        // Share and More show their popups on the activity that hosts this adapter.
        holder.recmdToolView.setListener(info.uid, info.pid, new RecommendToolView.RecommendToolListener() {

            @Override
            public void onFavoriteChanged(boolean isFavorite) {
                // The model is updated first, so a later rebind shows the same like state that the
                // list now shows.
                info.zanedByme = isFavorite;
                if (isFavorite) {
                    // The current user's id and avatar come from SalamReference, added to or
                    // removed from the like avatars.
                    holder.recmdFavLV.addFavorite(mImageLoader, SalamReference.getInstance(mContext).getUserId(), SalamReference.getInstance(mContext).getAvatar());
                } else {
                    holder.recmdFavLV.removeFavorite(SalamReference.getInstance(mContext).getUserId());
                }
            }

            @Override
            public void onShareClicked() {
                MainActivity.showShare((Activity) mContext, info.pid);
            }

            @Override
            public void onMoreClicked() {
                MainActivity.showMoreDialog((Activity) mContext, info.uid, info.pid, info.collected);
            }

            @Override
            public void onCommentClicked() {
                RemarkActivity.launchActivity(mContext, info);
            }
        });

        if (info.galleryInfos != null && !info.galleryInfos.isEmpty()) {
            holder.galleryPV.setVisibility(View.VISIBLE);

            // Bitmaps outside the visible window are recycled, then the shared downloader's
            // current task is cancelled before this post's images are queued.
            recycleGallery(mFirstVisibleItem, mVisibleItemCount);
            mGalleryDownLoader.cancelTask();
            holder.galleryPV.downloadImages(mGalleryDownLoader, info.galleryInfos);
        } else {
            holder.galleryPV.setVisibility(View.GONE);
        }

        // Follow buttons appear only on other users' posts; both are hidden on the signed-in
        // user's own posts.
        if (!info.userName.equals(SalamApplication.getInstance().getUserName())) {
            // Both listeners are set on every bind, so the button shown after a follow or unfollow works at once.
                holder.followIV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each click builds its own request map keyed by "phone" holding the
                        // poster's user name.
                        HashMap<String, String> followMap = new HashMap<String, String>();
                        followMap.put("phone", info.userName);
                        FriendModel.followUser(mContext, new Handler() {
                            public void handleMessage(Message msg) {
                                if (msg.arg1 == MobileWebApi.SUCCESS) {
                                    // By the time the server replies, the view may have been
                                    // reused for another post; buttons are toggled only when the
                                    // gallery tag still matches this post id.
                                    if (info.pid.equals(holder.galleryPV.getTag())) {
                                        holder.followIV.setVisibility(View.GONE);
                                        holder.unFollowIV.setVisibility(View.VISIBLE);
                                    }
                                    // The model flag is set whatever row now shows, so the next
                                    // bind shows the right button.
                                    info.followedByMe = true;

                                    updateContactState(info);
                                }
                            }
                        }, followMap);
                    }
                });
                holder.unFollowIV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> followMap = new HashMap<String, String>();
                        followMap.put("phone", info.userName);
                        FriendModel.unFollowUser(mContext, new Handler() {
                            public void handleMessage(Message msg) {
                                if (msg.arg1 == MobileWebApi.SUCCESS) {
                                    if (info.pid.equals(holder.galleryPV.getTag())) {
                                        holder.followIV.setVisibility(View.VISIBLE);
                                        holder.unFollowIV.setVisibility(View.GONE);
                                    }
                                    info.followedByMe = false;

                                    updateContactState(info);
                                }
                            }
                        }, followMap);
                    }
                });

            // Exactly one of the two buttons is visible, chosen from followedByMe.
            holder.followIV.setVisibility(info.followedByMe ? View.GONE : View.VISIBLE);
            holder.unFollowIV.setVisibility(info.followedByMe ? View.VISIBLE : View.GONE);
        } else {
            holder.followIV.setVisibility(View.GONE);
            holder.unFollowIV.setVisibility(View.GONE);
        }

        // The like list is filled even when hidden, so it never keeps the likes of the previous
        // post bound to this view.
        if (info.zans != null && !info.zans.isEmpty()) {
            holder.recmdFavLV.setVisibility(View.VISIBLE);
        } else {
            holder.recmdFavLV.setVisibility(View.GONE);
        }
        holder.recmdFavLV.setFavorites(mImageLoader, info.zans);

        if (info.recentComments != null && !info.recentComments.isEmpty()) {
            holder.commentLV.setVisibility(View.VISIBLE);
            holder.commentLV.updateComments(info.recentComments);
        } else {
            holder.commentLV.setVisibility(View.GONE);
        }
    }

    /**
     * Syncs the in-memory contact map and the database with the follow state. Unfollow removes the
     * contact only when it is not a friend. Follow creates or replaces the entry and keeps an
     * existing friend flag. An unfollowed user with no contact entry is left alone.
     */
    private void updateContactState(HomeModel.PromotUserInfo info) {
        ContactDao dao = new ContactDao(mContext);
        Map<String, SalamContact> localUsers = SalamApplication.getInstance().getContactList();
        if (!info.followedByMe && localUsers.containsKey(info.userName)) {
            SalamContact removeContact = localUsers.get(info.userName);
            if (!removeContact.isFriend()) {
                localUsers.remove(info.userName);
                dao.deleteContact(info.userName);
            }
        } else if (info.followedByMe) {
            SalamContact salamContact = new SalamContact();
            salamContact.setUsername(info.userName);
            salamContact.setUid(info.uid);
            salamContact.setNick(info.nickName);
            salamContact.setAvatar(info.avatar);
            // a friend stays a friend, so a later unfollow keeps the contact
            salamContact.setIsFriend(localUsers.containsKey(info.userName) && localUsers.get(info.userName).isFriend());
            String nickName = info.nickName;
            if (nickName == null || nickName.isEmpty()) nickName = info.userName;
            // Header is the upper-cased pinyin initial of the first character of the nickname, or
            // of the user name when there is no nickname; for example "alice" gives "A", and a
            // first letter outside a-z gives "#".
            salamContact.setHeader(HanziToPinyin.getInstance().get(nickName.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase());
            char header = salamContact.getHeader().toLowerCase().charAt(0);
            if (header < 'a' || header > 'z') {
                salamContact.setHeader("#");
            }

            // Replaces any existing entry for this user, so the refreshed nick and avatar are
            // kept.
            localUsers.put(info.userName, salamContact);
            dao.saveContact(salamContact);
        }
    }

    /**
     * Recycles bitmaps of posts before and after the visible window. Example: first=3, visible=4,
     * count=10 recycles items 0-2, then 7-9. When first is 0, the first loop does nothing and the
     * second loop is skipped.
     */
    private void recycleGallery(int firstVisibleItem, int visiableItems) {
        for (int index = 0; index != firstVisibleItem; ++index) {
            mGalleryDownLoader.recycleBitmaps(mUsers.get(index).galleryInfos);
        }

        if (firstVisibleItem != 0) {
            // Stops at the list end; the loop bound relies on first+visible never going past
            // getCount().
            for (int index = firstVisibleItem + visiableItems; index != getCount(); ++index) {
                mGalleryDownLoader.recycleBitmaps(mUsers.get(index).galleryInfos);
            }
        }
    }

    /**
     * Calls updateChildViews on the gallery of each visible post, found through the post id tag
     * set in getView; posts whose gallery view is not found are skipped.
     */
    public void recycle() {
        for (int i = mFirstVisibleItem; i != mFirstVisibleItem + mVisibleItemCount; ++i) {
            HomeModel.PromotUserInfo info = mUsers.get(i);
            GalleryPhotoView gv = (GalleryPhotoView) mListView.findViewWithTag(info.pid);
            if (gv != null) gv.updateChildViews();
        }
    }

    /**
     * Child views found once at inflation and stored as the row's tag, so reused rows skip the
     * findViewById calls.
     */
    class ViewHolder {
        public CircleImageView circleView;
        public TextView nameTV;
        public TextView levelTV;
        public TextView dateTV;
        public ImageView followIV;
        public ImageView unFollowIV;
        public GalleryPhotoView galleryPV;
        public TextView noteTV;
        public TextView locationTV;
        public RecommendToolView recmdToolView;
        public FavoriteListView recmdFavLV;
        public CommentListView commentLV;
    }
}
