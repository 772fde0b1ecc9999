/*
 * Shows a server page inside a WebView that fills the TitlebarActivity content area, with a title
 * taken from resources and nothing on the right side of the title bar. containerView loads the URL
 * built by MobileWebApi.serverUrl, lays text out in a single column, keeps followed links in the
 * same WebView, and picks a default zoom from the screen density.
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
 * Describe : 关于页面
 * 
 */
public class AboutActivity extends TitlebarActivity {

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
		return getString(R.string.setting_salam_about);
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
		// The root of activity_about_web is itself the WebView, which is why the inflated view can
		// be cast directly.
		View layout = LayoutInflater.from(this).inflate(R.layout.activity_about_web, null);
		WebView aboutWebView = (WebView) layout;
		aboutWebView.loadUrl(MobileWebApi.serverUrl("https://203.0.113.10:8809/html/about"));
		WebSettings webSetting = aboutWebView.getSettings();
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Loading the URL here and returning true keeps every followed link inside this WebView
		// instead of handing it to another app.
		aboutWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		//估算密度适配缩放
		int screenDensity = this.getResources().getDisplayMetrics().densityDpi;
		// Low density zooms CLOSE and medium zooms MEDIUM; high, 320, 480 and TV densities all
		// zoom FAR; any other value keeps the WebView default. For example, densityDpi 480 matches
		// DENSITY_HIGH * 2, that is 240 times 2.
		switch (screenDensity) {
		case DisplayMetrics.DENSITY_HIGH:
			aboutWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_LOW:
			aboutWebView.getSettings().setDefaultZoom(ZoomDensity.CLOSE);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			aboutWebView.getSettings().setDefaultZoom(ZoomDensity.MEDIUM);
			break;
		case DisplayMetrics.DENSITY_HIGH * 2://480
			aboutWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_XHIGH://320
			aboutWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_TV:
			aboutWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
			break;
		default:
			break;
		}
		return layout;
	}

}
