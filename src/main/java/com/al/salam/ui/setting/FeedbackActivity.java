/*
 * Collects free-text feedback and submits it through SettingModel.addFeedback under the "content"
 * key. The click handler on the commit area builds the request, and uiHandler receives the reply:
 * when msg.arg1 equals MobileWebApi.SUCCESS it shows a success toast and closes the screen,
 * otherwise it shows a failure toast and leaves the typed text in place for another try.
 */
package com.al.salam.ui.setting;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.SettingModel;
import com.al.salam.ui.TitlebarActivity;

import java.util.HashMap;

/**
 * Describe : 意见反馈
 * 
 */
public class FeedbackActivity extends TitlebarActivity {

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
		return getString(R.string.setting_advice);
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
		View layout = LayoutInflater.from(this).inflate(R.layout.activity_feedback, null);
		final EditText et = (EditText)layout.findViewById(R.id.feedbackET);
		RelativeLayout commitRL = (RelativeLayout)layout.findViewById(R.id.feedbackRL);
		commitRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String feedback = et.getText().toString();
				// Empty input is refused with a toast and no request; the text is not trimmed, so
				// input made only of spaces passes this check.
				if (TextUtils.isEmpty(feedback)) {
					Toast.makeText(FeedbackActivity.this, R.string.feedback_cannot_be_empty, Toast.LENGTH_SHORT).show();
				}else {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("content", feedback);
					// uiHandler is passed so the reply comes back as a Message rather than a
					// direct callback.
					SettingModel.addFeedback(FeedbackActivity.this, uiHandler, params);
				}
			}
		});
		return layout;
	}
	
	/**
	 * Built during construction, so it is bound to the looper of the thread that creates the
	 * activity and may touch views in handleMessage.
	 */
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.arg1 == MobileWebApi.SUCCESS){
				Toast.makeText(FeedbackActivity.this, "提交反馈成功!", Toast.LENGTH_SHORT).show();
				FeedbackActivity.this.finish();
			}else{
				Toast.makeText(FeedbackActivity.this, "提交反馈失败!", Toast.LENGTH_SHORT).show();
			}
		}
	};

}
