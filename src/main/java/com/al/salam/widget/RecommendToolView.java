/*
 * A toolbar for one recommended item with favorite, comment, share and more buttons. setListener
 * binds it to a user id, a post id and a callback. Comment, share and more only forward to the
 * callback. The favorite button flips its selected state at once and sends the change through
 * RecommendModel.triggerZan with the post id, reverting on failure. initZan sets the starting
 * favorite state.
 */
package com.al.salam.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.RecommendModel;
import com.al.salam.utils.SalamReference;

import java.util.HashMap;

/**
 * The tool bar for recommend item
 *
 */
public class RecommendToolView extends LinearLayout implements View.OnClickListener{

	private RecommendToolListener mListener;
	
	/**
	 * User id from setListener; favorite taps are ignored when it equals the logged-in user.
	 */
	private String mUid;
	
	/**
	 * Request parameters for triggerZan, holding only the "pid" key.
	 */
	private HashMap<String, String> mPidMap = new HashMap<String, String>();
	
	private ImageView mFavIV;
	
	public RecommendToolView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.recommend_toolview, this);
		
		RelativeLayout favRL = (RelativeLayout) findViewById(R.id.recmdFavoriteRL);
		RelativeLayout comRL = (RelativeLayout) findViewById(R.id.recmdCommentRL);
		RelativeLayout shaRL = (RelativeLayout) findViewById(R.id.recmdShareRL);
		RelativeLayout moreRL = (RelativeLayout) findViewById(R.id.recmdMoreRL);
		
		mFavIV = (ImageView) findViewById(R.id.recmdFavoriteIV);
		
		favRL.setOnClickListener(this);
		comRL.setOnClickListener(this);
		shaRL.setOnClickListener(this);
		moreRL.setOnClickListener(this);
	}	
	
	public void setListener(String uid, String pid, RecommendToolListener listener){
		if(mListener != null)
			mListener = null;
		mUid = uid;
		mPidMap.clear();
		mListener = listener;
		mPidMap.put("pid", pid);
	}
	
	public interface RecommendToolListener{
		public void onCommentClicked();
		public void onShareClicked();
		public void onMoreClicked();
		public void onFavoriteChanged(boolean isLike);
	}
	
	public void initZan(boolean isZanedByme){
		mFavIV.setSelected(isZanedByme);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.recmdFavoriteRL:
			// mUid is read here, so setListener must run before the favorite button can be tapped.
			if(!mUid.equals(SalamReference.getInstance(getContext()).getUserId())){
				mFavIV.setSelected(!mFavIV.isSelected());
				uploadFavoriteState();
			}
			break;
		case R.id.recmdCommentRL:
			if(mListener != null)
				mListener.onCommentClicked();
			break;
		case R.id.recmdShareRL:
			if(mListener != null)
				mListener.onShareClicked();
			break;
		case R.id.recmdMoreRL:
			if(mListener != null)
				mListener.onMoreClicked();
			break;
		}
	}
	
	private void uploadFavoriteState() {
		// Handler() binds to the calling thread's looper; onClick runs on the UI thread, so
		// handleMessage can touch mFavIV.
		RecommendModel.triggerZan(getContext(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// revert the optimistic toggle when the request failed
				if(msg.arg1 != MobileWebApi.SUCCESS)
					mFavIV.setSelected(!mFavIV.isSelected());
				// The listener gets the final state, after any revert.
				if(mListener != null)
					mListener.onFavoriteChanged(mFavIV.isSelected());
			}
		},mPidMap);
	}
}
