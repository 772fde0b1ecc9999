/*
 * Drives phone-number sign-up: the user asks for a verification code, fills in the code and the
 * password twice, and taps register. register() checks the fields in a fixed order, shows a
 * progress dialog, starts the shared location service and waits for a fix. Only when a location
 * arrives does it send the phone, code, both passwords and the coordinates through RegisterModel.
 * On success it records the phone as the user name and moves on to the nickname/photo screen.
 * mIsStartLocation links a location service started by register() to onStop, which stops it.
 */
package com.al.salam.ui.loginRegister;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.map.MyLocationHelper;
import com.al.salam.model.RegisterModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.SalamReference;
import com.baidu.location.BDLocation;

import java.util.HashMap;

/**
 * Register
 */

public class RegisterActivity extends TitlebarActivity {

    /**
     * Editor of input
     */
    private EditText mPhoneNumberEditText;
    private EditText mIdCodeEditText;
    private EditText mPasswordEditText;
    private EditText mConfirmPwdEditText;
    /**
     * Shows the terms-agreement sentence, which containerView styles in two colours.
     */
    private TextView mRegisterLetterTV;

    /**
     * Whether the location service was started for registering
     */
    private boolean mIsStartLocation = false;
    /**
     * Is click the button of retrieve idCode
     */
    private boolean mClickedIdCode = false;


    /**
     * The title bar shows no right text or image; the centre title comes from the sign-up string.
     */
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
        return getResources().getString(R.string.login_signup);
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

