// Stand-in for ShareSDK's ShareSDK: sharing to outside networks is not done here, so nothing to set up.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {

	public static void initSDK(Context context) {
		Log.d("ShareSDK", "initSDK");
	}
}
