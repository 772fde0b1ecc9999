/*
 * Lists the users the current user follows and lets each one be unfollowed from its row. It reuses
 * the fans layout and its view ids. containerView starts the spinner and asks CareModel for the
 * followed contacts through a listener; a success hands the list to the adapter, and an error only
 * stops the spinner. A successful unfollow removes the item from the adapter's list and rebinds
 * it, without touching the local contact map or database.
 */
package com.al.salam.ui.profile;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.model.CareModel;
import com.al.salam.model.FriendModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.BitmapCache;
import com.al.salam.widget.TwoLineActionRow;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

public class FollowsActivity extends TitlebarActivity {
	
	private ImageLoader mImageLoader;
	private FollowsAdapter mAdapter;
	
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
		return getString(R.string.profile_follow_text);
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
	protected OnClickListener rightAreaClickListener() {
		return null;
	}

	@Override
	protected View containerView() {
		mImageLoader = new ImageLoader(Volley.newRequestQueue(this, new HurlStack(MobileWebApi::serverUrl)), new BitmapCache());
		mAdapter = new FollowsAdapter();
		// Same layout and ids as FansActivity; only the data source and the row action differ.
		View contentView = LayoutInflater.from(this).inflate(R.layout.activity_fans, null);
		final SwipeRefreshLayout srl = (SwipeRefreshLayout) contentView.findViewById(R.id.fansSwipeRL);
		ListView lv = (ListView) contentView.findViewById(R.id.fansLV);
		lv.setAdapter(mAdapter);
		srl.post(new Runnable() {
			@Override
			public void run() {
				srl.setRefreshing(true);
			}
		});
		CareModel.getMyFollowedUsers(this, null, new CareModel.GetFollowedListener() {
			@Override
			public void onError() {
				// On error the spinner stops and the list keeps whatever it held, which is empty
				// on the first load.
				srl.post(new Runnable() {
					@Override
					public void run() {
						srl.setRefreshing(false);
					}
				});
			}
			@Override
			public void onGetFollowed(final ArrayList<SalamContact> salamContacts) {
				Handler handler = new Handler();
				// The list swap, rebind and spinner stop run together in one posted runnable, so
				// the spinner stops only once the new rows are bound.
				handler.post(new Runnable() {
					@Override
					public void run() {
						mAdapter.setFollows(salamContacts);
						mAdapter.notifyDataSetChanged();
						srl.setRefreshing(false);
					}
				});
			}
		});
		return contentView;
	}
	
	private class FollowsAdapter extends BaseAdapter {
		
		private ArrayList<SalamContact> mPeoples;
		
		public FollowsAdapter() {
			mPeoples = new ArrayList<SalamContact>();
		}
		
		public void setFollows(ArrayList<SalamContact> peoples) {
			// Keeps the given list itself, and unfollow replies later remove items from it in
			// place.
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
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = LayoutInflater.from(FollowsActivity.this).inflate(R.layout.discover_post_layout, viewGroup, false);
				((TwoLineActionRow)view).setImageLoader(mImageLoader);
			}
			final TwoLineActionRow row = (TwoLineActionRow)view;
			final SalamContact info = mPeoples.get(i);
			row.useCircleImageView(true, info.getAvatar());
			String username = info.getUsername();
			if (!TextUtils.isEmpty(info.getNick())) {
				username = info.getNick();
			}
			row.setPrimaryText(username);
			row.setSecondaryText(null, false);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					OtherProfileActivity.launchActivity(FollowsActivity.this, info.getUsername());
				}
			});
			// There is no follow branch, because every listed contact is one the user follows, so
			// each row offers only unfollow.
			row.setRightImageResId(R.drawable.cancel_fans, new OnClickListener() {
				@Override
				public void onClick(View view) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("phone", info.getUsername());
					FriendModel.unFollowUser(FollowsActivity.this, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.arg1 == MobileWebApi.SUCCESS) {
								// Removal is by the contact object captured for this row, so it
								// does not depend on positions, which may have shifted while the
								// request was out.
								mPeoples.remove(info);
								notifyDataSetChanged();
							}
						}
					}, params);
				}
			});
			return view;
		}
		
	}
	
}
