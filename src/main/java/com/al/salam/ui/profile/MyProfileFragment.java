/*
 * Shows the signed-in user's own profile: a header with the profile data, and three tabs (photos,
 * posts, favourites), each a SwipeRefreshLayout page, with a cursor image that slides under the
 * selected tab. onCreateView builds the views, selects tab 0 and requests the profile; uiHandler
 * stores the profile, fills the header and then loads the photos. A tab click moves the cursor,
 * recycles all three adapters, loads that tab's data and swaps the visible page. Each tab keeps
 * two flags: one blocks a second request while one is running, the other marks data as cached so
 * it is replayed without a fetch. onShow clears the cached flags and reloads the profile.
 */
package com.al.salam.ui.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.ProfileModel;
import com.al.salam.ui.adapter.ImageAdapter;
import com.al.salam.ui.adapter.MyFavListAdpater;
import com.al.salam.ui.adapter.MyPostListAdpater;
import com.al.salam.ui.friend.FCFragment;
import com.al.salam.ui.loginRegister.LoginActivity;
import com.al.salam.ui.setting.SettingActivity;
import com.al.salam.widget.ProfileHeaderLayout;
import com.al.salam.widget.ProfileRelativeLayout;

import java.util.ArrayList;

public class MyProfileFragment extends FCFragment {

	/**
	 * Set only from a successful profile response; until then getMyPhotos does nothing, and the
	 * avatar click passes whatever value is here to the edit screen.
	 */
	private PeopleProfile mProfile;

	/**
	 * mTextViews and mPageViews share the index order 0 photos, 1 posts, 2 favourites, which must
	 * match the indexes chosen in OnTabClickListener.
	 */
	private ArrayList<TextView> mTextViews;
	/**
	 * Index of the page now shown; it is the start point of the cursor animation and the page
	 * hidden on the next tab click.
	 */
	private int mCurrentTabIndex;

	private ArrayList<SwipeRefreshLayout> mPageViews;
	private ProfileRelativeLayout mHeaderRL;
	private SwipeRefreshLayout mPhotoSRL;
	private SwipeRefreshLayout mPostSRL;
	private SwipeRefreshLayout mFavSRL;
	private ImageAdapter mAdapter;
	private MyPostListAdpater mPostAdapter;
	private MyFavListAdpater mFavAdapter;
	private ProfileHeaderLayout mHeaderLayout;
	private GridView mPhotoGV;
	private ListView mPostLV;
	private ListView mFavLV;

	private ImageView mCursorIV;
	private int bmpW;
	/**
	 * One sixth of the screen width, so each tab spans 2 * offset, a third of the screen.
	 */
	private int offset;

	private ProgressDialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		initDialog();
		// Keeps the first, programmatic tab click below from starting the header's hide animation.
		mIsFirstTime = true;
		mPostAdapter = new MyPostListAdpater(getActivity(), SalamApplication
				.getInstance().getGalleryLoader(), SalamApplication
				.getInstance().getImageLoader());
		mFavAdapter = new MyFavListAdpater(getActivity(), SalamApplication
				.getInstance().getGalleryLoader(), SalamApplication
				.getInstance().getImageLoader());
		View view = inflater.inflate(R.layout.fragment_profile, container,
				false);

