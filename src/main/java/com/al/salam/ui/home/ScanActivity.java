/*
 * Shows a full-screen barcode scanner under the title bar. It treats the decoded text as a user
 * name and sends a contact request for it on a background thread. The activity then closes with a
 * toast that reports success or failure. The camera runs from onResume to onPause, and the
 * overrides hide and disable the right title-bar area.
 */
package com.al.salam.ui.home;

import android.view.View;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.ui.TitlebarActivity;
import com.easemob.chat.EMContactManager;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanActivity extends TitlebarActivity implements
		ZXingScannerView.ResultHandler {

	private ZXingScannerView mScannerView;
	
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
		return getResources().getString(R.string.home_scan_text);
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
		// The scanner view is created here and stored, because onResume and onPause use the field.
		mScannerView = new ZXingScannerView(this);
		return mScannerView;
	}

	public void onResume() {
        super.onResume();
        // The result handler is registered again on each resume, before the camera starts.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

	@Override
	public void handleResult(Result rawResult) {
		// The whole decoded text is used unchanged as the user name.
		String phone = rawResult.getText();
		
		//发送好友请求
		iniviteFriend(phone);
	}
	
	private void iniviteFriend(final String userName) {
        // The network call runs off the UI thread, and finishing and the toast go back to it
        // through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    EMContactManager.getInstance().addContact(userName, "+++++");
                    runOnUiThread(new Runnable() {
                        public void run() {
                        	finish();
                        	Toast.makeText(getApplicationContext(), "发送请求成功", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                        	finish();
                        	Toast.makeText(getApplicationContext(), "发送请求失败", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

}
