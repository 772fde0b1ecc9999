/*
 * Lets the user type a keyword and search by pressing Enter. A non-blank trimmed keyword goes to
 * HomeModel.searchPromo, and the list in the handler's message replaces the adapter's items. If
 * that list is empty, a no-result text is shown in place of the list. The icon on the right acts
 * as a cancel button once the text has changed: tapping it clears the input, the results and the
 * focus, then restores the search icon. mIsCancel carries that mode between the text watcher and
 * the click handler.
 */
package com.al.salam.ui.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.HomeModel;
import com.al.salam.ui.adapter.RecommendListAdpater;

import java.util.ArrayList;

public class SearchActivity extends Activity implements View.OnClickListener {

	private EditText mInputET;
	private ListView mResultLV;
	private RelativeLayout mIconRL;
	private ImageView mIconIV;
	private TextView mNoResultTV;
	
	private RecommendListAdpater mAdapter;
	
	/**
	 * True once the input has changed since the last clear; it decides whether tapping the confirm
	 * area clears anything.
	 */
	private boolean mIsCancel;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        
        mIsCancel = false;
        
        RelativeLayout searchBackRL = (RelativeLayout)findViewById(R.id.searchBackRL);
        mInputET = (EditText)findViewById(R.id.searchInputET);
        mIconRL = (RelativeLayout) findViewById(R.id.searchConfirmRL);
        mIconIV = (ImageView)findViewById(R.id.searchIconIV);
        mNoResultTV = (TextView)findViewById(R.id.searchResultTV);
        mResultLV = (ListView)findViewById(R.id.searchResultLV);
        
        searchBackRL.setOnClickListener(this);
        mIconRL.setOnClickListener(this);
        
        initEditText();
        
        mAdapter = new RecommendListAdpater(
        		this, 
        		SalamApplication.getInstance().getGalleryLoader(),
				SalamApplication.getInstance().getImageLoader());
        
        mAdapter.setListView(mResultLV);
        mResultLV.setAdapter(mAdapter);
    }
	
	private void initEditText() {
		
		mInputET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit switches to cancel mode, including deleting the text down to empty.
				mIsCancel = true;
				mIconIV.setImageResource(R.drawable.img_cancel);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mInputET.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
		        
		        // Only the Enter key-down is consumed. Key-up events and other keys return false
		        // and reach the EditText as normal.
		        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
		        	// Blank or whitespace-only input still consumes Enter but does not search.
		        	if (!mInputET.getText().toString().trim().isEmpty()) {
		        		startSearch();
		        	}
		        	
		            ret = true;
		        }
		 
		        return ret;
			}
		});
	}
	
	private void startSearch() {
		// The list is shown and the no-result text hidden before each request, which undoes the
		// previous empty state.
		mResultLV.setVisibility(View.VISIBLE);
		mNoResultTV.setVisibility(View.GONE);
		
		String keyStr = mInputET.getText().toString().trim();

		HomeModel.searchPromo(this, new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				// Messages that are not a success are ignored, and the list keeps its previous
				// items.
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					ArrayList<HomeModel.PromotUserInfo> list = (ArrayList<HomeModel.PromotUserInfo>)msg.obj;
					// On an empty or null list the no-result text is shown, and the adapter is
					// still cleared and given the list below.
					if (list == null || list.isEmpty()) {
						mResultLV.setVisibility(View.GONE);
						mNoResultTV.setVisibility(View.VISIBLE);
					}
					
					// Results replace the adapter's items rather than being appended.
					mAdapter.clearAllItems();
					mAdapter.addFriendItems(list);
					mAdapter.notifyDataSetChanged();
				}
			}
		}, keyStr);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.searchBackRL:
			finish();
			break;

		case R.id.searchConfirmRL: {
			// In search mode a tap here does nothing, because searching happens only through
			// Enter.
			if (mIsCancel) {
				// setText fires the text watcher, which turns cancel mode on again. The icon and
				// flag reset that follow are what restore search mode.
				mInputET.setText(null);
				
				mAdapter.clearAllItems();
				mAdapter.notifyDataSetChanged();
				mIconIV.setImageResource(R.drawable.search);
				
				mIsCancel = false;
				mInputET.clearFocus();
			}
		}
			break;
			
		default:
			break;
		}
	}
	
}