		mHeaderRL = (ProfileRelativeLayout) view
				.findViewById(R.id.profileHeaderRL);
		// Reset before the first click, so that click animates the cursor from 0 to 0 and hides
		// and then shows the same page.
		mCurrentTabIndex = 0;
		mCursorIV = (ImageView) view.findViewById(R.id.profileCursor);
		mHeaderLayout = (ProfileHeaderLayout) view
				.findViewById(R.id.profileHeaderLayout);
		mHeaderLayout.setImageLoader(SalamApplication.getInstance()
				.getImageLoader());
		mHeaderLayout.setOnAvatarClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ProfileEditActivity.launchActivity(getActivity(), mProfile);
			}
		});
		mHeaderLayout.setHeaderClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.profileFansTV:

					startActivity(new Intent(getActivity(), FansActivity.class));
					break;
				case R.id.profileFollowTV:
					startActivity(new Intent(getActivity(),
							FollowsActivity.class));
					break;
				case R.id.profileLikeTV:
					startActivity(new Intent(getActivity(),
							ZanCommentActivity.class));
					break;

				}

			}
		});
		mTextViews = new ArrayList<TextView>();
		mPageViews = new ArrayList<SwipeRefreshLayout>();
		// The lists must exist before the tab click below, because the listener indexes into them.
		mPhotos = new ArrayList<String>();

		mPhotoSRL = (SwipeRefreshLayout) view
				.findViewById(R.id.profilePhotoSRL);
		mPhotoSRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Each page's pull gesture stops the spinner at once and shows the header again;
				// no data is reloaded.
				mPhotoSRL.setRefreshing(false);
				mHeaderRL.startShowAnim();

			}
		});
		mPostSRL = (SwipeRefreshLayout) view.findViewById(R.id.profilePostSRL);
		mPostSRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				mPostSRL.setRefreshing(false);
				mHeaderRL.startShowAnim();

			}
		});
		mFavSRL = (SwipeRefreshLayout) view.findViewById(R.id.profileFavSRL);
		mFavSRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				mFavSRL.setRefreshing(false);
				mHeaderRL.startShowAnim();

			}
		});
		mPhotoGV = (GridView) view.findViewById(R.id.profilePhotoGV);
		mAdapter = new ImageAdapter(getActivity(), mPhotoGV);
		mPhotoGV.setAdapter(mAdapter);

		mPostLV = (ListView) view.findViewById(R.id.profilePostLV);
		mPostLV.setAdapter(mPostAdapter);

		mPostAdapter.setListView(mPostLV);

		mFavLV = (ListView) view.findViewById(R.id.profileFavLV);
		mFavLV.setAdapter(mFavAdapter);

		mFavAdapter.setListView(mFavLV);
		// Added in tab index order, matching mTextViews.
		mPageViews.add(mPhotoSRL);
		mPageViews.add(mPostSRL);
		mPageViews.add(mFavSRL);
		ImageView addIV = (ImageView) view.findViewById(R.id.profileAddIV);
		ImageView settingIV = (ImageView) view
				.findViewById(R.id.profileSettingIV);
		OnProfileButtonClickListener l = new OnProfileButtonClickListener();
		addIV.setOnClickListener(l);
		settingIV.setOnClickListener(l);
		TextView photoTV = (TextView) view.findViewById(R.id.profilePhotoTV);
		TextView postTV = (TextView) view.findViewById(R.id.profilePostTV);
		TextView favTV = (TextView) view.findViewById(R.id.profileFavTV);
		OnTabClickListener listener = new OnTabClickListener();
		photoTV.setOnClickListener(listener);
		postTV.setOnClickListener(listener);
		favTV.setOnClickListener(listener);

		mTextViews.add(photoTV);
		mTextViews.add(postTV);
		mTextViews.add(favTV);
		// Runs OnTabClickListener for the photo tab. When mProfile is still null, getMyPhotos
		// returns at once, and the photos load later from uiHandler.
		mTextViews.get(mCurrentTabIndex).callOnClick();
		resetCursorPosition();
		// The response arrives on uiHandler.
		ProfileModel.getMyProfile(getActivity(), uiHandler);
		// Not cancelable, so it stays up until it is dismissed: by uiHandler on failure, or by
		// getMyPhotos after a successful profile load.
		mDialog.show();

		return view;
	}

	/**
	 * Must run before the dialog is shown in onCreateView; it shows an indeterminate spinner that
	 * the back key cannot cancel.
	 */
	private void initDialog() {
		mDialog = new ProgressDialog(getActivity());

		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(getString(R.string.loading));
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(false);
	}

	/**
	 * On success it stores the profile, fills the header and loads the photos, which closes the
	 * dialog; on failure it closes the dialog itself. Photos load here whichever tab is selected.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == MobileWebApi.SUCCESS) {
				mProfile = (PeopleProfile) msg.obj;
				mHeaderLayout.setHeaderInfo(mProfile);
				getMyPhotos();
			} else {
				mDialog.dismiss();
			}
		}
	};

	/**
	 * Sizes and places the cursor for the first tab. Example: with a screen 1080 px wide, offset =
	 * 180; if the bitmap is 60 px wide, scale = 1080 / 360 = 3, so the cursor is 180 px wide and,
	 * moved by 90, spans 90 to 270, centred in the first third (0 to 360).
	 */
	private void resetCursorPosition() {

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		offset = screenW / 6;

		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.discover_home_slider).getWidth();
		// The 6f makes this a float division, so a scale below 1 is not truncated to 0.
		float scale = screenW / (bmpW * 6f);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, 1);
		matrix.postTranslate(offset / 2, 0);
		mCursorIV.setImageMatrix(matrix);
	}

	/**
	 * Reads mCurrentTabIndex as the start, so it must run before the listener updates that field.
	 * Example with offset 180: moving from tab 0 to tab 2 animates x from 0 to 720, and fillAfter
	 * keeps the cursor there.
	 */
	private void setCursorPosition(int indext) {
		TranslateAnimation animation = new TranslateAnimation(mCurrentTabIndex
				* offset * 2, indext * offset * 2, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		mCursorIV.startAnimation(animation);

	}

	private class OnTabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// An unmatched id falls back to tab 0.
			int index = 0;
			switch (v.getId()) {
			case R.id.profilePhotoTV:
				index = 0;
				break;
			case R.id.profilePostTV:
				index = 1;
				break;
			case R.id.profileFavTV:
				index = 2;
				break;
			}
			if (!mIsFirstTime) {
				mHeaderRL.startHideAnim();
			}
			mIsFirstTime = false;
			setCursorPosition(index);
			// All three adapters are recycled, not only the one being left, so the chosen tab's
			// adapter is refilled by the load below.
			mFavAdapter.recycle();
			mAdapter.recycleImages();
			mPostAdapter.recycle();
			if (index == 0) {
				getMyPhotos();
			} else if (index == 1) {
				getMyPosts();
			} else if (index == 2) {
				getMyFavs();
			}

			// On the first click both indexes are 0, so this hides the photo page and shows it
			// again.
			mPageViews.get(mCurrentTabIndex).setVisibility(View.GONE);
			mPageViews.get(index).setVisibility(View.VISIBLE);
			mTextViews.get(mCurrentTabIndex).setTextColor(
					getResources().getColor(R.color.gray_normal));
			mTextViews.get(index).setTextColor(
					getResources().getColor(R.color.black));
			// Updated last, because the cursor animation and the page and colour changes above
			// need the old index.
			mCurrentTabIndex = index;
		}

	}

	@Override
	public void showError(String error) {

	}

	@Override
	public void refresh() {

	}

	/**
	 * Releases the images held by all three adapters while the fragment is hidden; the next tab
	 * click or onShow refills the current one.
	 */
	@Override
	public void onHide() {
		mPostAdapter.recycle();
		mFavAdapter.recycle();
		mAdapter.recycleImages();
	}

	/**
	 * Returns when the fragment is not attached. Otherwise it refetches the profile and clears
	 * every tab's cached flag, so the current tab fetches again now and the others fetch on their
	 * next selection.
	 */
	@Override
	public void onShow() {
		if (getActivity() == null) {
			return;
		}
		ProfileModel.getMyProfile(getActivity(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					mProfile = (PeopleProfile) msg.obj;
					mHeaderLayout.setHeaderInfo(mProfile);
					mFavRefresh = false;
					mPhotoRefresh = false;
					mPostRefresh = false;
					switch (mCurrentTabIndex) {
					case 0:
						getMyPhotos();
						break;
					case 1:
						getMyPosts();
						break;
					case 2:
						getMyFavs();
						break;
					}
				}
				// Runs whether or not the profile request succeeded.
				mDialog.dismiss();

			}
		});
		mDialog.show();
	}

	private class OnProfileButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.profileAddIV:
				startActivity(new Intent(getActivity(), ContactsActivity.class));
				break;
			case R.id.profileSettingIV:
				// The request code 11021 is matched in onActivityResult.
				startActivityForResult(new Intent(getActivity(),
						SettingActivity.class),11021);
				break;
			}
		}
	}

	/**
	 * Each tab has a pair of flags: the Refreshing flag is true while a request is running and
	 * makes repeat calls return early; the Refresh flag is true once the data is cached, so the
	 * next call reuses it without fetching.
	 */
	private boolean mPhotoRefreshing = false;
	private boolean mPhotoRefresh = false;
	private ArrayList<String> mPhotos;
	private ArrayList<ProfileModel.PeoplePostInfo> mMyPosts;
	private ArrayList<ProfileModel.PeoplePostInfo> mFavPosts;

	private boolean mPostRefreshing = false;
	private boolean mPostRefresh = false;

	private boolean mFavRefreshing = false;
	private boolean mFavRefresh = false;
	private boolean mIsFirstTime;

	/**
	 * Needs mProfile, because the request is made for its uid. The cached path and the response
	 * handler both close the loading dialog; a failed response leaves mPhotoRefresh false, so the
	 * next call tries again.
	 */
	private void getMyPhotos() {

		if (mPhotoRefreshing || mProfile == null) {
			return;
		}
		mPhotoRefreshing = true;
		if (mPhotoRefresh) {
			mAdapter.setImages(mPhotos);
			mAdapter.notifyDataSetChanged();
			mPhotoRefreshing = false;
			mDialog.dismiss();

		} else {
			ProfileModel.getMyPhotos(getActivity(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.arg1 == MobileWebApi.SUCCESS) {
						mPhotoRefresh = true;
						mPhotos = (ArrayList<String>) msg.obj;
						// Cleared before the new list is set, so old images are not kept.
						mAdapter.clearAll();
						mAdapter.setImages(mPhotos);
						mAdapter.notifyDataSetChanged();

					} else {
						mPhotoRefresh = false;
					}
					mPhotoRefreshing = false;
					mDialog.dismiss();
				}
			}, mProfile.uid);
		}

	}

	/**
	 * Unlike the photo load, this does not wait for the profile and does not touch the dialog. A
	 * failed response leaves mPostRefresh unchanged, so a later call fetches again.
	 */
	private void getMyPosts() {
		if (mPostRefreshing) {
			return;
		}
		mPostRefreshing = true;
		if (mPostRefresh) {
			mPostAdapter.addPostItems(mMyPosts);
			mPostAdapter.notifyDataSetChanged();
			mPostRefreshing = false;
		} else {
			ProfileModel.getMyPosts(getActivity(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.arg1 == MobileWebApi.SUCCESS) {

						mMyPosts = (ArrayList<ProfileModel.PeoplePostInfo>) msg.obj;
						mPostAdapter.addPostItems(mMyPosts);
						mPostAdapter.notifyDataSetChanged();
						mPostRefresh = true;

					}
					mPostRefreshing = false;
				}
			}, 1);
		}
	}

	/**
	 * Follows the same flag pattern as getMyPosts, and the request takes no extra argument.
	 */
	private void getMyFavs() {
		if (mFavRefreshing) {
			return;
		}
		mFavRefreshing = true;
		if (mFavRefresh) {
			mFavAdapter.addPostItems(mFavPosts);
			mFavAdapter.notifyDataSetChanged();
			mFavRefreshing = false;
		} else {
			ProfileModel.getMyFavs(getActivity(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.arg1 == MobileWebApi.SUCCESS) {
						mFavPosts = (ArrayList<ProfileModel.PeoplePostInfo>) msg.obj;
						mFavAdapter.addPostItems(mFavPosts);
						mFavAdapter.notifyDataSetChanged();
						mFavRefresh = true;
					}
					mFavRefreshing = false;
				}
			});
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK for request 11021 is handled; any other result is ignored.
		if (resultCode==Activity.RESULT_OK) {
			switch (requestCode) {
			// settings screen finished with OK: log out and go back to login
			case 11021:
				SalamApplication.getInstance().logout(null);
				getActivity().finish();
				startActivity(new Intent(getActivity(),LoginActivity.class));
				break;
			}
		}
	}

}
