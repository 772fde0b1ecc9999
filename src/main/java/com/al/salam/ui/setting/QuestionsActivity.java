/*
 * Fills each TitlebarActivity hook with an empty value: no title string, no right-side text or
 * image, no click listener and no content view.
 */
package com.al.salam.ui.setting;

import android.view.View;

import com.al.salam.ui.TitlebarActivity;

/**
 * Describe : 常见问题页面
 * 
 */
public class QuestionsActivity extends TitlebarActivity {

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
		return null;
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
		return null;
	}

}
