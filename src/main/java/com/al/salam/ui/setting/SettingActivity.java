/*
 * Settings menu: containerView inflates the rows and sends their clicks, plus the logout button's,
 * to onClick, which opens the password, FAQ, feedback or about screens, starts sharing, or logs
 * out. Sharing opens a SharePopupWindow whose buttons each start a OnekeyShare for one fixed
 * platform. Logout goes through LoginModel and, on success, ends this screen with RESULT_OK so the
 * caller can react.
 */
package com.al.salam.ui.setting;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.LoginModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.widget.SharePopupWindow;

/**
 * Describe : 设置页面
 * 
 */
public class SettingActivity extends TitlebarActivity implements View.OnClickListener{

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
		return getString(R.string.settings);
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
		View layout = LayoutInflater.from(this).inflate(R.layout.activity_settings, null);
		RelativeLayout changePwdRL = (RelativeLayout)layout.findViewById(R.id.settingChangePwdRL);
		RelativeLayout questionRL = (RelativeLayout)layout.findViewById(R.id.settingQuestionRL);
		RelativeLayout adviceRL = (RelativeLayout)layout.findViewById(R.id.settingSendAdviceRL);
		RelativeLayout sendFriendRL = (RelativeLayout)layout.findViewById(R.id.settingShareFriendRL);
		RelativeLayout clearCacheRL = (RelativeLayout)layout.findViewById(R.id.settingClearCacheRL);
		RelativeLayout aboutRL = (RelativeLayout)layout.findViewById(R.id.settingAboutRL);
		Button logoutBtn = (Button)layout.findViewById(R.id.settingLogoutBtn);
		// The activity is the single listener for all these views; onClick tells them apart by
		// view id.
		changePwdRL.setOnClickListener(this);
		questionRL.setOnClickListener(this);
		adviceRL.setOnClickListener(this);
		sendFriendRL.setOnClickListener(this);
		clearCacheRL.setOnClickListener(this);
		aboutRL.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		
		return layout;
	}

	@Override
	public void onClick(View v) {
		// A fresh Intent is built per click, but only the branches that call setClass use it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.settingChangePwdRL:
			intent.setClass(SettingActivity.this, ModifyPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.settingQuestionRL:
			intent.setClass(SettingActivity.this, FAQActivity.class);
			startActivity(intent);
			break;
		case R.id.settingSendAdviceRL:
			intent.setClass(SettingActivity.this, FeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.settingShareFriendRL:
			showShare();
			break;
		case R.id.settingAboutRL:
			intent.setClass(SettingActivity.this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.settingLogoutBtn:
			logout();
			break;
		default:
			break;
		}
	}

	/**
	 * 显示分享组件
	 */
	public void showShare() {
		// The share SDK is initialised before the popup so the platforms are ready when a button
		// is pressed.
		ShareSDK.initSDK(this);
		SharePopupWindow menuWindow = new SharePopupWindow(this);
		menuWindow.setClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// Each popup button maps to one platform: Wechat, WechatMoments, QZone or
				// SinaWeibo; any other id does nothing.
				case R.id.shareWechatTV:
					showShare(true, Wechat.NAME);
					break;
				case R.id.shareWechatFriendTV:
					showShare(true, WechatMoments.NAME);
					break;
				case R.id.shareQQzoneTV:
					showShare(true, QZone.NAME);
					break;
				case R.id.shareSinaWeboTV:
					showShare(true, SinaWeibo.NAME);
					break;
				default:
					break;
				}
			}
		});
		// mMainLayout is inherited from TitlebarActivity and serves as the anchor view; the popup
		// sits at the right edge with no offset.
		menuWindow.showAtLocation(mMainLayout, Gravity.RIGHT, 0, 0);
	}
	
	/**
	 * The popup always calls this with silent set to true and a platform name; a null platform
	 * skips setPlatform and leaves the choice to OnekeyShare.
	 */
	private void showShare(boolean silent, String platform) {
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(getString(R.string.app_name));
		oks.setSilent(silent);
		oks.setText(getString(R.string.share_text));
		// 令编辑页面显示为Dialog模式
		oks.setDialogMode();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		if(platform != null) {
			oks.setPlatform(platform);
		}
		// 启动分享
		oks.show(SettingActivity.this);
	}

	private void logout(){
		// Only a SUCCESS reply acts; on any other reply the handler does nothing and the settings
		// screen stays open.
		LoginModel.logout(this, new Handler(){
			public void handleMessage(Message msg) {
				if(msg.arg1 == MobileWebApi.SUCCESS){
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

}
