/*
 * A full-screen popup with a translucent dark background and four share targets, each an
 * ImageTextView given the same sizes and text colour but its own icon and label. Callers attach
 * one click listener to all four through setClickListener and tell them apart by view id. The root
 * view consumes every touch, and a release to the left of the share panel dismisses the popup.
 */
package com.al.salam.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.al.salam.R;

/**
 * 这个类是分享出去时的分享对话框：包括微信好友、朋友圈
 * 新浪微博，QQ空间
 * 
 */
@SuppressWarnings("deprecation")
public class SharePopupWindow extends PopupWindow{
	
	private View mMenuView;
	
	/**
	 * WeChat, WeChat moments, Qzone and Sina Weibo targets, found in dialog_share by id.
	 */
	private ImageTextView weChatITV, weChatFriendITV, qqzoneITV, sinaWeboITV;
	
	public SharePopupWindow(Activity context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.dialog_share, null);

		weChatITV = (ImageTextView) mMenuView.findViewById(R.id.shareWechatTV);
		weChatITV.setDimensions(R.dimen.share_image_size, R.dimen.share_text_size);
		weChatITV.setResources(R.drawable.logo_wechat, R.string.wechat);
		weChatITV.setTextColor(R.color.trans_dark_white);
		
		weChatFriendITV = (ImageTextView) mMenuView.findViewById(R.id.shareWechatFriendTV);
		weChatFriendITV.setDimensions(R.dimen.share_image_size, R.dimen.share_text_size);
		weChatFriendITV.setResources(R.drawable.logo_wechatmoments, R.string.wechatmoments);
		weChatFriendITV.setTextColor(R.color.trans_dark_white);
		
		qqzoneITV = (ImageTextView) mMenuView.findViewById(R.id.shareQQzoneTV);
		qqzoneITV.setDimensions(R.dimen.share_image_size, R.dimen.share_text_size);
		qqzoneITV.setResources(R.drawable.logo_qzone, R.string.qzone);
		qqzoneITV.setTextColor(R.color.trans_dark_white);
		
		sinaWeboITV = (ImageTextView) mMenuView.findViewById(R.id.shareSinaWeboTV);
		sinaWeboITV.setDimensions(R.dimen.share_image_size, R.dimen.share_text_size);
		sinaWeboITV.setResources(R.drawable.logo_sinaweibo, R.string.sinaweibo);
		sinaWeboITV.setTextColor(R.color.trans_dark_white);

        // Width and height both match the parent, so the scrim covers the window and receives
        // touches outside the panel.
        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);//设置宽
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);//设置高
        // Being focusable, with a background set, lets the back key dismiss the popup.
        this.setFocusable(true);//设置获取焦点
        this.setBackgroundDrawable(new ColorDrawable(0xB0000000));

        // dismiss when touched left of the share panel
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

          @Override
          public boolean onTouch(View v, MotionEvent event) {

            // A release to the left of the panel dismisses the popup.
            int panelLeft = mMenuView.findViewById(R.id.pop_share_layout).getLeft();
            int x = (int) event.getX();
            if (event.getAction() == MotionEvent.ACTION_UP) {
              if (x < panelLeft) {
            	dismiss();
              }
            }
            // Every event is consumed so that the matching ACTION_UP is delivered here; a release
            // at or right of the panel edge on the background does nothing.
            return true;
          }
        });

      }
	
	/**
	 * The same listener is set on all four targets and replaces any earlier one.
	 */
	public void setClickListener(View.OnClickListener listener){
		weChatITV.setOnClickListener(listener);
		weChatFriendITV.setOnClickListener(listener);
		qqzoneITV.setOnClickListener(listener);
		sinaWeboITV.setOnClickListener(listener);
	}
}
