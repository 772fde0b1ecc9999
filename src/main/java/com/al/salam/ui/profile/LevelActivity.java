/*
 * A static screen: the title bar shows the level title with no right-side text, image or click
 * action, and the body is the activity_level layout.
 */
package com.al.salam.ui.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import com.al.salam.R;
import com.al.salam.ui.TitlebarActivity;

public class LevelActivity extends TitlebarActivity {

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
		return getString(R.string.setting_salam_level);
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
	protected OnClickListener rightAreaClickListener() {
		return null;
	}

	@Override
	protected View containerView() {
		// Inflated with a null parent, so no parent layout parameters are applied and the base
		// activity decides how the view is attached.
		return LayoutInflater.from(this).inflate(R.layout.activity_level, null);
	}

}
