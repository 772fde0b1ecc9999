/*
 * Checks the typed phone and password, shows a progress dialog and posts both to LoginModel.login,
 * whose Handler reads the result from msg.arg1. On success the phone, login key, uid, avatar and
 * chat background go into SalamReference before loginChat runs. Chat results are posted back with
 * runOnUiThread before the dialog, toasts or activities are touched. Every failure dismisses the
 * dialog and shows the same login_failed toast.
 */
package com.al.salam.ui.loginRegister;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.LoginModel;
import com.al.salam.ui.MainActivity;
import com.al.salam.utils.SalamReference;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import java.util.HashMap;

/**
 * Login with phone and password: first to the server, then to the chat server. The share extras
 * WelcomeActivity gave are handed on to MainActivity.
 */
public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";

    private EditText mPhoneET;
    private EditText mPasswordET;
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mPhoneET = (EditText) findViewById(R.id.loginPhoneET);
        mPasswordET = (EditText) findViewById(R.id.loginPasswordET);
        // Not cancelable, so the user cannot back out while a request is in flight; every outcome
        // of login and loginChat dismisses it.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.login_logining));
        mDialog.setCancelable(false);

        findViewById(R.id.loginButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.loginRegisterTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished here, so Back from registration returns to this
                // screen.
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }

    private void login() {
        // Both fields are trimmed, so surrounding spaces are neither sent to the server nor used
        // for the chat login.
        final String phone = mPhoneET.getText().toString().trim();
        final String password = mPasswordET.getText().toString().trim();
        // The phone is checked first; with both fields empty only the phone toast shows and focus
        // goes to the phone field.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.phonenum_cannot_be_empty, Toast.LENGTH_SHORT).show();
            mPhoneET.requestFocus();
            return;
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.password_cannot_be_empty, Toast.LENGTH_SHORT).show();
            mPasswordET.requestFocus();
            return;
        }

        mDialog.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("password", password);
        // The Handler is built on the UI thread from a click, so handleMessage runs there; arg1
        // carries the result code and obj the LoginInfo on success.
        LoginModel.login(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    LoginModel.LoginInfo loginInfo = (LoginModel.LoginInfo) msg.obj;
                    SalamReference reference = SalamReference.getInstance(LoginActivity.this);
                    // These values are stored before the chat login starts, so they stay stored
                    // even if the chat login then fails.
                    reference.restorePhone(phone);
                    reference.restoreLoginKey(loginInfo.loginKey);
                    reference.restoreUid(loginInfo.uid);
                    reference.restoreAvatar(loginInfo.avatar);
                    reference.restoreBgId(loginInfo.chatBg);
                    loginChat(phone, password);
                } else {
                    Log.d(TAG, "login failed: " + phone);
                    mDialog.dismiss();
                    Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }, params);
    }

    /**
     * The chat user name is the phone number.
     */
    private void loginChat(final String phone, final String password) {
        EMChatManager.getInstance().login(phone, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user name kept here is the phone, which NickPhotoActvity later sends
                        // as the "phone" parameter.
                        SalamApplication.getInstance().setUserName(phone);
                        SalamApplication.getInstance().setPassword(password);
                        mDialog.dismiss();

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // When this activity was started without the share extras, MainActivity
                        // gets false and null.
                        intent.putExtra("SalamShareLaunch", getIntent().getBooleanExtra("SalamShareLaunch", false));
                        intent.putExtra("SalamSharePid", getIntent().getStringExtra("SalamSharePid"));
                        startActivity(intent);
                        // Finishing removes the login screen, so Back from MainActivity does not
                        // return here.
                        finish();
                    }
                });
            }

            // Progress is ignored; the dialog keeps its fixed message.
            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, final String message) {
                Log.d(TAG, "chat login failed: " + code + " " + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
