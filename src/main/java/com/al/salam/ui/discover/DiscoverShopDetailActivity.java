/*
 * Shows a shop page in a WebView under the title bar. The page's url reaches it through a static
 * cache rather than the Intent.
 */
package com.al.salam.ui.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.SmallActivityCache;

public class DiscoverShopDetailActivity extends TitlebarActivity {
	private static final String KEY = "DiscoverShopDetailActivity";
	private WebView mWebView;
	
	static SmallActivityCache<String> sStoryHashMap = new SmallActivityCache<String>();
	
	/**
	 * Only the cache id travels in the Intent, and containerView looks the url back up with it.
	 */
	public static void launchActivity(Context context, String url) {
		Long id = sStoryHashMap.put(url);
		Intent intent = new Intent(context, DiscoverShopDetailActivity.class);
		intent.putExtra(KEY, id);
		context.startActivity(intent);
	}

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
		return getResources().getString(R.string.food_detail);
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
		// Without the extra, the activity finishes and returns a null view.
		View view = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(KEY)) {
			String url = sStoryHashMap.get(bundle.getLong(KEY));
			view = LayoutInflater.from(this).inflate(R.layout.activity_shop_detail, null);
			mWebView = (WebView) view.findViewById(R.id.shopDetailWV);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// The url goes through MobileWebApi.serverUrl before loading.
			mWebView.loadUrl(MobileWebApi.serverUrl(url));
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loading the url here and returning true keeps followed links inside this
					// WebView.
					view.loadUrl(url);
					return true;
				}
			});
		} else {
			finish();
		}
		
		return view;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first and leaves the activity only when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
