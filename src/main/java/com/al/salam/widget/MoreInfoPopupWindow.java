/*
 * A full-screen popup menu with collect, report, shield and cancel entries over a dimmed backdrop.
 * Cancel and any release above the menu panel dismiss it. The other three entries share one
 * listener supplied by the caller.
 */
package com.al.salam.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.al.salam.R;

public class MoreInfoPopupWindow extends PopupWindow{
	private View mMenuView;
	private TextView reportTV;
	private TextView shieldTV;
	private TextView cancelTV;
	private TextView collectTV;
	
	/**
	 * collected picks the label: the uncollect text when already collected, otherwise the collect
	 * text.
	 */
	public MoreInfoPopupWindow(Activity context, boolean collected){
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the view becomes the popup's content below.
		mMenuView = inflater.inflate(R.layout.dialog_moreinfo, null);

		reportTV = (TextView)mMenuView.findViewById(R.id.reportTV);
		shieldTV = (TextView)mMenuView.findViewById(R.id.shieldTV);
		collectTV = (TextView)mMenuView.findViewById(R.id.collectTV);
		collectTV.setText(collected ? R.string.dialog_uncollect : R.string.dialog_collect);
		cancelTV = (TextView)mMenuView.findViewById(R.id.cancelTV);
		
		//取消按钮
		cancelTV .setOnClickListener(new OnClickListener() {
			
		 public void onClick(View v) {
			 //销毁弹出框
			 dismiss();
		  }
		 });
		//设置弹出窗体的View
		this.setContentView(mMenuView);
		//设置弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		//设置弹出窗体的高
		this.setHeight(LayoutParams.MATCH_PARENT);
		//设置弹出窗体可点击
		this.setFocusable(true);		
		
		//设置弹出窗体的背景
		 // 0xB0 alpha is about 69% opaque black, covering the whole screen because the window is
		 // MATCH_PARENT.
		 this.setBackgroundDrawable(new ColorDrawable(0xB0000000));
		
		
		// Returns true for every event, so the backdrop consumes all touches.
		mMenuView.setOnTouchListener(new OnTouchListener() {
		 
		 public boolean onTouch(View v, MotionEvent event) {
		  // Both panelTop and event y are relative to mMenuView, so a release above the panel's
		  // top edge, in the dimmed area, closes the popup.
		  int panelTop = mMenuView.findViewById(R.id.pop_layout).getTop();
		  int y=(int) event.getY();
		  if(event.getAction()== MotionEvent.ACTION_UP){
			  if(y<panelTop && event.getAction()== MotionEvent.ACTION_UP){
				  dismiss();
			    }
		  }				
		  return true;
		 }
		});
	}
	
	/**
	 * One listener serves all three entries, so it has to tell them apart by view; cancel keeps
	 * its own dismiss handler.
	 */
	public void setClickListener(OnClickListener listener) {
		collectTV.setOnClickListener(listener);
		reportTV.setOnClickListener(listener);
		shieldTV.setOnClickListener(listener);	
	}
}
