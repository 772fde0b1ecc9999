/*
 * Displays a server page, addressed through MobileWebApi.serverUrl, in a WebView filling the
 * TitlebarActivity content area, titled from setting_common_question with the right side of the
 * title bar unused. containerView does all the work: it loads the page, sets single-column layout,
 * keeps links inside the view and chooses a default zoom from the screen density.
 */
package com.al.salam.ui.setting;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.ui.TitlebarActivity;

/**
 * Describe : 常见问题页面
 * 
 */
public class FAQActivity extends TitlebarActivity {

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
		return getString(R.string.setting_common_question);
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
		// Reuses the activity_about_web layout, whose root view is the WebView itself.
		View layout = LayoutInflater.from(this).inflate(R.layout.activity_about_web, null);
		WebView faqWebView = (WebView) layout;
		//设置加载页面的url
		faqWebView.loadUrl(MobileWebApi.serverUrl("https://203.0.113.10:8809/html/faq"));
		//设置字符的缩放，列表自适应屏幕
		WebSettings webSetting = faqWebView.getSettings();
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Returning true after loadUrl means links open in this same WebView rather than leaving
		// the screen.
		faqWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		//估算密度适配缩放
		int screenDensity = this.getResources().getDisplayMetrics().densityDpi;
		// For example, densityDpi 160 matches DENSITY_MEDIUM and zooms MEDIUM, 120 zooms CLOSE,
		// while a density with no case, such as 213, leaves the zoom setting untouched.
		switch (screenDensity) {
		case DisplayMetrics.DENSITY_HIGH:
			faqWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_LOW:
			faqWebView.getSettings().setDefaultZoom(ZoomDensity.CLOSE);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			faqWebView.getSettings().setDefaultZoom(ZoomDensity.MEDIUM);
			break;
		case DisplayMetrics.DENSITY_HIGH * 2://480
			faqWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_XHIGH://320
			faqWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_TV:
			faqWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
			break;
		default:
			break;
		}
		return layout;
	}

}
