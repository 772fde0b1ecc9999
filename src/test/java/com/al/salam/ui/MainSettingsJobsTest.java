/*
 * Drives MainActivity and the settings screens with Robolectric against the in-process StubServer.
 * Accounts are registered through ModelTestServer, and logins go through the real login screen via
 * StartLoginJobsTest.logIn. tab clicks a bottom button and waits until the visible fragment in
 * fragment_container has the expected class; rows counts a list's items; open clicks a row and
 * starts the activity the click launched; clickAndWaitToast waits for a given toast text. The main
 * field holds the running MainActivity so that tab and the logout test can reach it. Network
 * answers arrive only while waitFor runs the main looper, so every check after a click is a
 * waitFor.
 */
package com.al.salam.ui;

import static com.al.salam.model.ModelTestServer.params;
import static com.al.salam.model.ModelTestServer.waitFor;
import static com.al.salam.ui.StartLoginJobsTest.logIn;
import static com.al.salam.ui.StartLoginJobsTest.start;
import static com.al.salam.ui.StartLoginJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.circleChat.SalamHXSDKHelper;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.HomeModel;
import com.al.salam.model.ModelTestServer;
import com.al.salam.model.ProfileModel;
import com.al.salam.model.PublishModel;
import com.al.salam.ui.discover.DiscoverFragment;
import com.al.salam.ui.friend.FriendFragment;
import com.al.salam.ui.home.HomeFragment;
import com.al.salam.ui.loginRegister.LoginActivity;
import com.al.salam.ui.profile.MyProfileFragment;
import com.al.salam.ui.publish.PublishActivity;
import com.al.salam.ui.setting.AboutActivity;
import com.al.salam.ui.setting.FAQActivity;
import com.al.salam.ui.setting.FeedbackActivity;
import com.al.salam.ui.setting.ModifyPasswordActivity;
import com.al.salam.ui.setting.SettingActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

