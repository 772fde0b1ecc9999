/*
 * Shows a list of posts with a delete button on each row, binding each PeoplePostInfo to a reused
 * fragment_recommend_item row. The owner creates it with a GalleryDownLoader and a Volley
 * ImageLoader, calls setListView so onScroll records the visible window, and replaces the data
 * with addPostItems. getView fills the text and avatar and turns followIV into a delete button.
 * specialForHolder then sets the hidden tool bar, the gallery, the likes and the comments, and
 * recycleGallery passes posts outside the window to the downloader before a gallery loads. A
 * successful delete removes the row locally; tapping a row opens ProfileRemarkActivity.
 */
package com.al.salam.ui.adapter;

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
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.ProfileModel;
import com.al.salam.ui.profile.ProfileRemarkActivity;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.SalamReference;
import com.al.salam.widget.CommentListView;
import com.al.salam.widget.FavoriteListView;
import com.al.salam.widget.GalleryPhotoView;
import com.al.salam.widget.RecommendToolView;
import com.android.volley.toolbox.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyPostListAdpater extends BaseAdapter implements AbsListView.OnScrollListener {

	private Context mContext;

	private LayoutInflater mInflater;

	private GalleryDownLoader mGalleryDownLoader;

	private HashMap<String, String> mFollowMap;

	/**
	 * Backing list for every adapter method. addPostItems refills it in place, a successful delete
	 * removes one entry and recycle empties it.
	 */
	private ArrayList<ProfileModel.PeoplePostInfo> mPosts;

	private ImageLoader mImageLoader;

	private ListView mListView;

	/**
	 * Together with mVisibleItemCount, holds the window last reported by onScroll. Both stay 0
	 * until onScroll first runs, and recycleGallery reads them.
	 */
	private int mFirstVisibleItem;

	private int mVisibleItemCount;

	public MyPostListAdpater(Context context,
			GalleryDownLoader galleyDownloader, ImageLoader imageLoader) {
		mContext = context;
		mPosts = new ArrayList<ProfileModel.PeoplePostInfo>();
		mFollowMap = new HashMap<String, String>();
		mInflater = LayoutInflater.from(mContext);
		mGalleryDownLoader = galleyDownloader;
		mImageLoader = imageLoader;
	}

	/**
	 * Must be called for the window to be tracked. Without it recycleGallery always receives 0 and
	 * 0 and passes nothing to the downloader.
	 */
	public void setListView(ListView listView) {
		mListView = listView;
		mListView.setOnScrollListener(this);
	}

	/**
	 * Clears before adding, so each call replaces the whole list. The caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void addPostItems(ArrayList<ProfileModel.PeoplePostInfo> items) {
		mPosts.clear();
		mPosts.addAll(items);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Only stores the window. It is used the next time a row whose post has gallery images is
	 * bound.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
	}

	@Override
	public int getCount() {
		return mPosts.size();
	}

	@Override
	public Object getItem(int position) {
		return mPosts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift after a delete.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		mFollowMap.clear();

		ViewHolder holder = null;
		// A row is inflated only when none can be reused. Its views are looked up once and kept in
		// a ViewHolder on the row's tag.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.fragment_recommend_item,
					null);

			holder = new ViewHolder();

			holder.circleView = (CircleImageView) convertView
					.findViewById(R.id.recmdCIV);

			holder.nameTV = (TextView) convertView.findViewById(R.id.recmdNameTV);
			holder.levelTV = (TextView) convertView.findViewById(R.id.recmdLevelTV);
			holder.dateTV = (TextView) convertView.findViewById(R.id.recmdDateTV);
			holder.followIV = (ImageView) convertView
					.findViewById(R.id.recmdFollowIV);
			holder.galleryPV = (GalleryPhotoView) convertView
					.findViewById(R.id.recmdGalleryPV);
			holder.noteTV = (TextView) convertView.findViewById(R.id.recmdNoteTV);
			holder.locationTV = (TextView) convertView
					.findViewById(R.id.recmdLocationTV);
			holder.recmdToolView = (RecommendToolView) convertView
					.findViewById(R.id.recmdToolView);

			holder.recmdFavLV = (FavoriteListView) convertView.findViewById(R.id.recmdFavListView);
			holder.commentLV =  (CommentListView) convertView.findViewById(R.id.recmdCommentLV);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ProfileModel.PeoplePostInfo info = mPosts.get(position);

		// A listener is set on every bind because a reused row may have shown another post. It
		// captures the post bound now.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileRemarkActivity.launchActivity(mContext, info);
			}
		});

		// The delete callback keeps the position from bind time, not the post object.
		final int pos = position;
		
		holder.galleryPV.setTag(info.pid);
		
		// followIV is reused as the delete button here. Its image and listener are set on every
		// bind so a reused row deletes its current post.
		holder.followIV.setImageResource(R.drawable.post_delete_bg);
		holder.followIV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // The post id is sent as "pid" to ProfileModel.deletePost, which reports back
                // through this Handler.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("pid", info.pid);
                // The Handler is created inside onClick on the UI thread, so handleMessage runs on
                // the thread that runs getView.
                ProfileModel.deletePost(mContext, new Handler() {
                	@Override
					public void handleMessage(Message msg) {
                		// Only a reply whose arg1 equals MobileWebApi.SUCCESS changes the list.
                		// For example, with 5 posts and pos 2, entry 2 is removed, the former
                		// entries 3 and 4 become 2 and 3, and the list redraws.
                		if (msg.arg1 == MobileWebApi.SUCCESS) {
                			mPosts.remove(pos);
                			MyPostListAdpater.this.notifyDataSetChanged();
                		}
                	}
                }, params);
			}
		});
		
		// Shows default_image while loading and on error, and asks for an 80 by 80 CENTER_CROP
		// bitmap.
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.circleView,
				R.drawable.default_image, R.drawable.default_image);
		mImageLoader.get(info.avatar, listener, 80, 80,
				ImageView.ScaleType.CENTER_CROP);
		
		String username;

		// A null or zero-length nickName falls back to userName.
		if (!TextUtils.isEmpty(info.nickName)) {
			username = info.nickName;
		} else {
			username = info.userName;
		}

		holder.nameTV.setText(username);
		holder.levelTV.setText(info.level);
		holder.dateTV.setText(info.date);
		holder.locationTV.setText(info.location);
		holder.noteTV.setText(info.content);

		// Called on every bind so each optional section's visibility is set again for the current
		// post.
		specialForHolder(holder, info);

		return convertView;
	}

	/**
	 * Caches the row's child views. It has no unfollow view, and this adapter never sets
	 * followIV's visibility.
	 */
	class ViewHolder {

		public CircleImageView circleView;

		public TextView nameTV;

		public TextView levelTV;

		public TextView dateTV;

		public ImageView followIV;

		public GalleryPhotoView galleryPV;

		public TextView noteTV;

		public TextView locationTV;

		public RecommendToolView recmdToolView;

		public FavoriteListView recmdFavLV;

		public CommentListView commentLV;
	}

	/**
	 * Hides the tool bar but gives it a listener for this post. A like change adds or removes the
	 * current user's id and avatar from SalamReference in this row's like list.
	 */
	private void specialForHolder(final ViewHolder holder,
			final ProfileModel.PeoplePostInfo info) {

		holder.recmdToolView.setVisibility(View.GONE);
		holder.recmdToolView.initZan(false);
		holder.recmdToolView.setListener(info.uid, info.pid, new RecommendToolView.RecommendToolListener() {

			@Override
			public void onFavoriteChanged(boolean isFavorite) {
				if (isFavorite) {
					holder.recmdFavLV.addFavorite(mImageLoader, SalamReference
							.getInstance(mContext).getUserId(), SalamReference
							.getInstance(mContext).getAvatar());
				} else {
					holder.recmdFavLV.removeFavorite(SalamReference
							.getInstance(mContext).getUserId());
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

		// Recycling and the download happen only for a post with gallery images, and recycling
		// comes first.
		if (info.galleryInfos != null && !info.galleryInfos.isEmpty()) {
			holder.galleryPV.setVisibility(View.VISIBLE);
			recycleGallery(mFirstVisibleItem, mVisibleItemCount);
			holder.galleryPV.downloadImages(mGalleryDownLoader, info.galleryInfos);
		} else {
			holder.galleryPV.setVisibility(View.GONE);
		}
		
		// A null or empty like list hides that section. Otherwise the list is refilled.
		if (info.zans != null && !info.zans.isEmpty()) {
			holder.recmdFavLV.setVisibility(View.VISIBLE);
			holder.recmdFavLV.setFavorites(mImageLoader, info.zans);
		} else {
			holder.recmdFavLV.setVisibility(View.GONE);
		}

		// Comments follow the same rule: null or empty hides them.
		if (info.recentComments != null && !info.recentComments.isEmpty()) {
			holder.commentLV.setVisibility(View.VISIBLE);
			holder.commentLV.updateComments(info.recentComments);
		} else {
			holder.commentLV.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据ListView当前可见项的位置去回收不可见项的图片内存，避免内存过高造成OOM问题
	 * 
	 * @param firstVisibleItem
	 *            第一个可见条目位置
	 * @param visibleItemCount
	 *            可见条目数量
	 */
	private void recycleGallery(int firstVisibleItem, int visibleItemCount) {
		// Nothing happens unless the recorded first position is below the post count. With 8
		// posts, first 2 and count 3, posts 0 and 1 and posts 5 to 7 go to recycleBitmaps.
		if (firstVisibleItem < mPosts.size()) {
			for (int i = 0; i != firstVisibleItem; i++) {
				mGalleryDownLoader.recycleBitmaps(mPosts.get(i).galleryInfos);
			}
			// The tail is skipped when the window starts at 0.
			if (firstVisibleItem != 0) {
				for (int i = firstVisibleItem + visibleItemCount; i != this.getCount(); i++) {
					mGalleryDownLoader.recycleBitmaps(mPosts.get(i).galleryInfos);
				}
			}
		}
	}

	/**
	 * Empties the posts and notifies, so the list shows no rows.
	 */
	public void recycle() {
		mPosts.clear();
		notifyDataSetChanged();
	}
}
