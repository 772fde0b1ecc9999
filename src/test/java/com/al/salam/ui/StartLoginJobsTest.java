/*
 * Covers the app start and the account flows with Robolectric against the in-process StubServer.
 * These are WelcomeActivity re-logging in with stored credentials or falling back to
 * LoginActivity, the login screen's checks, sign-up with a code, nickname and avatar, and opening
 * a linked post. next, start, type and logIn are non-private static helpers that
 * MainSettingsJobsTest also imports. No screen is launched for real: each test reads the Intent a
 * screen started and builds that activity itself with start, which also checks the class.
 */
package com.al.salam.ui;

import static com.al.salam.model.ModelTestServer.params;
import static com.al.salam.model.ModelTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.ModelTestServer;
import com.al.salam.model.ProfileModel;
import com.al.salam.model.PublishModel;
import com.al.salam.model.RegisterModel;
import com.al.salam.ui.loginRegister.LoginActivity;
import com.al.salam.ui.loginRegister.NickPhotoActvity;
import com.al.salam.ui.loginRegister.RegisterActivity;
import com.al.salam.ui.profile.PeopleProfile;
import com.al.salam.ui.share.ShareDisplayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The start with its re-login, sign-up and login. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginJobsTest {
    private ModelTestServer t;

    @Before
    public void setUp() throws Exception {
        t = new ModelTestServer();
    }

    @After
    public void tearDown() {
        t.stop();
    }

    /** The next screen the app starts, the looper's clock running meanwhile (at most 10 s). */
    static Intent next() throws InterruptedException {
        Intent next = null;
        // Unlike waitFor, this loop does not fail on timeout; it returns null once 10 s pass with
        // nothing started.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            // Each round advances the looper's clock by 100 ms but sleeps only 10 ms of real time,
            // so delayed posts come due faster than real time while Volley's threads still get
            // real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A null intent fails here at getComponent. setup then takes the activity through create,
        // start and resume.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in on the login screen; returns what it started (the main screen on success). */
    public static Intent logIn(String phone, String password) {
        // A fresh login screen is built for each call, so earlier attempts leave no state in it.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.loginPhoneET, phone);
        type(login, R.id.loginPasswordET, password);
        // Counting toasts from this point lets the wait end on a new toast from this attempt, even
        // one with the same text as an earlier toast.
        final int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.loginButtonTV).performClick();
        // A successful login finishes the screen. A refused one shows a toast and stays open, and
        // then the returned Intent is null.
        waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void loginRefusesEmptyOrWrongAndOpensMainOnGoodCredentials() throws Exception {
        String key = t.register("13811000001");
        // An empty password is refused with its own message, and a wrong one with the login-failed
        // message.
        assertNull(logIn("13811000001", ""));
        assertEquals(t.context.getString(R.string.password_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertNull(logIn("13811000001", "wrong"));
        assertEquals(t.context.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());

        Intent main = logIn("13811000001", ModelTestServer.PASSWORD);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The login stores the same key that registration produced, plus a user id, and the
        // application keeps the phone and password that WelcomeActivity later uses.
        assertEquals(key, t.reference().getLoginKey());
        assertFalse(t.reference().getUserId().isEmpty());
        assertEquals("13811000001", SalamApplication.getInstance().getUserName());
        assertEquals(ModelTestServer.PASSWORD, SalamApplication.getInstance().getPassword());
    }

    @Test
    public void newStartLogsInAgainAndOpensTheLinkedPost() throws Exception {
        String key = t.register("13811000002");
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        PublishModel.publishPost(t.context, answers, params("title", "t", "content", "开斋节快乐",
                "post_to_friend", "0", "fileids", ""));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        // The avatar is uploaded through the model after registration and before logIn. The
        // re-login on start must then store this same file id.
        String avatar = RegisterModel.uploadAvatar(t.context, picture().getPath()).fileId;
        logIn("13811000002", ModelTestServer.PASSWORD);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("salam://post?pid=1"));
        // WelcomeActivity, started by the link, re-logs in with the stored credentials and opens
        // MainActivity, which in turn starts ShareDisplayActivity for the linked post.
        Robolectric.buildActivity(WelcomeActivity.class, link).setup();
        MainActivity main = start(MainActivity.class, next());
        assertEquals(key, t.reference().getLoginKey());
        assertFalse(t.reference().getUserId().isEmpty());
        assertEquals(avatar, t.reference().getAvatar());

        final ShareDisplayActivity share = start(ShareDisplayActivity.class, shadowOf(main).getNextStartedActivity());
        // The post's content appears only after its request has come back, hence the wait.
        waitFor(() -> "开斋节快乐".equals(((TextView) share.findViewById(R.id.sfNoteTV)).getText().toString()));
    }

    @Test
    public void startWithoutLoginOrWithAFailingOneShowsLoginScreen() throws Exception {
        // With no stored login, the start goes to the login screen.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        start(LoginActivity.class, next());
        t.register("13811000003");
        SalamApplication.getInstance().setUserName("13811000003");
        // Stored credentials whose password no longer matches also lead to the login screen, and
        // the failed re-login leaves an empty login key.
        SalamApplication.getInstance().setPassword("changed elsewhere");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        start(LoginActivity.class, next());
        assertEquals("", t.reference().getLoginKey());
    }

    @Test
    public void signUpWithCodeThenNickAndAvatarOpensMain() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginRegisterTV).performClick();
        RegisterActivity register = start(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
        // Registering with an empty phone is refused with a toast.
        register.findViewById(R.id.registerButtonIV).performClick();
        assertEquals(register.getString(R.string.phonenum_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        type(register, R.id.phonenumberET, "13811000004");
        register.findViewById(R.id.idCodeRetrieveTV).performClick();
        // The code request is asynchronous. lastCode on the server shows when it has arrived, and
        // the test types that code.
        waitFor(() -> t.server.lastCode("13811000004") != null);
        type(register, R.id.idcodeET, t.server.lastCode("13811000004"));
        type(register, R.id.setpwdET, "secret2");
        type(register, R.id.confirmpwdET, "secret3");
        register.findViewById(R.id.registerButtonIV).performClick();
        // Differing passwords are refused with a toast, and the screen stays open.
        assertEquals(register.getString(R.string.password_is_different), ShadowToast.getTextOfLatestToast());

        type(register, R.id.confirmpwdET, "secret2");
        // The device fix is set before the form is sent, so a location is available for
        // registration.
        t.setLocation(39.9, 116.4);
        register.findViewById(R.id.registerButtonIV).performClick();
        waitFor(register::isFinishing);
        NickPhotoActvity nick = start(NickPhotoActvity.class, shadowOf(register).getNextStartedActivity());
        nick.findViewById(R.id.nickPhotoAvatarIV).performClick();
        // Item 1 of the avatar dialog is chosen. The picker's result is then delivered by hand,
        // with the PNG file's Uri as the picked image.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(nick).receiveResult(shadowOf(nick).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture())));
        type(nick, R.id.nickPhotoNickET, "阿里");
        nick.findViewById(R.id.nickPhotoDoneTV).performClick();
        waitFor(nick::isFinishing);
        start(MainActivity.class, shadowOf(nick).getNextStartedActivity());
        // The stored avatar name ends in .jpg even though the picked file is a PNG.
        assertTrue(t.reference().getAvatar(), t.reference().getAvatar().endsWith(".jpg"));
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        ProfileModel.getMyProfile(t.context, answers);
        assertEquals("阿里", ((PeopleProfile) answers.await().obj).nickName);
    }

    /**
     * Writes a real 40 by 40 PNG into the cache directory, so code that decodes the picked image
     * gets a valid bitmap; each call overwrites the same file.
     */
    private File picture() throws Exception {
        File file = new File(t.context.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
