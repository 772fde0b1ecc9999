/*
 * Lists the user's local friends, each with a checkbox, and hands the chosen uids back to the
 * caller. Friends arrive asynchronously through a Handler and replace the adapter's list. Checking
 * a row adds its uid to mUsers and unchecking removes it. Leaving by back or by the title bar's
 * left area joins the selection with commas and sets it as the RemindIds extra with RESULT_OK.
 * With nothing selected no result is set, so the caller sees RESULT_CANCELED and keeps its
 * mentions.
 */
package com.al.salam.ui.publish;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.model.FriendModel;
import com.al.salam.model.ProfileModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.WindowUtils;
import com.android.volley.toolbox.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RemindWhoActivity extends TitlebarActivity {
	private SearchAdapter mAdapter;
	private ImageLoader mLoader;
	/**
	 * Selected uids in the order they were checked.
	 */
	private ArrayList<String> mUsers;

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
		return getString(R.string.publish_remind);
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
	 * Stores the selection as the result when the title bar's left area is clicked.
	 */
	@Override
	protected void onAreaLeftClicked() {
		setActivityResult();
	}

	@Override
	public void onBackPressed() {
		// setResult has to run before super.onBackPressed finishes the activity, or the caller
		// would not receive the ids.
		setActivityResult();
		super.onBackPressed();
	}
	
	/**
	 * Joins the uids with a comma after every entry except the last, so three uids give "a,b,c".
	 * An empty or missing selection leaves any earlier result untouched.
	 */
	private void setActivityResult(){
		if(mUsers!=null&&!mUsers.isEmpty()){
			String data = "";
			for(int i=0;i!=mUsers.size();i++) {
				data += mUsers.get(i);
				if(i!=mUsers.size()-1) {
					data += ",";
				}
			}
			Intent intent = new Intent();
			intent.putExtra("RemindIds", data);
			setResult(Activity.RESULT_OK, intent);
		}
	}

	@Override
	protected View containerView() {
		mLoader = SalamApplication.getInstance().getImageLoader();
		mAdapter = new SearchAdapter();
		mUsers = new ArrayList<String>(); 
		ListView listView = new ListView(this);
		listView.setAdapter(mAdapter);
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.commonBg)));
		listView.setDividerHeight(WindowUtils.dip2px(this, 1));
		listView.setBackgroundDrawable(null);
		// The handler is created here on the main thread, so the adapter is refreshed there;
		// msg.obj is cast to the friend profile list.
		FriendModel.getLocalFriends(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ArrayList<ProfileModel.SimplePeopleProfile> profiles = (ArrayList<ProfileModel.SimplePeopleProfile>) msg.obj;
				mAdapter.setResults(profiles);
				mAdapter.notifyDataSetChanged();
			}
		});
		return listView;
	}

	private class SearchAdapter extends BaseAdapter {
		private ArrayList<ProfileModel.SimplePeopleProfile> mPeoples;

		public SearchAdapter() {
			mPeoples = new ArrayList<ProfileModel.SimplePeopleProfile>();
		}

		/**
		 * Replaces the reference without copying; the caller must call notifyDataSetChanged
		 * afterwards.
		 */
		public void setResults(ArrayList<ProfileModel.SimplePeopleProfile> peoples) {
			mPeoples = peoples;
		}

		@Override
		public int getCount() {
			return mPeoples.size();
		}

		@Override
		public Object getItem(int position) {
			return mPeoples.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(RemindWhoActivity.this)
						.inflate(R.layout.search_result_item, parent, false);
				holder = new ViewHolder();
				holder.iconIV = (CircleImageView) convertView
						.findViewById(R.id.searchRowCIV);
				holder.nameTV = (TextView) convertView
						.findViewById(R.id.searchRowTV);
				holder.selectCB = (CheckBox) convertView
						.findViewById(R.id.searchRowCB);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ProfileModel.SimplePeopleProfile info = mPeoples.get(position);
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					holder.iconIV, R.drawable.default_image,
					R.drawable.default_image);
			// Avatars are requested at 80 by 80, center-cropped, with default_image shown while
			// loading and on error.
			mLoader.get(info.avatar, listener, 80, 80,
					ImageView.ScaleType.CENTER_CROP);
			// Shows the nickname when set, otherwise the user name.
			String username = info.userName;
			if(!TextUtils.isEmpty(info.nickName)) {
				username = info.nickName;
			}
			holder.nameTV.setText(username);
			// The box is set from the selection before the listener is replaced on every bind, so a
			// recycled row's box shows and adds or removes the uid of the profile it currently shows.
			holder.selectCB.setOnCheckedChangeListener(null);
			holder.selectCB.setChecked(mUsers.contains(info.uid));
			holder.selectCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							if(isChecked){
								mUsers.add(info.uid);
							}else{
								mUsers.remove(info.uid);
							}
						}
			});
			return convertView;
		}
	}

	/**
	 * Views of one row, kept in its tag so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		private CircleImageView iconIV;
		private TextView nameTV;
		// 是否选中
		private CheckBox selectCB;
	}
}
