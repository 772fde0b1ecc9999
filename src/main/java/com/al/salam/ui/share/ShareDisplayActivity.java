/*
 * Shows one shared item: launchActivity parks the post id in a static SmallActivityCache and puts
 * only its long key in the Intent; containerView reads the id back, inflates the layout and asks
 * CareModel for the item; the handler reveals one of two views when the reply arrives. That cache
 * keeps at most five soft-referenced ids, so an old key can come back as null.
 */
package com.al.salam.ui.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.CareModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.SmallActivityCache;
import com.al.salam.widget.ShareFriendView;
import com.al.salam.widget.SharePostView;

public class ShareDisplayActivity extends TitlebarActivity {
	private static final String KEY = "ShareDisplayActivity";
	
	public static void launchActivity(Context context, String pid) {
		// The key is the current time in milliseconds, so two launches in the same millisecond
		// share one key and the later id replaces the earlier.
		Long key = sStoryHashMap.put(pid);
		Intent intent = new Intent(context, ShareDisplayActivity.class);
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
		return "帖子详情";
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

	@Override
	protected View containerView() {
		View view = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(KEY)) {
			String postId = sStoryHashMap.get(bundle.getLong(KEY));
			view = LayoutInflater.from(this).inflate(R.layout.activity_share_display, null);
			
			mSFV = (ShareFriendView) view.findViewById(R.id.shareDisplaySFV);
			mSPV = (SharePostView) view.findViewById(R.id.shareDisplaySPV);
			CareModel.getSharedPost(this, handler, postId);
		} else {
			// Without the extra there is no post to load, so the activity closes and null is
			// returned as its content.
			finish();
		}
		
		return view;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any other result is ignored, leaving both views as the layout sets them.
			if (msg.arg1 == MobileWebApi.SUCCESS) {
				SharePostItem item = (SharePostItem) msg.obj;
				// isPost picks the post view; otherwise the friend-style view shows the same item.
				if (item.isPost) {
					mSPV.setVisibility(View.VISIBLE);
					mSPV.setPostItem(item);
				} else {
					mSFV.setVisibility(View.VISIBLE);
					mSFV.setPostItem(item);
				}
				
			}
		}
	};
	
	private ShareFriendView mSFV;
	private SharePostView mSPV;
	
	static SmallActivityCache<String> sStoryHashMap = new SmallActivityCache<String>();
}
