/*
 * Drives the profile screens end to end against the in-process stub server. Each test first builds
 * server state through the model classes: registering users, publishing, following, liking and
 * commenting. Every reply is collected by answers. The test then builds MainActivity under
 * Robolectric and walks the UI, asserting on view text, drawable resource ids and toasts. A screen
 * opened by a click is built from the Intent that the shadow recorded, and ModelTestServer.waitFor
 * runs the main looper so network replies reach the views. A fresh ModelTestServer is made before
 * each test and stopped after it.
 */
package com.al.salam.ui.profile;

import static com.al.salam.model.ModelTestServer.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.contact.ContactDao;
import com.al.salam.model.FriendModel;
import com.al.salam.model.HomeModel;
import com.al.salam.model.ModelTestServer;
import com.al.salam.model.ProfileModel;
import com.al.salam.model.PublishModel;
import com.al.salam.model.RecommendModel;
import com.al.salam.model.RegisterModel;
import com.al.salam.ui.ImageShowActivity;
import com.al.salam.ui.MainActivity;
import com.al.salam.ui.adapter.ContactsAdapter;
import com.al.salam.ui.friend.ChatActivity;
import com.al.salam.widget.AudioAnimDialog;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Robolectric runner supplies the application that ModelTestServer reads through
 * RuntimeEnvironment.getApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Recreated in setUp, so each test gets a new stub server on a free port with the
     * SalamReference, MyLocationHelper and MobileWebApi singletons cleared.
     */
    private ModelTestServer t;
    /**
     * One Handler shared by every model call in a test. Its await hands out replies in arrival
     * order, so each Handler-based model call must be matched by exactly one await (through ok,
     * myProfile or a direct await). Otherwise a later await reads the wrong reply.
     */
    private final ModelTestServer.Answers answers = new ModelTestServer.Answers();
    /**
     * Set only by meTab, so editedProfileIsSaved... can pause and resume the same main screen; the
     * media test builds its MainActivity without it.
     */
    private ActivityController<MainActivity> mainScreen;

    @Before
    public void setUp() throws Exception {
        // Must run before any model call, since the constructor points the salam.server property
        // at the new stub server.
        t = new ModelTestServer();
    }

    @After
    public void tearDown() {
        // Ends any chat session a test opened through me or a direct login before the server goes
        // away; t.stop then restores the previous salam.server value.
        EMChatManager.getInstance().logout(null);
        t.stop();
    }

    private void ok() {
        // Fails the test unless the next reply carries SUCCESS in arg1, or if no reply arrives
        // within the 10 s that await allows.
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
    }

    /** Signs up and in as LoginActivity does (the server, then the chat); returns the login key. */
    private String me(String phone) {
        // Registers, logs in and stores phone, login key, uid and avatar in the reference; the
        // chat login below uses the same phone and password.
        t.signIn(phone);
        EMChatManager.getInstance().login(phone, ModelTestServer.PASSWORD, null);
        SalamApplication.getInstance().setUserName(phone);
        // Callers keep this key so they can switch back with t.use after acting as other users.
        return t.reference().getLoginKey();
    }

    /** Another user with this nick name; the test acts as that user afterwards. */
    private String user(String phone, String nick) {
        // register leaves the reference holding this phone and its key, so the nick name update
        // below, and every later model call until t.use, is sent as this user.
        String key = t.register(phone);
        RegisterModel.updateNickName(t.context, answers, params("nick_name", nick, "phone", phone));
        ok();
        return key;
    }

    /** A file of the device: a picture when the name ends with .jpg. */
    private String file(String name) throws Exception {
        // Written into the app's files directory. A .jpg gets a blank 600x400 bitmap encoded as
        // JPEG at quality 90, so the file decodes as a real picture; any other name gets its own
        // bytes, so the file is non-empty.
        File file = new File(t.context.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        if (name.endsWith(".jpg"))
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        else
            out.write(name.getBytes());
        out.close();
        return file.getPath();
    }

    private String upload(String name, int type) throws Exception {
        // uploadFile returns its result directly rather than through answers, so no await follows
        // it.
        PublishModel.UploadFileInfo info = new PublishModel.UploadFileInfo();
        info.url = file(name);
        // The tests pass 0 for a .jpg, 1 for a .mp4 and 2 for a .amr.
        info.type = type;
        return PublishModel.uploadFile(t.context, info).fileId;
    }

    private void publish(String content, String fileIds) {
        // fileIds is a comma-joined list of upload ids, or an empty string for a text-only post;
        // the title is fixed and post_to_friend is always "0".
        PublishModel.publishPost(t.context, answers, params("title", "标题", "content", content, "post_to_friend", "0",
                "fileids", fileIds));
        ok();
    }

    private void follow(String phone) {
        // Follows as whichever user the reference holds at the time.
        FriendModel.followUser(t.context, answers, params("phone", phone));
        ok();
    }

    private PeopleProfile myProfile() {
        ProfileModel.getMyProfile(t.context, answers);
        // Reads the profile straight from the server, bypassing the screens. Each call sends one
        // request and awaits one reply, so it can poll inside waitFor without putting answers out
        // of step.
        return (PeopleProfile) answers.await().obj;
    }

    /** The main screen with its me tab open, once the profile shows. */
    private MainActivity meTab() {
        // setup runs the activity through create, start, resume and visible before the me tab is
        // clicked.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        main.findViewById(R.id.homeMineBtn).performClick();
        // The null check guards the wait while the tab's views are not yet in the window; a
        // non-empty name means the profile reply has been bound.
        ModelTestServer.waitFor(() -> main.findViewById(R.id.profileNameTV) != null && !text(main, R.id.profileNameTV).isEmpty());
        return main;
    }

    /** The screen the activity started last, created and shown. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T started(Activity from) throws Exception {
        // Consumes the recorded Intent, so the next call sees a different one, or null once none
        // are left.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Passing the intent lets its extras reach the new activity. The cast is unchecked, so a
        // caller expecting the wrong class fails only at the assignment.
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window's decor view, so ids anywhere in the activity's layout are
        // found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static int image(View root, int id) {
        // Gives the resource id the drawable was loaded from, so a placeholder such as
        // default_image can be told apart from a picture set another way.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int image(Activity activity, int id) {
        return image(activity.getWindow().getDecorView(), id);
    }

    /** The count a profile header shows. */
    private static String count(Activity activity, int id) {
        // Each header count is a two-line item found by id; the number is its top line.
        return text(activity.findViewById(id), R.id.twoLineTopTV);
    }

    private static void choose(int item) {
        // Clicks the list item at this index in the newest AlertDialog; avatar uses 0 for the
        // camera and 1 for the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Types into the input dialog shown last and presses OK. */
    private static void answer(String input) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(input);
        // The dialog's custom view must be an EditText, or the cast fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static ListView rows(Activity screen, int count) {
        // The fans, follows and likers screens all use fansLV, so this serves all three. A count
        // of 0 waits until the list is empty.
        ListView list = screen.findViewById(R.id.fansLV);
        ModelTestServer.waitFor(() -> list.getChildCount() == count);
        return list;
    }

    /** The profile screen the row opens, once loaded. */
    private static OtherProfileActivity profileOf(Activity from, View row) throws Exception {
        // Opens the OtherProfileActivity the row starts, then waits until its name is filled in,
        // meaning the other user's profile has loaded.
        row.performClick();
        OtherProfileActivity other = started(from);
        ModelTestServer.waitFor(() -> !text(other, R.id.otherProfileNameTV).isEmpty());
        return other;
    }

    @Test
    public void myProfileShowsHeaderPhotosPostsFavouritesAndItsPostsAreCommentedRepliedAndDeleted() throws Exception {
        String myKey = me("13820000001"), fanKey = user("13820000002", "粉丝");
        publish("粉丝的帖子", upload("f.jpg", 0));
        follow("13820000001");
        t.use("13820000001", myKey);
        publish("我的第一帖", upload("m.jpg", 0));
        HomeModel.collectPost(t.context, answers, params("pid", "1"));
        ok();
        t.use("13820000002", fanKey);
        RecommendModel.triggerZan(t.context, answers, params("pid", "2"));
        ok();
        RecommendModel.createComments(t.context, answers, params("pid", "2", "content", "拍得好"));
        ok();
        t.use("13820000001", myKey);

        MainActivity main = meTab();
        // No nick name was set for me, so the name line shows the phone number.
        assertEquals("13820000001 Lv.1", text(main, R.id.profileNameTV) + " " + text(main, R.id.profileLevelTV));
        assertEquals("1 0 2", count(main, R.id.profileFansTV) + " " + count(main, R.id.profileFollowTV) + " "
                + count(main, R.id.profileLikeTV));
        ViewGroup photos = main.findViewById(R.id.profilePhotoGV);
        // A count of one item is not enough: the wait also needs the item's image to stop being
        // default_image, which is when the uploaded picture has replaced the placeholder.
        ModelTestServer.waitFor(() -> photos.getChildCount() == 1
                && image(photos.getChildAt(0), R.id.profilePhotoItemIV) != R.drawable.default_image);
        main.findViewById(R.id.profileFavTV).performClick();
        ListView favs = main.findViewById(R.id.profileFavLV);
        ModelTestServer.waitFor(() -> favs.getChildCount() == 1);
        assertEquals("粉丝的帖子", text(favs.getChildAt(0), R.id.recmdNoteTV));
        main.findViewById(R.id.profilePostTV).performClick();
        ListView posts = main.findViewById(R.id.profilePostLV);
        ModelTestServer.waitFor(() -> posts.getChildCount() == 1);
        // the fan's avatar among the likers opens the fan's profile
        ViewGroup likers = posts.getChildAt(0).findViewById(R.id.recmdFavListLL);
        assertEquals("粉丝", text(profileOf(main, likers.getChildAt(0)), R.id.otherProfileNameTV));
        // Tapping the post row itself opens ProfileRemarkActivity on my post.
        posts.getChildAt(0).performClick();

        ProfileRemarkActivity remark = started(main);
        assertEquals("我的第一帖", text(remark, R.id.recmdNoteTV));
        ViewGroup comments = remark.findViewById(R.id.recmdCommentLL);
        ModelTestServer.waitFor(() -> comments.getChildCount() == 1);
        // a tap on the fan's comment answers it (the list is read again); a plain send adds a comment
        comments.getChildAt(0).performClick();
        EditText input = remark.findViewById(R.id.recmdCommentET);
        input.setText("谢谢");
        remark.findViewById(R.id.recmdCommentSendBtn).performClick();
        ModelTestServer.waitFor(() -> comments.getChildCount() == 2);
        input.setText("再来一张");
        remark.findViewById(R.id.recmdCommentSendBtn).performClick();
        ModelTestServer.waitFor(() -> comments.getChildCount() == 3);
        // On my own post this icon removes the post. The screen finishes, and page 1 of my posts
        // then comes back empty from the server.
        remark.findViewById(R.id.recmdFollowIV).performClick();
        ModelTestServer.waitFor(remark::isFinishing);
        ProfileModel.getMyPosts(t.context, answers, 1);
        assertTrue(((ArrayList<?>) answers.await().obj).isEmpty());
        // opened again once the post has left the cache (as after the app was killed), the screen just closes
        ProfileRemarkActivity.sStoryHashMap.clear();
        // The rebuilt activity gets the same intent but finds nothing in the cleared cache.
        assertTrue(Robolectric.buildActivity(ProfileRemarkActivity.class, remark.getIntent()).setup().get().isFinishing());
    }

    /** Taps the avatar row, picks the camera (0) or the gallery (1), and hands back the picture. */
    private void avatar(ProfileEditActivity edit, int source) throws Exception {
        // For the camera, the started intent carries an EXTRA_OUTPUT Uri. The picture is moved to
        // that path, as a camera app would write it, before the result is delivered. For the
        // gallery, the picture's Uri is returned as the result data.
        edit.findViewById(R.id.editProfileAvatarRL).performClick();
        choose(source);
        Intent asked = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri picture = Uri.fromFile(new File(file("avatar" + source + ".jpg")));
        if (source == 0)
            new File(picture.getPath()).renameTo(new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // receiveResult delivers this intent with RESULT_OK to the screen's onActivityResult for
        // the request it started.
        shadowOf(edit).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void editedProfileIsSavedAndReadBackOnTheNextOpen() throws Exception {
        me("13820000011");
        MainActivity main = meTab();
        main.findViewById(R.id.profileCircleIv).performClick();
        ProfileEditActivity edit = started(main);
        avatar(edit, 1);
        // On a fresh server the gallery avatar becomes the first stored media file, u1.jpg; the
        // camera one below becomes u2.jpg.
        ModelTestServer.waitFor(() -> myProfile().avatar.endsWith("/media/u1.jpg"));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an app for ACTION_IMAGE_CAPTURE so the camera intent resolves under
        // Robolectric.
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // With storage mounted, the camera intent gets an EXTRA_OUTPUT file that avatar can write
        // to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        avatar(edit, 0);
        ModelTestServer.waitFor(() -> myProfile().avatar.endsWith("/media/u2.jpg"));
        // with the storage removed the camera app gets no file on it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        edit.findViewById(R.id.editProfileAvatarRL).performClick();
        choose(0);
        // getNextStartedActivityForResult also consumes the intent, so it is not left for a later
        // call.
        assertNull(shadowOf(edit).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        edit.findViewById(R.id.editProfileNickRL).performClick();
        answer("小明");
        ModelTestServer.waitFor(() -> text(edit, R.id.editProfileNickTV).equals("小明"));
        edit.findViewById(R.id.editProfileSexRL).performClick();
        // Item 1 shows as 女 in the final assertion, and nation item 2 shows as 回族.
        choose(1);
        edit.findViewById(R.id.editProfileNationRL).performClick();
        choose(2);
        // 广东 (index 4) has its cities from the server
        edit.findViewById(R.id.editProfileLocationRL).performClick();
        choose(4);
        // Waits until the second list, the cities for the chosen province, has arrived from the
        // server with its 21 entries; item 2 then shows as 深圳 in the final assertion.
        ModelTestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 21);
        choose(2);
        edit.findViewById(R.id.editProfileDescriptionRL).performClick();
        BriefActivity brief = started(edit);
        ((EditText) brief.findViewById(R.id.feedbackET)).setText("爱旅行");
        // feedbackRL saves the typed text as the description and closes the screen, which the wait
        // below checks.
        brief.findViewById(R.id.feedbackRL).performClick();
        ModelTestServer.waitFor(brief::isFinishing);
        edit.findViewById(R.id.editProfileLevelRL).performClick();
        assertTrue(started(edit) instanceof LevelActivity);
        edit.findViewById(R.id.editProfileQrCodeRL).performClick();
        // The QR screen's ImageView must hold a BitmapDrawable; its bitmap is read back pixel by
        // pixel.
        Bitmap code = ((BitmapDrawable) ((ImageView) started(edit).findViewById(R.id.qrcodeIV)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // A stride of the width fills pixels in row-major order, the layout RGBLuminanceSource
        // expects; zxing then decodes the code to my phone number.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals("13820000011", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
        // an edit the server never gets does not stay on the screen
        String server = System.getProperty("salam.server");
        // Model requests made now go to this address, where the request fails, so the change of
        // sex never reaches the stub server.
        System.setProperty("salam.server", "http://127.0.0.1:1");
        edit.findViewById(R.id.editProfileSexRL).performClick();
        choose(0);
        ModelTestServer.waitFor(() -> "更新个人资料失败".equals(ShadowToast.getTextOfLatestToast()));
        // Restored before the next model call, so the profile is again read from the stub server.
        System.setProperty("salam.server", server);
        // The screen still shows the value saved earlier, not item 0 chosen just before.
        assertEquals("女", text(edit, R.id.editProfileSexTV));

        // back on the me tab the profile is read again, and the edit screen opens with it
        edit.finish();
        // Pausing and resuming the same main screen makes the me tab read the profile again, so
        // the new description appears.
        mainScreen.pause().resume();
        ModelTestServer.waitFor(() -> text(main, R.id.profileNoteTV).equals("爱旅行"));
        main.findViewById(R.id.profileCircleIv).performClick();
        ProfileEditActivity again = started(main);
        // Every edit made above, after the rejected one, is read back from the server into the
        // newly opened edit screen.
        assertEquals("小明 女 回族 广东深圳", text(again, R.id.editProfileNickTV) + " " + text(again, R.id.editProfileSexTV)
                + " " + text(again, R.id.editProfileNationTV) + " " + text(again, R.id.editProfileLocationTV));
    }

    @Test
    public void fansFollowsAndLikersComeFromTheServerAndFollowingChangesThere() throws Exception {
        String myKey = me("13820000021");
        publish("我的帖子", "");
        user("13820000022", "阿里");
        follow("13820000021");
        RecommendModel.triggerZan(t.context, answers, params("pid", "1"));
        ok();
        user("13820000023", "白玛");
        follow("13820000021");
        RecommendModel.createComments(t.context, answers, params("pid", "1", "content", "不错"));
        ok();
        t.use("13820000021", myKey);
        follow("13820000023");
        FriendModel.beFriend(t.context, answers, params("phone", "13820000022"));
        ok();

        MainActivity main = meTab();
        // Waits until the contact list holds the friend before any following changes, so the later
        // checks see that the unfollow keeps it there.
        ModelTestServer.waitFor(() -> SalamApplication.getInstance().getContactList().containsKey("13820000022"));
        main.findViewById(R.id.profileFansTV).performClick();
        FansActivity fans = started(main);
        ListView fanRows = rows(fans, 2);
        View rowA = fanRows.getChildAt(0), rowB = fanRows.getChildAt(1);
        assertEquals("阿里", text(rowA, R.id.actionRowTopTV));
        // 阿里 set no avatar, so the row keeps default_image.
        assertEquals(R.drawable.default_image, image(rowA, R.id.actionRowCIV));
        assertEquals(R.drawable.cancel_fans, image(rowB, R.id.actionRowRightIV));
        rowA.findViewById(R.id.actionRowRightIV).performClick();
        // Following 阿里 turns his button into cancel_fans; unfollowing 白玛 below turns hers into
        // other_fans.
        ModelTestServer.waitFor(() -> image(rowA, R.id.actionRowRightIV) == R.drawable.cancel_fans);
        rowB.findViewById(R.id.actionRowRightIV).performClick();
        ModelTestServer.waitFor(() -> image(rowB, R.id.actionRowRightIV) == R.drawable.other_fans);
        assertTrue(SalamApplication.getInstance().getContactList().containsKey("13820000022"));
        assertEquals("阿里", text(profileOf(fans, rowA), R.id.otherProfileNameTV));
        // unfollowed, the friend stays among the contacts; the answer comes once the row shows the other fan,
        // and the row tapped next names the fan it follows
        rowA.findViewById(R.id.actionRowRightIV).performClick();
        // Rebinding rowA to position 1 while the unfollow request is in flight means the reply
        // must update the data item, not whatever that view shows now.
        fanRows.getAdapter().getView(1, rowA, fanRows);
        // The data item for 阿里; its isFollowedByMe flag is checked instead of the recycled row.
        PeopleProfile ali = (PeopleProfile) fanRows.getAdapter().getItem(0);
        // Waiting for layout to settle as well lets the list rebind its rows to the updated data
        // before rowA is tapped again.
        ModelTestServer.waitFor(() -> !ali.isFollowedByMe && !fanRows.isLayoutRequested());
        assertTrue(SalamApplication.getInstance().getContactList().get("13820000022").isFriend());
        rowA.findViewById(R.id.actionRowRightIV).performClick();
        ModelTestServer.waitFor(() -> ali.isFollowedByMe);
        assertEquals("阿里", text(rowA, R.id.actionRowTopTV));

        main.findViewById(R.id.profileFollowTV).performClick();
        FollowsActivity follows = started(main);
        // Traced from the taps above: 阿里 was followed, unfollowed and followed again, and 白玛
        // unfollowed, so 阿里 is the only followed user.
        assertEquals("阿里", text(rows(follows, 1).getChildAt(0), R.id.actionRowTopTV));
        rows(follows, 1).getChildAt(0).findViewById(R.id.actionRowRightIV).performClick();
        // After the unfollow the list must empty, and the server's follow count agrees.
        rows(follows, 0);
        assertEquals("0", myProfile().followCount);

        main.findViewById(R.id.profileLikeTV).performClick();
        ZanCommentActivity zans = started(main);
        ListView zanRows = rows(zans, 2);
        // The like comes first with its own line; the second row is 白玛's comment, and it opens her
        // profile.
        assertEquals("赞了你的照片", text(zanRows.getChildAt(0), R.id.actionRowBottomTV));
        assertEquals("白玛", text(profileOf(zans, zanRows.getChildAt(1)), R.id.otherProfileNameTV));
    }

    @Test
    public void otherProfileShowsTheUserFollowsAndMessagesAFriendOrInvitesAnother() throws Exception {
        String myKey = me("13820000031");
        user("13820000032", "法蒂玛");
        // Each pair is sent as one profile edit by 法蒂玛, who is still the acting user after user();
        // the assertion below checks how her profile screen shows them.
        for (String[] edit : new String[][] {{"gender", "female"}, {"nation_id", "3"}, {"region_id", "805"}}) {
            ProfileModel.editUserProfile(t.context, answers, params(edit));
            ok();
        }
        user("13820000033", "萨利赫");
        t.use("13820000031", myKey);
        follow("13820000032");
        FriendModel.beFriend(t.context, answers, params("phone", "13820000032"));
        ok();

        MainActivity main = meTab();
        // the stranger is followed once the contacts are read, as from another phone
        ModelTestServer.waitFor(() -> SalamApplication.getInstance().getContactList().containsKey("13820000032"));
        follow("13820000033");
        main.findViewById(R.id.profileFollowTV).performClick();
        FollowsActivity follows = started(main);
        // Row 0 is the friend 法蒂玛 and row 1 is the stranger 萨利赫, followed just above.
        OtherProfileActivity friend = profileOf(follows, rows(follows, 2).getChildAt(0));
        assertEquals("法蒂玛 女 回族 北京 1", text(friend, R.id.otherProfileNameTV) + " "
                + text(friend, R.id.otherProfileSexShowTV) + " " + text(friend, R.id.otherProfileNationShowTV) + " "
                + text(friend, R.id.otherProfileLocationShowTV) + " " + count(friend, R.id.profileFansTV));
        friend.findViewById(R.id.otherProfileSendMsgIV).performClick();
        Intent chat = shadowOf(friend).getNextStartedActivity();
        // For a friend, the message button opens ChatActivity with her phone as userId.
        assertEquals(ChatActivity.class.getName() + " 13820000032", chat.getComponent().getClassName() + " "
                + chat.getStringExtra("userId"));
        // unfollowed, followed, unfollowed and followed again, the friend stays a friend among the contacts
        for (int i = 0; i < 4; i++) {
            // Even turns unfollow, so the button offers to follow; odd turns follow again. Four
            // taps end with her followed.
            int shows = i % 2 == 0 ? R.drawable.other_profile_follow : R.drawable.other_profile_unfollow;
            friend.findViewById(R.id.otherProfileFollowIV).performClick();
            ModelTestServer.waitFor(() -> image(friend, R.id.otherProfileFollowIV) == shows);
        }
        assertTrue(SalamApplication.getInstance().getContactList().get("13820000032").isFriend());

        // a stranger: unfollowed, the message button asks to follow first; followed, it sends an invitation
        OtherProfileActivity other = profileOf(follows, rows(follows, 2).getChildAt(1));
        other.findViewById(R.id.otherProfileFollowIV).performClick();
        // After the unfollow only the friend is still followed, so the count is 1. The stranger
        // never reached the contacts, in memory or in ContactDao's store.
        ModelTestServer.waitFor(() -> image(other, R.id.otherProfileFollowIV) == R.drawable.other_profile_follow);
        assertEquals("1", myProfile().followCount);
        assertTrue(!SalamApplication.getInstance().getContactList().containsKey("13820000033")
                && !new ContactDao(t.context).getContactList().containsKey("13820000033"));
        other.findViewById(R.id.otherProfileSendMsgIV).performClick();
        assertEquals("请先关注对方!", ShadowToast.getTextOfLatestToast());
        other.findViewById(R.id.otherProfileFollowIV).performClick();
        ModelTestServer.waitFor(() -> image(other, R.id.otherProfileFollowIV) == R.drawable.other_profile_unfollow);
        other.findViewById(R.id.otherProfileSendMsgIV).performClick();
        // For a followed stranger the message button asks for an invitation text in an input
        // dialog.
        answer("你好");
        ModelTestServer.waitFor(() -> "发送好友请求成功".equals(ShadowToast.getTextOfLatestToast()));
        // the stranger hears of it once signed in to the chat
        List<Object> invited = new ArrayList<Object>();
        // Signs in to the chat as the stranger.
        EMChatManager.getInstance().login("13820000033", ModelTestServer.PASSWORD, null);
        // A dynamic proxy stands in for the listener, keeping only the onContactInvited arguments
        // and returning null for every other callback.
        EMContactManager.getInstance().setContactListener((EMContactListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {EMContactListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onContactInvited"))
                        invited.addAll(Arrays.asList(args));
                    return null;
                }));
        EMChatManager.getInstance().setAppInited();
        // The wait ends only when exactly the inviter's phone and the typed reason have arrived,
        // in that order.
        ModelTestServer.waitFor(() -> invited.equals(Arrays.asList("13820000031", "你好")));
    }

    /** The phone's contacts, as the contacts provider gives them. */
    private static MatrixCursor phoneContacts(MatrixCursor device) {
        // Every query on the contacts authority, whatever its Uri, selection or order, gets this
        // same cursor; writes are accepted and ignored.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return device;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // Handed back so the test can check isClosed, which shows the screen has finished reading
        // it.
        return device;
    }

    @Test
    public void phoneWithNoContactsShowsAnEmptyListThatTheSearchLeavesEmpty() throws Exception {
        me("13820000061");
        MatrixCursor device = phoneContacts(new MatrixCursor(new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                Phone.SORT_KEY_PRIMARY, Phone.CONTACT_ID, Phone.PHOTO_ID, Phone.LOOKUP_KEY}));
        MainActivity main = meTab();
        main.findViewById(R.id.profileAddIV).performClick();
        ContactsActivity contacts = started(main);
        // The screen closes the cursor once it has read it, so the search below runs on a list
        // already built from no rows.
        ModelTestServer.waitFor(device::isClosed);
        ((EditText) contacts.findViewById(R.id.query)).setText("张");
        assertEquals(0, ((ListView) contacts.findViewById(R.id.list)).getCount());
    }

    @Test
    public void phoneContactsAreIndexedByPinyinFilteredAndKnownNumbersInvited() throws Exception {
        // Registered before me(), so the reference ends up acting as 13820000041 while this key is
        // kept for later.
        String knownKey = t.register("13820000042");
        me("13820000041");
        MatrixCursor device = new MatrixCursor(new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                Phone.SORT_KEY_PRIMARY, Phone.CONTACT_ID, Phone.PHOTO_ID, Phone.LOOKUP_KEY});
        // 张三's number is the registered user; the two 李四 rows share contact id 2 and lookup key k2
        // but have different numbers.
        device.addRow(new Object[] {1, "张三", "13820000042", "zhang san", 1, 0, "k1"});
        device.addRow(new Object[] {2, "李四", "13900000000", "li si", 2, 0, "k2"});
        device.addRow(new Object[] {3, "李四", "13900000001", "li si", 2, 0, "k2"});
        device.addRow(new Object[] {4, "10086", "10086", "10086", 3, 0, "k3"});
        // Twenty Bob rows fill the list past one screen, so the side-index jump below has
        // somewhere to scroll.
        for (int i = 0; i < 20; i++)
            device.addRow(new Object[] {10 + i, "Bob" + i, "1390000100" + i, "Bob" + i, 10 + i, 0, "b" + i});
        phoneContacts(device);

        MainActivity main = meTab();
        main.findViewById(R.id.profileAddIV).performClick();
        ContactsActivity contacts = started(main);
        ListView list = contacts.findViewById(R.id.list);
        ModelTestServer.waitFor(() -> list.getChildCount() > 0);
        assertTrue(device.isClosed());
        ContactsAdapter adapter = (ContactsAdapter) list.getAdapter();
        // Twenty-four rows go in and the adapter holds 23 entries, grouped into the four sections
        // asserted below.
        assertEquals(23, adapter.getCount());
        assertEquals("[#, B, L, Z]", Arrays.toString(adapter.getSections()));
        assertEquals("#", text(list.getChildAt(0), R.id.contactsHeaderTV));
        // touching Z on the side index brings the last contact into view
        View sidebar = contacts.findViewById(R.id.sidebar);
        // The touch lands in the middle of the last of 27 equal bands of the sidebar's height.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, sidebar.getHeight() * 26.5f / 27, 0));
        // Position 22 is the last of the 23 entries, and a first visible position above 0 shows
        // the list really scrolled.
        ModelTestServer.waitFor(() -> list.getLastVisiblePosition() == 22 && list.getFirstVisiblePosition() > 0);
        ((EditText) contacts.findViewById(R.id.query)).setText("张");
        ModelTestServer.waitFor(() -> adapter.getCount() == 1);
        // The search matches 张三, and the entry is named by its phone number.
        assertEquals("13820000042", adapter.getItem(0).getUsername());

        // The title bar's right button asks for a phone number to invite.
        contacts.findViewById(R.id.titleBarRightRL).performClick();
        answer("13820000042");
        ModelTestServer.waitFor(() -> contacts.getString(R.string.profile_send_invitation_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        contacts.findViewById(R.id.titleBarRightRL).performClick();
        answer("13999999999");
        // A number with no account gets the does-not-exist toast instead of an invitation.
        ModelTestServer.waitFor(() -> contacts.getString(R.string.profile_user_doesnot_exist)
                .equals(ShadowToast.getTextOfLatestToast()));
        // the invited user can accept
        t.use("13820000042", knownKey);
        // As the invited user, accepting the invitation from 13820000041 succeeds on the server.
        FriendModel.acceptInvite(t.context, answers, params("phone", "13820000041"));
        ok();
    }

    @Test
    public void aPostsPictureOpensTheImageViewerItsVideoThePlayerAndItsAudioPlays() throws Exception {
        me("13820000051");
        // Three uploads in one post: the picture, the video and the audio, their ids comma-joined.
        publish("一次旅行", upload("p.jpg", 0) + "," + upload("v.mp4", 1) + "," + upload("a.amr", 2));
        // Every media source reports a 3000 ms duration and no preparation delay, so players under
        // Robolectric can prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // the home feed shows the post's downloaded media; a thumbnail moves the pages to it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView feed = main.findViewById(R.id.recommendLV);
        ModelTestServer.waitFor(() -> feed.getChildCount() > 0);
        ViewGroup thumbnails = feed.getChildAt(0).findViewById(R.id.galleryFlowLL);
        // The wait continues until all three downloaded thumbnails are in the strip.
        ModelTestServer.waitFor(() -> thumbnails.getChildCount() == 3);
        ViewPager pages = feed.getChildAt(0).findViewById(R.id.galleryShowVP);
        thumbnails.getChildAt(1).performClick();
        // Thumbnail 1 moves the pager to page 1 at once, before any wait.
        assertEquals(1, pages.getCurrentItem());
        // The wait until the pager holds all three pages comes before they are tapped.
        ModelTestServer.waitFor(() -> pages.getChildCount() == 3);
        for (int i = 0; i < 3; i++)
            pages.getChildAt(i).performClick();

        List<String> opened = new ArrayList<String>();
        // Each pass consumes one recorded intent, so the loop ends once every screen the taps
        // started has been checked.
        while (shadowOf(main).peekNextStartedActivity() != null) {
            Activity screen = started(main);
            opened.add(screen.getClass().getSimpleName());
            if (screen instanceof ImageShowActivity)
                assertTrue(((ImageView) screen.findViewById(R.id.imageShowIV)).getDrawable() != null);
            else
                assertTrue(shadowOf((VideoView) screen.findViewById(R.id.videoPlayVV)).getVideoPath().endsWith("u2.mp4"));
        }
        // Sorted so the check does not depend on the order in which the screens were started.
        Collections.sort(opened);
        assertEquals("[ImageShowActivity, VideoPlayActivity]", opened.toString());
        // Tapping the audio page opens no screen; it shows the audio dialog instead.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AudioAnimDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
