/*
 * Launch screen that decides where the app goes next. It first records whether the app was opened
 * through a salam-scheme URI and keeps its pid, then clears stored preferences. If the chat SDK
 * reports a login, it logs in to the server again with the stored phone and password. On success
 * it stores the returned details and opens MainActivity. On failure, or with no login, it opens
 * LoginActivity in a fresh task after 1500 ms. Each route passes the share flag and pid as the
 * SalamShareLaunch and SalamSharePid extras.
 */
package com.al.salam.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.circleChat.SalamHXSDKHelper;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.LoginModel;
import com.al.salam.ui.loginRegister.LoginActivity;
import com.al.salam.utils.SalamReference;

import java.util.HashMap;

/**
 * Welcome introduction activity.
 */
@SuppressLint("HandlerLeak")
public class WelcomeActivity extends Activity {
    /**
     * Holds the pid query value from a share launch. It stays null otherwise and is forwarded
     * unchanged.
     */
    private String mPid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // This must run before any intent is built, because it sets mPid, which the callbacks
        // read.
        final boolean isLaunchedFromUrl = onShareLaunched();

        // All stored preferences are cleared before the login attempt, and on success they are
        // refilled from the login response.
        SalamReference.getInstance(this).clearAll();
        if (SalamHXSDKHelper.getInstance().isLogined()) {
            // The user is already logged in; log in to the server again
            // with the stored credentials.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("phone",
                    SalamApplication.getInstance()
                            .getUserName());
            params.put("password",
                    SalamApplication.getInstance()
                            .getPassword());
            // The Handler is created on the main thread, so handleMessage runs on the UI thread.
            // msg.arg1 carries the result code, and on success msg.obj is the LoginInfo.
            LoginModel.login(
                    WelcomeActivity.this,
                    new Handler() {

                        @Override
                        public void handleMessage(
                                Message msg) {
                            if (msg.arg1 == MobileWebApi.SUCCESS) {
                                LoginModel.LoginInfo loginInfo = (LoginModel.LoginInfo) msg.obj;

                                // On success the phone, login key, uid, avatar and chat background
                                // id are written back one field at a time before MainActivity
                                // starts.
                                SalamReference
                                        .getInstance(
                                                WelcomeActivity.this)
                                        .restorePhone(
                                                SalamApplication
                                                        .getInstance()
                                                        .getUserName());
                                SalamReference
                                        .getInstance(
                                                WelcomeActivity.this)
                                        .restoreLoginKey(
                                                loginInfo.loginKey);

                                SalamReference
                                        .getInstance(
                                                WelcomeActivity.this)
                                        .restoreUid(
                                                loginInfo.uid);

                                SalamReference
                                        .getInstance(
                                                WelcomeActivity.this)
                                        .restoreAvatar(
                                                loginInfo.avatar);
                                SalamReference
                                        .getInstance(
                                                WelcomeActivity.this)
                                        .restoreBgId(
                                                loginInfo.chatBg);

                                // MainActivity is started without task-clearing flags, unlike the
                                // LoginActivity routes, and the welcome screen closes itself with
                                // finish().
                                Intent intent = new Intent(
                                        WelcomeActivity.this,
                                        MainActivity.class);
                                intent.putExtra(
                                        "SalamShareLaunch",
                                        isLaunchedFromUrl);
                                intent.putExtra(
                                        "SalamSharePid",
                                        mPid);
                                startActivity(intent);
                                finish();
                            } else {
                                // The 1500 ms delay keeps the welcome screen visible before the
                                // app moves to login.
                                new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(
                                                        WelcomeActivity.this,
                                                        LoginActivity.class);
                                                intent.putExtra(
                                                        "SalamShareLaunch",
                                                        isLaunchedFromUrl);
                                                intent.putExtra(
                                                        "SalamSharePid",
                                                        mPid);
                                                // NEW_TASK together with CLEAR_TASK removes the
                                                // existing task, so pressing back from LoginActivity
                                                // does not return here.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                                finish();
                                            }
                                        },
                                        1500);
                            }
                        }

                    }, params);
        } else {
            // With no SDK login there is no server call, only the same 1500 ms delay before
            // LoginActivity opens.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(
                                    WelcomeActivity.this,
                                    LoginActivity.class);
                            intent.putExtra(
                                    "SalamShareLaunch",
                                    isLaunchedFromUrl);
                            intent.putExtra(
                                    "SalamSharePid",
                                    mPid);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    },
                    1500);

        }

    }

    /**
     * Returns true only when the scheme is exactly "salam" and the intent has data. For example, a
     * URI with scheme salam and query pid=42 sets mPid to "42" and returns true. A salam URI
     * without a pid query still returns true, and mPid stays null.
     */
    private boolean onShareLaunched() {
        Intent intent = this.getIntent();
        if (intent != null) {
            String scheme = intent.getScheme();
            Uri uri = intent.getData();
            if (scheme != null
                    && scheme.equals("salam")
                    && uri != null) {
                mPid = uri.getQueryParameter("pid");
                return true;
            }
        }

        return false;
    }
}
