/*
 * Exercises the friends tab, invitations, contacts and chat through Robolectric. Each test
 * registers numbered users on a fresh ModelTestServer, then switches between them by logging in on
 * the login screen, so what one user sent is checked from the other user's screens. Every screen
 * opened through open() is recorded and torn down by closeScreens, which logIn calls first and
 * tearDown calls before logging out of the chat manager and stopping the server. The one Answers
 * object receives model replies that await() returns, and the application's contact map and the
 * local DAOs are read directly to check what a login or a click stored.
 */
package com.al.salam.ui.friend;

import static com.al.salam.model.ModelTestServer.params;
import static com.al.salam.model.ModelTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.InviteMessage;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.database.contact.ContactDao;
import com.al.salam.database.contact.InviteMessgeDao;
import com.al.salam.model.FriendModel;
import com.al.salam.model.ModelTestServer;
import com.al.salam.model.ProfileModel;
import com.al.salam.model.PublishModel;
import com.al.salam.model.RegisterModel;
import com.al.salam.ui.MainActivity;
import com.al.salam.ui.ShowBigImageActivity;
import com.al.salam.ui.home.ScanActivity;
import com.al.salam.ui.StartLoginJobsTest;
import com.al.salam.ui.profile.OtherProfileActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The friends tab, its invitations and the chat: users of the stand-in server, one after the other. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
    /**
     * Static, so numbers keep rising across tests in one JVM and no two users share a phone.
     */
    private static int sNext = 0;
    private ModelTestServer t;
    /**
     * Shared by all model calls; each call is awaited before the next one starts.
     */
    private final ModelTestServer.Answers answers = new ModelTestServer.Answers();
    /**
     * Controllers of the screens opened since the last close, so they can be taken down in order.
     */
    private final List<ActivityController<?>> open = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        t = new ModelTestServer();
    }

    @After
    public void tearDown() {
        closeScreens();
        // Runs after the screens are closed, so the chat session does not carry over into the next
        // test.
        EMChatManager.getInstance().logout(null);
        t.stop();
    }

    /** A new user with this nick name (the one signed in to the models now); returns the phone. */
    private String user(String nick) {
        // Pads the counter to five digits, e.g. the first user gets 13655000001.
        String phone = String.format("136550%05d", ++sNext);
        t.register(phone);
        RegisterModel.updateNickName(t.context, answers, params("nick_name", nick, "phone", phone));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        return phone;
    }

    /** Uploads a blank PNG of this size as the signed-in user's avatar. */
    private PublishModel.UploadResult uploadAvatar(String name, int width, int height) throws Exception {
        File file = new File(t.context.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // A blank ARGB_8888 bitmap written as PNG; its width is what later tests recognise, 7 for
        // an avatar and 640 for a chat picture.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return RegisterModel.uploadAvatar(t.context, file.getPath());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once if the intent targets another screen than the one the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        return controller.get();
    }

    private void closeScreens() {
        for (ActivityController<?> controller : open)
            controller.pause().stop().destroy();
        open.clear();
    }

    /** The screens of the user before close; this user logs in on the login screen and gets the main screen. */
    private MainActivity logIn(String phone) {
        closeScreens();
        // StartLoginJobsTest.logIn signs in on the login screen and returns the intent for the
        // main screen.
        MainActivity main = open(MainActivity.class, StartLoginJobsTest.logIn(phone, ModelTestServer.PASSWORD));
        // The contact map gains its new-friends entry once the login's contact load has finished.
        waitFor(() -> contacts().containsKey("item_new_friends"));
        return main;
    }

    private static Map<String, SalamContact> contacts() {
        return SalamApplication.getInstance().getContactList();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The friends tab showing one of its pages (by its tab's id); returns the page's view. */
    private static <T extends View> T friendPage(MainActivity main, int tabId, int pageId) {
        // Switches to the friends tab, then to the page's own tab, idling after each so the
        // fragment changes have run.
        main.findViewById(R.id.homeFriendBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(tabId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(pageId);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Another user's profile, opened as the app opens it, once loaded. */
    private OtherProfileActivity profile(Activity from, String phone, String nick) {
        // Starts the profile from the given screen, so its shadow holds the intent.
        OtherProfileActivity.launchActivity(from, phone);
        OtherProfileActivity profile = open(OtherProfileActivity.class, shadowOf(from).getNextStartedActivity());
        // Returns once the name view shows the nick, meaning the profile has loaded.
        waitFor(() -> nick.equals(text(profile, R.id.otherProfileNameTV)));
        return profile;
    }

    @Test
    public void invitationShowsWithNickAndAvatarAndAcceptingMakesBothFriends() throws Exception {
        String a = user("阿里");
        // A 7×5 avatar for the first user; the invitation row later must show a bitmap 7 wide.
        assertTrue(uploadAvatar("a.png", 7, 5).success);
        String b = user("Bob");

        MainActivity main = logIn(a);
        OtherProfileActivity profile = profile(main, b, "Bob");
        // Following adds the other user to the contacts, and the message button then asks for a
        // request text.
        profile.findViewById(R.id.otherProfileFollowIV).performClick();
        waitFor(() -> contacts().containsKey(b));
        profile.findViewById(R.id.otherProfileSendMsgIV).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("我是阿里");
        // The positive button sends the invitation with the typed reason.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "发送好友请求成功".equals(ShadowToast.getTextOfLatestToast()));

        main = logIn(b);
        // The second user's new-friends entry must count one unread invitation.
        waitFor(() -> contacts().get("item_new_friends").getUnreadMsgCount() == 1);
        ListView contactLV = friendPage(main, R.id.friendContactTV, R.id.friendContactLV);
        // The home badge shows the same count.
        assertEquals("1", text(main, R.id.homeUnreadTV));
        View newFriends = row(contactLV, 0);
        assertEquals(main.getString(R.string.friend_add_new), text(newFriends, R.id.contactsNameTV));
        assertEquals("1", text(newFriends, R.id.contactsNumberTV));
        // closed before the senders' profiles arrive, the screen takes its loading dialog with it
        Robolectric.buildActivity(NewFriendsMsgActivity.class).create().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Opening the new-friends row starts the invitations screen.
        contactLV.performItemClick(newFriends, 0, 0);
        NewFriendsMsgActivity invites = open(NewFriendsMsgActivity.class, shadowOf(main).getNextStartedActivity());
        // The list is the first child of the title bar's container.
        ListView inviteLV = (ListView) ((ViewGroup) invites.findViewById(R.id.titleBarViewContainerRL)).getChildAt(0);
        waitFor(() -> inviteLV.getAdapter() != null);
        View invite = row(inviteLV, 0);
        assertEquals("阿里", text(invite, R.id.actionRowTopTV));
        assertEquals("我是阿里", text(invite, R.id.actionRowBottomTV));
        ImageView avatar = (ImageView) invite.findViewById(R.id.actionRowCIV);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 7);

        // Accepting turns the button text into friend_added, marks the stored invitation AGREED
        // and adds the sender to the chat contacts, the contact map and the contact DB.
        invite.findViewById(R.id.actionRowRightTV).performClick();
        waitFor(() -> invites.getString(R.string.friend_added).equals(text(invite, R.id.actionRowRightTV)));
        assertEquals(InviteMessage.InviteMesageStatus.AGREED, new InviteMessgeDao(t.context).getMessagesList().get(0).getStatus());
        assertTrue(EMContactManager.getInstance().getContactUserNames().contains(a));
        assertTrue(contacts().containsKey(a) && new ContactDao(t.context).getContactList().containsKey(a));
        // The local friends answer carries a list whose first entry is the new friend.
        FriendModel.getLocalFriends(t.context, answers);
        assertEquals(a, ((List<ProfileModel.SimplePeopleProfile>) answers.await().obj).get(0).userName);

        logIn(a);
        // Back as the sender, the accepted invitation arrives as one stored message marked
        // BEAGREED.
        waitFor(() -> new InviteMessgeDao(t.context).getMessagesList().size() == 1);
        assertEquals(InviteMessage.InviteMesageStatus.BEAGREED, new InviteMessgeDao(t.context).getMessagesList().get(0).getStatus());
        assertTrue(contacts().get(b).isFriend() && new ContactDao(t.context).getContactList().get(b).isFriend());
        assertTrue(EMContactManager.getInstance().getContactUserNames().contains(b));
    }

    @Test
    public void scannedPhoneIsInvitedAndASecondInviteReplacesTheFirst() {
        String a = user("阿里"), b = user("Bob");
        MainActivity main = logIn(a);
        // Two scans of the same phone, each sending a request and closing the scan screen.
        for (int i = 0; i != 2; ++i) {
            main.findViewById(R.id.homeScanRL).performClick();
            ScanActivity scan = open(ScanActivity.class, shadowOf(main).getNextStartedActivity());
            // The scanned text is the other user's phone.
            scan.handleResult(new Result(b, null, null, BarcodeFormat.QR_CODE));
            waitFor(scan::isFinishing);
            assertEquals("发送请求成功", ShadowToast.getTextOfLatestToast());
        }

        logIn(b);
        waitFor(() -> contacts().get("item_new_friends").getUnreadMsgCount() == 1);
        List<InviteMessage> invites = new InviteMessgeDao(t.context).getMessagesList();
        // Two invitations from the same sender leave one stored message.
        assertEquals(1, invites.size());
        assertEquals(a, invites.get(0).getFrom());
        // The reason stored is the one the scan path sends.
        assertEquals("+++++", invites.get(0).getReason());
    }

    @Test
    public void contactsShowUnderTheirLettersAndOneDeletedOnTheChatSideLeavesWithItsChat() {
        String zhang = user("张三"), ali = user("Ali"), me = user("Mona");
        // Mona, signed in last by user(), follows both others.
        FriendModel.followUser(t.context, answers, params("phone", zhang));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        FriendModel.followUser(t.context, answers, params("phone", ali));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);

        MainActivity main = logIn(me);
        // Waits for the followed users to reach the local contact DB after login.
        waitFor(() -> new ContactDao(t.context).getContactList().containsKey(zhang));
        ListView contactLV = friendPage(main, R.id.friendContactTV, R.id.friendContactLV);
        // The new-friends entry, with no letter header, then one contact per letter.
        assertEquals(3, contactLV.getAdapter().getCount());
        assertEquals(View.GONE, row(contactLV, 0).findViewById(R.id.contactsHeaderTV).getVisibility());
        assertEquals("A", text(row(contactLV, 1), R.id.contactsHeaderTV));
        assertEquals("Ali", text(row(contactLV, 1), R.id.contactsNameTV));
        assertEquals("Z", text(row(contactLV, 2), R.id.contactsHeaderTV));
        assertEquals("张三", text(row(contactLV, 2), R.id.contactsNameTV));

        contactLV.performItemClick(row(contactLV, 2), 2, 2);
        ChatActivity chat = open(ChatActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(zhang, chat.getToChatUsername());
        // The chat service's contact listener, read by reflection and called as if the service
        // reported the deletion.
        EMContactListener chatSide = ReflectionHelpers.getField(EMContactManager.getInstance(), "contactListener");
        chatSide.onContactDeleted(Collections.singletonList(zhang));
        // Runs the posted UI work: the chat closes, a toast names the user, and the contact leaves
        // the map, the DB and the list, which drops from 3 to 2 rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.isFinishing());
        assertEquals(zhang + chat.getString(R.string.have_you_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(contacts().containsKey(zhang) || new ContactDao(t.context).getContactList().containsKey(zhang));
        assertEquals(2, contactLV.getAdapter().getCount());
    }

    @Test
    public void textSentFromAProfileShowsForBothAndOpeningTheChatReadsIt() {
        String a = user("阿里"), b = user("Bob");
        // Bob, signed in last, befriends 阿里 so either can open a chat with the other.
        FriendModel.beFriend(t.context, answers, params("phone", a));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);

        MainActivity main = logIn(a);
        OtherProfileActivity profile = profile(main, b, "Bob");
        profile.findViewById(R.id.otherProfileSendMsgIV).performClick();
        ChatActivity chat = open(ChatActivity.class, shadowOf(profile).getNextStartedActivity());
        ((EditText) chat.findViewById(R.id.chatInputET)).setText("你好");
        // The sent text shows at once as the chat's first row and as the conversation's last
        // message.
        chat.findViewById(R.id.chatSendTV).performClick();
        ListView messageLV = (ListView) chat.findViewById(R.id.chatMessageLV);
        assertEquals("你好", text(row(messageLV, 0), R.id.chatRowContentTV));
        ListView chatLV = friendPage(main, R.id.friendChatTV, R.id.friendChatLV);
        assertEquals("Bob", text(row(chatLV, 0), R.id.friendConvNameTV));
        assertEquals("你好", text(row(chatLV, 0), R.id.friendConvMessageTV));

        main = logIn(b);
        // Bob's home badge counts the one unread message.
        assertEquals("1", text(main, R.id.homeUnreadTV));
        chatLV = friendPage(main, R.id.friendChatTV, R.id.friendChatLV);
        View conversation = row(chatLV, 0);
        assertEquals("阿里", text(conversation, R.id.friendConvNameTV));
        assertEquals("你好", text(conversation, R.id.friendConvMessageTV));
        assertEquals("1", text(conversation, R.id.friendConvUnreadTV));
        // Opening the conversation reads its message, so the total unread count drops to 0.
        chatLV.performItemClick(conversation, 0, 0);
        chat = open(ChatActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("你好", text(row((ListView) chat.findViewById(R.id.chatMessageLV), 0), R.id.chatRowContentTV));
        assertEquals(0, main.getUnreadMsgCountTotal());
    }

    @Test
    public void pictureFromTheOtherDeviceShowsItsThumbnailAndATapShowsItFullSizeAndAcksIt() throws Exception {
        String a = user("阿里");
        // Uploads a 640×640 PNG; its file id serves as both the picture's remote and thumbnail
        // path.
        String url = uploadAvatar("p.png", 640, 640).fileId;
        String b = user("Bob");
        FriendModel.beFriend(t.context, answers, params("phone", a));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        OtherProfileActivity profile = profile(logIn(b), a, "阿里");
        profile.findViewById(R.id.otherProfileSendMsgIV).performClick();
        ChatActivity chat = open(ChatActivity.class, shadowOf(profile).getNextStartedActivity());

        // Both messages are built as sent by 阿里 to Bob; the from field has no setter and is set by
        // reflection.
        EMMessage text = EMMessage.createSendMessage(EMMessage.Type.TXT);
        text.addBody(new TextMessageBody("看这张"));
        EMMessage picture = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        picture.addBody(ReflectionHelpers.callConstructor(ImageMessageBody.class,
                ClassParameter.from(String.class, url), ClassParameter.from(String.class, url)));
        for (EMMessage message : new EMMessage[]{text, picture}) {
            ReflectionHelpers.setField(message, "from", a);
            message.setReceipt(b);
            // Sending through the chat manager delivers them to Bob's open chat.
            EMChatManager.getInstance().sendMessage(message, null);
        }
        ListView messageLV = (ListView) chat.findViewById(R.id.chatMessageLV);
        waitFor(() -> messageLV.getAdapter().getCount() == 2);
        assertEquals("看这张", text(row(messageLV, 0), R.id.chatRowContentTV));
        ImageView thumbnail = (ImageView) row(messageLV, 1).findViewById(R.id.chatRowPictureIV);
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        // The thumbnail is 160 wide and the full-size view 320, both smaller than the 640 upload.
        assertEquals(160, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        // saving it while the server can't be reached closes the spinner and says it failed
        System.setProperty("salam.server", "http://127.0.0.1:1");
        thumbnail.performLongClick();
        // Clicking the dialog's view chooses saving the picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor(() -> "保存失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(spinner.isShowing());
        // Points loads back at the test server so the full-size picture can load.
        System.setProperty("salam.server", t.server.url());

        thumbnail.performClick();
        ShowBigImageActivity big = open(ShowBigImageActivity.class, shadowOf(chat).getNextStartedActivity());
        ImageView bigIV = (ImageView) ((ViewGroup) big.findViewById(R.id.titleBarViewContainerRL)).getChildAt(0);
        waitFor(() -> bigIV.getDrawable() instanceof BitmapDrawable);
        assertEquals(320, ((BitmapDrawable) bigIV.getDrawable()).getBitmap().getWidth());
        // Viewing the picture full size acknowledges its message.
        assertTrue(picture.isAcked);
    }

    @Test
    public void systemMessagesShowTitleTextAndTheLaterDate() {
        ViewGroup page = friendPage(logIn(user("Mona")), R.id.friendMessageTV, R.id.friendMessageFL);
        ListView messageLV = (ListView) page.getChildAt(0);
        // Three system messages for a new user; rows show title, content and date.
        waitFor(() -> messageLV.getAdapter().getCount() == 3);
        assertEquals("欢迎加入", text(row(messageLV, 0), R.id.messageTitleTV));
        assertEquals("2015-06-01 09:00", text(row(messageLV, 0), R.id.messageDateTV));
        assertEquals("斋月即将开始，发现页面有附近的清真餐厅和礼拜寺。", text(row(messageLV, 1), R.id.messageContentTV));
        assertEquals("2015-06-12 10:00", text(row(messageLV, 1), R.id.messageDateTV));
    }
}
