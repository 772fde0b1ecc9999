// Stand-in for ShareSDK's OnekeyShare: show() sends nothing out; it shows what it was asked to share
// (a toast and a log line with platform, title and url) and keeps itself in lastShown.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class OnekeyShare {

	/** The last OnekeyShare shown, with what it shared. */
	public static OnekeyShare lastShown;

	public String title;
	public String titleUrl;
	public String text;
	public String imageUrl;
	public String url;
	public String siteUrl;
	public String platform;
	public boolean silent;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** The stand-in has no edit page to show as a dialog. */
	public void setDialogMode() {
	}

	/** The stand-in signs in to no platform. */
	public void disableSSOWhenAuthorize() {
	}

	public void show(Context context) {
		lastShown = this;
		String shown = "分享到" + platform + ": " + title + (url == null ? "" : " " + url);
		Log.d("OnekeyShare", shown + " text=" + text + " image=" + imageUrl);
		Toast.makeText(context, shown, Toast.LENGTH_LONG).show();
	}
}