/** The main screen's tabs, unread label, location refresh and Back; the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsJobsTest {
    private ModelTestServer t;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        t = new ModelTestServer();
    }

    @After
    public void tearDown() {
        t.stop();
    }

    private void tab(int id, Class<?> fragment) {
        main.findViewById(id).performClick();
        // The wait returns as soon as it meets a visible fragment in fragment_container. It is
        // true only when that fragment's class is exactly the expected one, so a subclass does not
        // count. While no fragment there is visible, the wait goes on.
        waitFor(() -> {
            for (Fragment shown : main.getSupportFragmentManager().getFragments())
                if (shown.getId() == R.id.fragment_container && shown.isVisible())
                    return shown.getClass() == fragment;
            return false;
        });
    }

    private int rows(int id) {
        ListView list = (ListView) main.findViewById(id);
        // A missing list, or one without an adapter yet, counts as zero rows, so waitFor can poll
        // before the fragment has built its list.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /**
     * Starts whatever activity the click launched, after start has asserted that it is of the
     * given type.
     */
    private static <T extends Activity> T open(Activity from, int row, Class<T> type) {
        from.findViewById(row).performClick();
        return start(type, shadowOf(from).getNextStartedActivity());
    }

    private static void clickAndWaitToast(Activity activity, int id, String toast) {
        activity.findViewById(id).performClick();
        // Only the latest toast is compared, and the wait ends once it carries this text.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tabsShowTheirDataUnreadLabelCountsAndTheFixIsSent() throws Exception {
        // 13812000002 is registered last, so the post below is published as that user. Its key is
        // kept for the nearby lookup at the end.
        t.register("13812000001");
        String otherKey = t.register("13812000002");
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        PublishModel.publishPost(t.context, answers, params("title", "t", "content", "主麻日",
                "post_to_friend", "0", "fileids", ""));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        // Logged in to the chat SDK as 13812000002, the test sends a contact invite to
        // 13812000001. This invite later appears as the item_new_friends entry with one unread
        // message.
        EMChatManager.getInstance().login("13812000002", ModelTestServer.PASSWORD, null);
        EMContactManager.getInstance().addContact("13812000001", "加个好友");
        // The device fix set here is what the main screen is expected to send to the server, which
        // the nearby search at the end verifies.
        t.setLocation(31.23, 121.47);

        main = start(MainActivity.class, logIn("13812000001", ModelTestServer.PASSWORD));
        tab(R.id.homeMainBtn, HomeFragment.class);
        waitFor(() -> rows(R.id.recommendLV) == 1);
        // the new-friend invite and a chat message both count in the label
        waitFor(() -> SalamApplication.getInstance().getContactList().containsKey("item_new_friends")
                && SalamApplication.getInstance().getContactList().get("item_new_friends").getUnreadMsgCount() == 1);
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        // The sender of this hand-built message is set by reflection to 13812000002, which adds a
        // second unread item, so the label must read 2.
        ReflectionHelpers.setField(message, "from", "13812000002");
        message.addBody(new TextMessageBody("你好"));
        message.setReceipt("13812000001");
        EMChatManager.getInstance().sendMessage(message, null);
        TextView unread = (TextView) main.findViewById(R.id.homeUnreadTV);
        waitFor(() -> unread.getVisibility() == View.VISIBLE && "2".equals(unread.getText().toString()));

        tab(R.id.homeDiscoverBtn, DiscoverFragment.class);
        ViewPager ads = (ViewPager) main.findViewById(R.id.discoverHomeVP);
        waitFor(() -> ads.getAdapter() != null && ads.getAdapter().getCount() > 0);
        tab(R.id.homeFriendBtn, FriendFragment.class);
        waitFor(() -> rows(R.id.friendChatLV) == 1);
        tab(R.id.homeMineBtn, MyProfileFragment.class);
        waitFor(() -> "13812000001".equals(((TextView) main.findViewById(R.id.profileNameTV)).getText().toString()));
        // Publishing opens PublishActivity. The test then returns to the Mine tab, where the Back
        // press is checked.
        main.findViewById(R.id.homePublishBtn).performClick();
        start(PublishActivity.class, shadowOf(main).getNextStartedActivity());
        tab(R.id.homeMineBtn, MyProfileFragment.class);
        // Back while the Mine tab shows is consumed by MainActivity (dispatchKeyEvent returns
        // true) and does not finish it.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());

        // the fix went to the server: another user finds me there
        t.use("13812000002", otherKey);
        // Nearby is polled until the first result's latitude equals the fix, because the location
        // update reaches the server at some point after startup. Each poll reuses answers and
        // takes its next Message.
        waitFor(() -> {
            HomeModel.getNearBy(t.context, answers, 31.23, 121.47, 1);
            return ((ArrayList<HomeModel.NearByItem>) answers.await().obj).get(0).latitude == 31.23;
        });
    }

    /**
     * Registers the phone, logs in through the login screen, opens the Mine tab and then the
     * settings screen from its settings icon.
     */
    private SettingActivity settings(String phone) {
        t.register(phone);
        main = start(MainActivity.class, logIn(phone, ModelTestServer.PASSWORD));
        tab(R.id.homeMineBtn, MyProfileFragment.class);
        return open(main, R.id.profileSettingIV, SettingActivity.class);
    }

    @Test
    public void changePasswordThenLogInWithItAndSendFeedback() throws Exception {
        SettingActivity settings = settings("13813000001");
        ModifyPasswordActivity password = open(settings, R.id.settingChangePwdRL, ModifyPasswordActivity.class);
        // A wrong old password must give the failure toast first; the right one on the same screen
        // must then give the success toast.
        type(password, R.id.oldPasswordET, "not it");
        type(password, R.id.newPasswordET, "secret9");
        clickAndWaitToast(password, R.id.modifyConfirmIV, "修改密码失败！");
        type(password, R.id.oldPasswordET, ModelTestServer.PASSWORD);
        type(password, R.id.newPasswordET, "secret9");
        clickAndWaitToast(password, R.id.modifyConfirmIV, "修改密码成功！");

        FeedbackActivity feedback = open(settings, R.id.settingSendAdviceRL, FeedbackActivity.class);
        // Empty feedback is refused with the resource message. The successful submit finishes the
        // screen, and the server records the phone and the text.
        clickAndWaitToast(feedback, R.id.feedbackRL, feedback.getString(R.string.feedback_cannot_be_empty));
        type(feedback, R.id.feedbackET, "希望增加礼拜时间提醒");
        clickAndWaitToast(feedback, R.id.feedbackRL, "提交反馈成功!");
        assertTrue(feedback.isFinishing());
        assertEquals("[13813000001: 希望增加礼拜时间提醒]", t.server.advice.toString());

        // The new password now logs in and reaches MainActivity, so the change was stored on the
        // server.
        assertEquals(MainActivity.class.getName(), logIn("13813000001", "secret9").getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void faqAndAboutShowTheServersPagesAndTheAppIsShared() throws Exception {
        SettingActivity settings = settings("13813000002");
        // Each row gives the settings row id, the activity it opens, and the path on the test
        // server that the activity's WebView must load.
        for (Object[] page : new Object[][] {{R.id.settingQuestionRL, FAQActivity.class, "/html/faq"},
                {R.id.settingAboutRL, AboutActivity.class, "/html/about"}}) {
            Activity web = open(settings, (Integer) page[0], (Class<? extends Activity>) page[1]);
            // The WebView is taken as the first child of the title bar container.
            WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.titleBarViewContainerRL)).getChildAt(0);
            assertEquals(t.server.url() + page[2], shadowOf(view).getLastLoadedUrl());
        }

        // Sharing opens a popup. Its shareWechatTV entry must hand OnekeyShare the Wechat.NAME
        // platform and the app's share text.
        settings.findViewById(R.id.settingShareFriendRL).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.shareWechatTV).performClick();
        assertEquals(Wechat.NAME, OnekeyShare.lastShown.platform);
        assertEquals(settings.getString(R.string.share_text), OnekeyShare.lastShown.text);
    }

    @Test
    public void noticesOfAConflictOrARemovedAccountLogOutWithADialogThatGoesWithTheScreen() throws Exception {
        // Each case registers its own phone and sends one extra, conflict or account_removed, to a
        // MainActivity that is already running.
        for (String[] notice : new String[][] {{"13813000004", "conflict"}, {"13813000005", "account_removed"}}) {
            t.register(notice[0]);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    logIn(notice[0], ModelTestServer.PASSWORD)).setup();
            // the notice reaches the main screen that is already running
            controller.newIntent(new Intent(controller.get(), MainActivity.class).putExtra(notice[1], true));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The login key is already cleared while the dialog is still showing, before any of
            // its buttons is pressed.
            assertEquals("", t.reference().getLoginKey());
            // Taking the activity through pause, stop and destroy must dismiss the dialog it
            // showed.
            controller.pause().stop().destroy();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void logoutClearsTheLoginAndTheNextStartAsksForIt() throws Exception {
        SettingActivity settings = settings("13813000003");
        // The key is kept so the test can show below that the server no longer accepts it.
        String key = t.reference().getLoginKey();
        settings.findViewById(R.id.settingLogoutBtn).performClick();
        waitFor(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The settings result is handed to main by hand against the intent that opened the
        // settings screen, which makes main finish and start the login screen.
        shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        start(LoginActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("", t.reference().getLoginKey());
        assertFalse(SalamHXSDKHelper.getInstance().isLogined());
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        // Using the old key again must fail, so logout also ended the session on the server.
        t.use("13813000003", key);
        ProfileModel.getMyProfile(t.context, answers);
        assertEquals(MobileWebApi.ERROR, answers.await().arg1);

        // A fresh app start with nothing stored leads to the login screen.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        start(LoginActivity.class, StartLoginJobsTest.next());
    }
}
