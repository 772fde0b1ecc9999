/*
 * Changes the account password: the user types the old and new passwords, and the confirm image
 * sends them to SettingModel.editPassword as "old_password" and "new_password". The reply arrives
 * in handler, which shows a success or failure toast based on msg.arg1 and then empties both
 * fields, so the screen stays open in either case.
 */
package com.al.salam.ui.setting;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.SettingModel;
import com.al.salam.ui.TitlebarActivity;

import java.util.HashMap;

/**
 * Describe : 修改密码页面
 * 
 */
public class ModifyPasswordActivity extends TitlebarActivity {

	/**
	 * Kept as fields because both the click listener and handler read or clear them.
	 */
	private EditText oldPwdET;
	private EditText newPwdET;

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
		return getString(R.string.setting_change_pwd);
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
		View layout = LayoutInflater.from(this).inflate(R.layout.activity_modify_password, null);
		oldPwdET = (EditText)layout.findViewById(R.id.oldPasswordET);
		newPwdET = (EditText)layout.findViewById(R.id.newPasswordET);
		ImageView confirmIV = (ImageView)layout.findViewById(R.id.modifyConfirmIV);
		confirmIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both inputs are trimmed, so spaces alone count as empty and leading or trailing
				// spaces are never sent.
				String oldPwd = oldPwdET.getText().toString().trim();
				String newPwd = newPwdET.getText().toString().trim();
				// The old password is checked first; focus moves to the first empty field so the
				// user lands where input is missing.
				if (TextUtils.isEmpty(oldPwd)) {
					Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.oldpwd_cannot_be_empty), Toast.LENGTH_SHORT).show();
					oldPwdET.requestFocus();
				}else if (TextUtils.isEmpty(newPwd)) {
					Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.newpwd_cannot_be_empty), Toast.LENGTH_SHORT).show();
					newPwdET.requestFocus();
				}else {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("old_password", oldPwd);
					params.put("new_password", newPwd);
					SettingModel.editPassword(ModifyPasswordActivity.this, handler, params);
				}
			}
		});
		return layout;
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Only arg1 is inspected; any value other than SUCCESS is reported as a failure.
			if(msg.arg1 == MobileWebApi.SUCCESS){
				Toast.makeText(ModifyPasswordActivity.this, "修改密码成功！", Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(ModifyPasswordActivity.this, "修改密码失败！", Toast.LENGTH_SHORT).show();
			}
			//修改密码后原来的密码输入框获取焦点并清空原有数据
			oldPwdET.requestFocus();
			oldPwdET.setText(null);
			newPwdET.setText(null);
		}
	};

}
