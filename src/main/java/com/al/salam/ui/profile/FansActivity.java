/*
 * Shows the user's fans in a pull-to-refresh list and lets the user follow or unfollow each one
 * from its row. containerView builds the shared image loader and adapter, starts the spinner and
 * asks CareModel for the fans, and the reply fills the adapter. Each bound row picks a follow or
 * unfollow image from the item's isFollowedByMe flag. A successful FriendModel reply flips that
 * flag, updates the contact map and database through updateContactState, and rebinds the list.
 * Each load replaces the adapter's list rather than merging into it.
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
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.database.contact.ContactDao;
import com.al.salam.model.CareModel;
import com.al.salam.model.FriendModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.BitmapCache;
import com.al.salam.widget.TwoLineActionRow;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.easemob.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FansActivity extends TitlebarActivity {
	
	/**
	 * Created in containerView and handed to each newly inflated row, so all rows share one
	 * request queue and one bitmap cache.
	 */
	private ImageLoader mImageLoader;
	/**
	 * Also used by the follow and unfollow replies, which call notifyDataSetChanged on it to
	 * rebind rows after a flag flips.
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
		return getString(R.string.profile_fans_text);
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
		// The method reference is passed to HurlStack as its URL rewriter, and the loader pairs
		// the resulting queue with a BitmapCache for avatars.
		mImageLoader = new ImageLoader(Volley.newRequestQueue(this, new HurlStack(MobileWebApi::serverUrl)), new BitmapCache());
		mAdapter = new FansAdapter();
		View contentView = LayoutInflater.from(this).inflate(R.layout.activity_fans, null);
		final SwipeRefreshLayout srl = (SwipeRefreshLayout) contentView.findViewById(R.id.fansSwipeRL);
		ListView lv = (ListView) contentView.findViewById(R.id.fansLV);
		lv.setAdapter(mAdapter);
		// Posted rather than called directly, so the spinner is switched on in a later main-loop
		// pass, after this view has been returned.
		srl.post(new Runnable() {
			@Override
			public void run() {
				srl.setRefreshing(true);
			}
		});
		CareModel.getMyFans(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only a success reply replaces the list. On failure the old list stays, which is
				// empty on the first load, and the spinner is still stopped below.
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					@SuppressWarnings("unchecked")
					ArrayList<PeopleProfile> fans = (ArrayList<PeopleProfile>)msg.obj;
					// The adapter keeps this very list, not a copy. The list must be non-null,
					// since getCount calls size on it.
					mAdapter.setFans(fans);
					mAdapter.notifyDataSetChanged();
				}
				srl.setRefreshing(false);
			}
		});
		return contentView;
	}
	
	private class FansAdapter extends BaseAdapter {
		
		private ArrayList<PeopleProfile> mPeoples;
		
		/**
		 * Starts with an empty list so the ListView can ask for a count before the first reply
		 * arrives.
		 */
		public FansAdapter() {
			mPeoples = new ArrayList<PeopleProfile>();
		}
		
		public void setFans(ArrayList<PeopleProfile> peoples) {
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
			// The position doubles as the id, so ids do not follow an item across reloads.
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			// Only fresh inflations get the image loader, because recycled rows already hold it.
			if (view == null) {
				view = LayoutInflater.from(FansActivity.this).inflate(R.layout.discover_post_layout, viewGroup, false);
				((TwoLineActionRow)view).setImageLoader(mImageLoader);
			}
			final TwoLineActionRow row = (TwoLineActionRow)view;
			final PeopleProfile info = mPeoples.get(i);
			row.useCircleImageView(true, info.avatar);
			String username = info.userName;
			// A non-empty nickname wins. Otherwise the user name is shown, and that name is also
			// the key for the profile launch and the follow requests.
			if (!TextUtils.isEmpty(info.nickName)) {
				username = info.nickName;
			}
			row.setPrimaryText(username);
			row.setSecondaryText(null, false);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					OtherProfileActivity.launchActivity(FansActivity.this, info.userName);
				}
			});
			// Both branches reset the right image and its listener. This matters because a
			// recycled row may still carry the previous item's button.
			if (info.isFollowedByMe) {
				unFollowUser(row, info);
			} else {
				followUser(row, info);
			}
			return view;
		}
		
	}
	
	/**
	 * Shows the follow image. A successful reply records the contact, marks the item followed and
	 * binds the rows again, so the row that now shows this fan switches to unfollow. A failed reply
	 * changes nothing.
	 */
	private void followUser(final TwoLineActionRow row, final PeopleProfile info) {
		row.setRightImageResId(R.drawable.other_fans, new OnClickListener() {
			@Override
			public void onClick(View view) {
				HashMap<String, String> params = new HashMap<String, String>();
				// The server is sent the user name under the key "phone".
				params.put("phone", info.userName);
				FriendModel.followUser(FansActivity.this, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.arg1 == MobileWebApi.SUCCESS) {
							updateContactState(info, true);
							info.isFollowedByMe = true;
							mAdapter.notifyDataSetChanged();
						}
					}
				}, params);
			}
		});
	}
	
	/**
	 * Mirror of followUser with the cancel image. A successful reply drops the contact unless it
	 * is a friend, clears the flag and rebinds, so the row switches back to follow. A failed reply
	 * changes nothing.
	 */
	private void unFollowUser(final TwoLineActionRow row, final PeopleProfile info) {
		row.setRightImageResId(R.drawable.cancel_fans, new OnClickListener() {
			@Override
			public void onClick(View view) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("phone", info.userName);
				FriendModel.unFollowUser(FansActivity.this, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.arg1 == MobileWebApi.SUCCESS) {
							updateContactState(info, false);
							info.isFollowedByMe = false;
							mAdapter.notifyDataSetChanged();
						}
					}
				}, params);
			}
		});
	}
	
	/**
	 * Keeps the in-memory contact map and the contact database in step. On unfollow, a contact is
	 * dropped only when it exists and is not a friend. On follow, the entry is built from the
	 * profile and replaces any entry under the same user name, keeping its friend flag.
	 */
	private void updateContactState(PeopleProfile info, boolean add) {
		ContactDao dao = new ContactDao(this);
		Map<String, SalamContact> localUsers = SalamApplication.getInstance().getContactList();
		if (!add) {
			if (localUsers.containsKey(info.userName)) {
				SalamContact removeContact = localUsers.get(info.userName);
				if (!removeContact.isFriend()) {
					localUsers.remove(info.userName);
					dao.deleteContact(info.userName);
				}
			}
		} else {
			SalamContact salamContact = new SalamContact();
			salamContact.setUsername(info.userName);
			salamContact.setUid(info.uid);
			salamContact.setNick(info.nickName);
			salamContact.setAvatar(info.avatar);
			// A follow never clears an existing friend flag: the flag is true only if the map
			// already holds this name as a friend.
			salamContact.setIsFriend(localUsers.containsKey(info.userName) && localUsers.get(info.userName).isFriend());
			String username = info.nickName;
			if (username == null || username.isEmpty()) {
				username = info.userName;
			}
			// The header is the uppercased first letter of the HanziToPinyin target for the
			// display name's first character. A non-empty nickname or user name is needed, because
			// substring(0, 1) throws on an empty string.
			salamContact.setHeader(HanziToPinyin.getInstance().get(username.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase());
			char header = salamContact.getHeader().toLowerCase().charAt(0);
			// A header that is not a Latin letter after lowercasing, such as one starting with
			// '7', becomes '#'.
			if (header < 'a' || header > 'z') {
				salamContact.setHeader("#");
			}
			// adding user to local 
            localUsers.put(info.userName, salamContact);
            // The map entry and the database row are both written under the user name and
            // overwrite any earlier entry.
            dao.saveContact(salamContact);
		}
	}
	
}