        // The right area is hidden by isRightTextShow and isRightImageShow; if it is tapped, it
        // only closes the screen without registering.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
    }


    /**
     * Inflates the form and caches the four inputs for register() and onClearInput(). It also
     * styles the agreement text, wires the code-request link and the register button, and returns
     * the inflated view.
     */
    @Override
    protected View containerView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.activity_register, null);

        // Input editor
        mPhoneNumberEditText = (EditText) view.findViewById(R.id.phonenumberET);
        mIdCodeEditText = (EditText) view.findViewById(R.id.idcodeET);
        mPasswordEditText = (EditText) view.findViewById(R.id.setpwdET);
        mConfirmPwdEditText = (EditText) view.findViewById(R.id.confirmpwdET);
        mRegisterLetterTV = (TextView) view.findViewById(R.id.registerLetterTV);

        String agreeLetter = getResources().getString(R.string.register_agreeletter);
        SpannableStringBuilder style = new SpannableStringBuilder(agreeLetter);

        ForegroundColorSpan grayColor = new ForegroundColorSpan(Color.GRAY);
        ForegroundColorSpan blueColor = new ForegroundColorSpan(Color.BLUE);

        // Characters 0 to 5 are grey (end index 6 is exclusive), character 6 keeps the default
        // colour, and index 7 to the end is blue. The agreement string must have at least 7
        // characters or setSpan throws.
        style.setSpan(grayColor, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(blueColor, 7, agreeLetter.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mRegisterLetterTV.setText(style);

        // Retrieve idcode button
        final TextView idCodeRetrieveTV = (TextView) view.findViewById(R.id.idCodeRetrieveTV);
        idCodeRetrieveTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag is set when a request is started below, so the first tap sends a
                // request. Only a later tap, while the flag is still set, greys the link out and
                // disables it.
                if (mClickedIdCode) {
                    idCodeRetrieveTV.setTextColor(getResources().getColor(R.color.gray_normal));
                    idCodeRetrieveTV.setClickable(false);

                    // After 5000 ms the link turns blue and clickable again and the flag is
                    // cleared, so the next tap sends a fresh request.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            idCodeRetrieveTV.setTextColor(getResources().getColor(R.color.blue));
                            idCodeRetrieveTV.setClickable(true);

                            mClickedIdCode = false;
                        }
                    }, 5000);
                } else {
                    // If no input number
                    final String phonenumber = mPhoneNumberEditText.getText().toString().trim();
                    // An empty number (after trim) shows a warning and focuses the field; the flag
                    // stays unset, so the next tap tries again.
                    if (TextUtils.isEmpty(phonenumber)) {
                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.phonenum_cannot_be_empty), Toast.LENGTH_SHORT).show();
                        mPhoneNumberEditText.requestFocus();
                    } else {
                        // Set before the request is sent and whatever the server replies, so a
                        // failed request still counts as a click.
                        mClickedIdCode = true;

                        // Prompt information
                        Toast.makeText(RegisterActivity.this, "正在获取验证码!", Toast.LENGTH_LONG).show();

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("phone", phonenumber);

                        // The reply arrives on this Handler; arg1 equal to MobileWebApi.SUCCESS
                        // means the code was sent, and any other value is reported as failure.
                        RegisterModel.retrieveIdentifyCode(RegisterActivity.this, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {

                                if (msg.arg1 == MobileWebApi.SUCCESS) {
                                    Toast.makeText(RegisterActivity.this, "获取验证码成功!", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(RegisterActivity.this, "获取验证码失败!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, params);
                    }
                }
            }
        });

        // Register button
        ImageView registerBtn = (ImageView) view.findViewById(R.id.registerButtonIV);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Register
                register();
            }
        });


        return view;
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Stops the location service only if register() started it, then clears the flag so a
        // later onStop does not stop it again.
        if (mIsStartLocation) {
            MyLocationHelper.getInstance(this).stopService();
            mIsStartLocation = false;
        }

    }

    /**
     * Click the 'x' to clear the input
     *
     * @param view
     */
    public void onClearInput(View view) {

        // Dispatches on the tapped view's id; any other id, including one for the code field,
        // falls through and changes nothing.
        switch (view.getId()) {
            case R.id.registerClearPhoneIV:
                mPhoneNumberEditText.setText(null);
                break;

            case R.id.registerClearPwdIV:
                mPasswordEditText.setText(null);
                break;

            case R.id.registerClearPwdConfirmIV:
                mConfirmPwdEditText.setText(null);
                break;
        }
    }

    /**
     * Register
     */
    public void register() {

        // Check
        final String phonenumber = mPhoneNumberEditText.getText().toString().trim();
        // All four values are trimmed, so input made only of spaces counts as empty, and
        // surrounding spaces never reach the server.
        final String idCode = mIdCodeEditText.getText().toString().trim();
        final String pwd = mPasswordEditText.getText().toString().trim();
        final String confirm_pwd = mConfirmPwdEditText.getText().toString().trim();

        // 1.判断手机号码输入正确,并只为数字组成
        if (TextUtils.isEmpty(phonenumber)) {
            // This branch has no return; registration is still blocked because the check before
            // the request also requires a non-empty phone number.
            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.phonenum_cannot_be_empty), Toast.LENGTH_SHORT).show();
            mPhoneNumberEditText.requestFocus();
        } else if (!TextUtils.isDigitsOnly(phonenumber)) {
            // isDigitsOnly rejects any non-digit, e.g. "+8613800000000" or "138-0000"; the length
            // of the number is not checked.
            Toast.makeText(RegisterActivity.this, R.string.user_name_should_be_digital, Toast.LENGTH_SHORT).show();
            mPhoneNumberEditText.requestFocus();
            return;
        } else if (TextUtils.isEmpty(idCode)) { // 2.判断验证码输入正确
            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.idcode_cannot_be_empty), Toast.LENGTH_SHORT).show();
            mIdCodeEditText.requestFocus();
            return;
        } else if (TextUtils.isEmpty(pwd)) { // 3.判断密码输入正确
            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.password_cannot_be_empty), Toast.LENGTH_SHORT).show();
            mPasswordEditText.requestFocus();
            return;
        } else if (TextUtils.isEmpty(confirm_pwd)) { // 4.判断确认密码
            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.confirm_password_cannot_be_empty), Toast.LENGTH_SHORT).show();
            mConfirmPwdEditText.requestFocus();
            return;
        } else if (confirm_pwd.trim().length() < 6) {
            // Only the confirmation length is checked here, but the equality check that follows
            // means both passwords need at least 6 characters: "abc12" fails here, while "abc123"
            // typed twice passes.
            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.password_should_be_more_than_6), Toast.LENGTH_SHORT).show();
            return;
        } else if (!pwd.equals(confirm_pwd)) {
            // Both values were trimmed, so "abc123 " and "abc123" count as the same password.
            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.password_is_different), Toast.LENGTH_SHORT).show();
            return;
        }

        // Every other check has passed by now; this test is what stops an empty phone number, and
        // pwd is already known to be non-empty.
        if (!TextUtils.isEmpty(phonenumber) && !TextUtils.isEmpty(pwd)) {
            // The dialog stays up until the register reply or a location failure dismisses it.
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getResources().getString(R.string.is_the_registered));
            pd.show();
            // Start location service and then register
            mIsStartLocation = true;
            // The flag is set before starting, so onStop can stop the service even if no fix has
            // arrived yet. The request is not sent here but from the listener's callback.
            MyLocationHelper.getInstance(this).startService();
            MyLocationHelper.getInstance(this).setListener(new MyLocationHelper.OnLocationListener() {
                @Override
                public void onLocationNotified(BDLocation location) {

                    // The request is built inside the callback so it carries the fix. Latitude is
                    // sent as coordinate_x and longitude as coordinate_y, agreeTerms is always
                    // "1", and confirm_pwd is sent as well, equal to pwd.
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("phone", phonenumber);
                    params.put("verify_code", idCode);
                    params.put("password", pwd);
                    params.put("passwordRepeat", confirm_pwd);
                    params.put("agreeTerms", "1");
                    params.put("coordinate_x", String.valueOf(location.getLatitude()));
                    params.put("coordinate_y", String.valueOf(location.getLongitude()));

                    RegisterModel.register(RegisterActivity.this, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {

                            // On success the phone is stored both as the application's user name
                            // and in SalamReference before leaving for NickPhotoActvity. finish()
                            // removes this screen from the back stack. On any other arg1 nothing
                            // is shown and the form stays open for another try.
                            if (msg.arg1 == MobileWebApi.SUCCESS) {
                                // Register successfully
                                SalamApplication.getInstance().setUserName(phonenumber);
                                SalamReference.getInstance(RegisterActivity.this).restorePhone(phonenumber);

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.registered_successfully), Toast.LENGTH_SHORT).show();

                                // Go to the nickname and photo page
                                startActivity(new Intent(RegisterActivity.this, NickPhotoActvity.class));
                                finish();
                            }
                            // Dismissed on every reply, success or not, so the dialog does not
                            // outlive the request.
                            pd.dismiss();
                        }
                    }, params);
                }

                @Override
                public void onLocationFailed() {
                    // No request is sent without a location; the user must tap register again.
                    pd.dismiss();
                    Toast.makeText(RegisterActivity.this, R.string.location_get_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


}
