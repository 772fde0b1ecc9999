/*
 * Drives the publish flow end to end under Robolectric against a ModelTestServer and checks what
 * the server stored or what a feed returns. Each test starts with a fresh pair of users who are
 * friends, opens the publish screen from the main screen's tab, and builds each screen that
 * publish starts for a result. open records the intent it builds from, and handBack replays that
 * intent with the screen's result, so handBack must follow the matching open. The tests cover
 * pictures, video, audio moments, tab switches, failed uploads and retries, worker shutdown,
 * remind-list row reuse, video grid recreation and the recording countdown.
 */
package com.al.salam.ui.publish;

import static com.al.salam.model.ModelTestServer.params;
import static com.al.salam.model.ModelTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.FriendModel;
import com.al.salam.model.HomeModel;
import com.al.salam.model.ModelTestServer;
import com.al.salam.model.ProfileModel;
import com.al.salam.ui.MainActivity;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.SalamAudioPlayer;
import com.al.salam.widget.AudioAnimDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class PublishJobsTest {
    /**
     * Shared by all tests in the JVM and bumped once per setUp, so each test gets its own phone
     * prefix: run 0 gives 13810000001 and 13810000002, run 3 gives 13810000301 and 13810000302.
     */
    private static int run;
    private ModelTestServer t;
    private String me, friend, friendUid, friendKey;
    /**
     * The intent of the screen last built by open; handBack passes it to receiveResult so the
     * result answers that request.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        t = new ModelTestServer();
        // the chat stand-in keeps its state for the whole JVM: fresh phones for each test
        me = String.format("1381%05d01", run);
        friend = String.format("1381%05d02", run++);
        // The friend signs in first so its uid and login key can be kept before the session moves
        // to me; a test can later act as the friend through t.use without signing in again.
        t.signIn(friend);
        friendUid = t.reference().getUserId();
        friendKey = t.reference().getLoginKey();
        t.signIn(me);
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        // Makes the pair friends, so the remind list starts with exactly one row and a moment
        // reaches the friend's feed.
        FriendModel.beFriend(t.context, answers, params("phone", friend));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
    }

    @After
    public void tearDown() {
        t.stop();
    }

    /** The signed-in user's main screen. */
    private MainActivity main() {
        // setup drives the activity through create, start and resume, and each call builds a new
        // MainActivity.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the main screen's publish tab and opens the screen it starts. */
    private PublishActivity openPublish() {
        MainActivity main = main();
        main.findViewById(R.id.homePublishBtn).performClick();
        // The publish screen is built from the very intent the tab click started, so anything the
        // main screen put in it arrives.
        return Robolectric.buildActivity(PublishActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Builds the screen the publish screen started for a result. */
    private Activity open(PublishActivity publish) throws Exception {
        started = shadowOf(publish).getNextStartedActivityForResult().intent;
        // The class is resolved from the intent's component name, so one helper serves the picture
        // grid, the video grid and the remind list alike.
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
    }

    /** Hands the screen's result back to the publish screen. */
    private void handBack(PublishActivity publish, Activity screen) {
        // Delivers whatever code and intent the screen set before finishing or on back press to
        // the publish screen's result handling, under the request that started.
        shadowOf(publish).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Pictures (.jpg) or videos that a camera app puts into the device's media store at this table. */
    private void deviceMedia(Uri table, String... names) throws Exception {
        // Each name becomes one inserted row whose content is written through the returned uri. A
        // .jpg gets a real 900x600 JPEG so it can be decoded; any other name gets the text "media
        // " plus the name, so v0.mp4 holds "media v0.mp4", which the video test reads back from
        // the server.
        for (String name : names) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            OutputStream out = t.context.getContentResolver().openOutputStream(
                    t.context.getContentResolver().insert(table, values));
            if (name.endsWith(".jpg"))
                Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            else
                out.write(("media " + name).getBytes("UTF-8"));
            out.close();
        }
    }

    private static View content(Activity screen) {
        // Screens with a title bar put their own content as the container's first child; the
        // helper relies on that layout.
        return ((ViewGroup) screen.findViewById(R.id.titleBarViewContainerRL)).getChildAt(0);
    }

    private static void write(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<HomeModel.PromotUserInfo> promoted() {
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        // Asks for page 1 of promoted posts and blocks until the answer; its obj is the list. A
        // moment does not appear here, as the audio test checks.
        HomeModel.getPromots(t.context, answers, 1);
        return (ArrayList<HomeModel.PromotUserInfo>) answers.await().obj;
    }

    @Test
    public void postWithPicturesRemindsFriendsAndShowsInTheFeed() throws Exception {
        // Coordinates that the test server turns into the address text awaited below; the location
        // field shows it once the lookup has finished.
        t.setLocation(39.8843, 116.3626);
        // Ten pictures, one more than the grid lets the user pick.
        deviceMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "p0.jpg", "p1.jpg", "p2.jpg", "p3.jpg", "p4.jpg", "p5.jpg", "p6.jpg", "p7.jpg", "p8.jpg", "p9.jpg");
        PublishActivity publish = openPublish();
        waitFor(() -> "北京市西城区牛街".equals(((TextView) publish.findViewById(R.id.publicLocationTV)).getText().toString()));

        // the add cell opens the device's pictures: nine are taken, the tenth is refused
        GridView attach = (GridView) publish.findViewById(R.id.publishPhotoGV);
        // The add cell sits after any picked pictures, so with none picked getCount() - 1 is 0.
        attach.performItemClick(null, attach.getCount() - 1, 0);
        Activity grid = open(publish);
        for (int i = 0; i < 10; i++)
            ((GridView) content(grid)).performItemClick(null, i, i);
        // The tenth tap is refused with the limit message formatted with 9.
        assertEquals(grid.getString(R.string.image_grid_max, 9), ShadowToast.getTextOfLatestToast());
        // The title bar's right button confirms the picks and sets the grid's result.
        grid.findViewById(R.id.titleBarRightRL).performClick();
        handBack(publish, grid);
        // Nine pictures and a count of 9 means no add cell is left once the grid is full.
        assertEquals(9, attach.getCount());

        // the user's friends are listed; the ticked one comes back
        publish.findViewById(R.id.publishRemindRL).performClick();
        Activity remind = open(publish);
        ListView friends = (ListView) content(remind);
        // Friends load in the background; the single row is the friend from setUp.
        waitFor(() -> friends.getChildCount() == 1);
        friends.getChildAt(0).findViewById(R.id.searchRowCB).performClick();
        // Going back returns the ticked friends as the result.
        remind.onBackPressed();
        handBack(publish, remind);

        // an empty text, then an empty title, is refused with the screen's message
        publish.findViewById(R.id.publishTV).performClick();
        // With both fields empty the text is checked first, so the text message shows before the
        // title message.
        assertEquals(publish.getString(R.string.publish_note_cannot_empty), ShadowToast.getTextOfLatestToast());
        write(publish, R.id.publishNoteET, "清真餐厅 very good");
        publish.findViewById(R.id.publishTV).performClick();
        assertEquals(publish.getString(R.string.publish_title_cannot_empty), ShadowToast.getTextOfLatestToast());
        write(publish, R.id.publishTitleET, "周末聚会");
        // Ticking the location box includes the looked-up address in the post.
        publish.findViewById(R.id.publicLocationCB).performClick();
        publish.findViewById(R.id.publishTV).performClick();
        // The screen finishes only after the uploads and the post have gone through, so waiting
        // for it means the post exists.
        waitFor(publish::isFinishing);

        // Reads the server's private post map; the first post has id 1 and its atids holds the
        // reminded uids, here just the friend's.
        Map<Integer, Object> posts = ReflectionHelpers.getField(t.server, "posts");
        assertEquals(friendUid, ReflectionHelpers.getField(posts.get(1), "atids"));
        // The newest promoted post comes first.
        HomeModel.PromotUserInfo post = promoted().get(0);
        assertEquals("清真餐厅 very good", post.content);
        assertEquals("北京市西城区牛街", post.location);
        assertEquals(9, post.galleryInfos.size());
    }

    @Test
    public void postWithAVideoFromTheDevice() throws Exception {
        deviceMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v0.mp4");
        PublishActivity publish = openPublish();
        publish.findViewById(R.id.publishVideoSnapIV).performClick();
        Activity videos = open(publish);
        // cell 0 records a new video, then come the device's videos
        ((GridView) ((ViewGroup) videos.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
        handBack(publish, videos);
        write(publish, R.id.publishTitleET, "视频");
        write(publish, R.id.publishNoteET, "礼拜寺");
        publish.findViewById(R.id.publishTV).performClick();
        waitFor(publish::isFinishing);

        GalleryDownLoader.GalleryInfo video = promoted().get(0).galleryInfos.get(0);
        assertEquals(GalleryDownLoader.DownloadType.TYPE_VIDEO, video.type);
        // video.url is turned into a fetchable address by serverUrl; the \A delimiter reads the
        // whole stream as one token, so the download must equal exactly what deviceMedia wrote.
        assertEquals("media v0.mp4", new Scanner(new URL(MobileWebApi.serverUrl(video.url)).openStream(), "UTF-8")
                .useDelimiter("\\A").next());
    }

    @Test
    public void momentWithAudioShowsInTheFriendsFeedAndPlays() throws Exception {
        PublishActivity publish = openPublish();
        // a tap on the tab already chosen keeps its rows: the post tab shows no audio row, the moment tab does
        publish.findViewById(R.id.publishPostTV).performClick();
        // The post tab is chosen at start and has no audio row.
        assertEquals(View.GONE, publish.findViewById(R.id.publishVoiceLL).getVisibility());
        publish.findViewById(R.id.publishMomentTV).performClick();
        // The moment tab hides the title row, so a moment needs only its text.
        assertEquals(View.GONE, publish.findViewById(R.id.publishTitleLL).getVisibility());
        assertEquals(View.VISIBLE, publish.findViewById(R.id.publishVoiceLL).getVisibility());
        // the audio cell opens the recorder; its icon starts and stops the device's recorder
        publish.findViewById(R.id.publishVoiceSnapIV).performClick();
        // The recorder opens in an alert dialog, taken here as the latest one.
        View record = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recordIV);
        record.performClick();
        // The first tap started this recorder; the shadow recorder writes no file, so the test
        // puts bytes at its output path for the upload to send.
        MediaRecorder recorder = ReflectionHelpers.getField(publish, "mRecorder");
        FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath());
        out.write("amr sound".getBytes("UTF-8"));
        out.close();
        // The second tap stops the recording.
        record.performClick();
        write(publish, R.id.publishNoteET, "开斋节快乐");
        publish.findViewById(R.id.publishTV).performClick();
        waitFor(publish::isFinishing);
        // a moment goes to friends only
        assertTrue(promoted().isEmpty());

        // the friend's feed shows it; tapping its audio plays it
        t.use(friend, friendKey);
        // Every data source reports 3000 ms, so preparing a player succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Players are collected in creation order: index 0 is the first play, index 1 the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = main();
        main.findViewById(R.id.friendsTV).performClick();
        ViewGroup pages = (ViewGroup) main.findViewById(R.id.homeContainerRL);
        // The friends tab adds a second page, and its feed list sits in page index 1.
        waitFor(() -> pages.getChildCount() == 2);
        ListView feed = (ListView) pages.getChildAt(1).findViewById(R.id.recommendLV);
        waitFor(() -> feed.getChildCount() == 1);
        ViewPager gallery = (ViewPager) feed.getChildAt(0).findViewById(R.id.galleryShowVP);
        // The gallery holds one tile, the recorded audio.
        waitFor(() -> gallery.getChildCount() == 1);
        assertEquals("开斋节快乐", ((TextView) feed.getChildAt(0).findViewById(R.id.recmdNoteTV)).getText().toString());
        gallery.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AudioAnimDialog);
        // the player is one for the whole JVM
        SalamAudioPlayer.getInstance().stopAudio();
        // once the file can't be read, a tap plays nothing and its player is released
        ShadowMediaPlayer.addException(players.get(0).getDataSource(), new IOException("unreadable"));
        gallery.getChildAt(0).performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void switchingTabsReleasesEightOrNinePickedPictures() throws Exception {
        deviceMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "p0.jpg", "p1.jpg", "p2.jpg", "p3.jpg", "p4.jpg", "p5.jpg", "p6.jpg", "p7.jpg", "p8.jpg");
        PublishActivity publish = openPublish();
        GridView attach = (GridView) publish.findViewById(R.id.publishPhotoGV);
        // Round 8 switches to the moment tab and round 9 back to the post tab, so each round taps
        // the tab not chosen.
        for (int count = 8; count <= 9; count++) {
            // After each round only the add cell is left, so getCount() - 1 is 0 both times.
            attach.performItemClick(null, attach.getCount() - 1, 0);
            Activity grid = open(publish);
            for (int i = 0; i < count; i++)
                ((GridView) content(grid)).performItemClick(null, i, i);
            grid.findViewById(R.id.titleBarRightRL).performClick();
            handBack(publish, grid);
            // The first thumbnail is kept to check it is recycled once the tab changes.
            Bitmap picture = (Bitmap) attach.getAdapter().getItem(0);
            publish.findViewById(count == 8 ? R.id.publishMomentTV : R.id.publishPostTV).performClick();
            // Only the add cell remains after the switch.
            assertEquals(1, attach.getCount());
            assertTrue(picture.isRecycled());
        }
    }

    @Test
    public void refusedUploadKeepsTheScreenAndPublishesNothing() throws Exception {
        deviceMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "p0.jpg");
        PublishActivity publish = openPublish();
        GridView attach = (GridView) publish.findViewById(R.id.publishPhotoGV);
        // With no pictures picked, the add cell is position 0.
        attach.performItemClick(null, 0, 0);
        Activity grid = open(publish);
        ((GridView) content(grid)).performItemClick(null, 0, 0);
        grid.findViewById(R.id.titleBarRightRL).performClick();
        handBack(publish, grid);
        write(publish, R.id.publishTitleET, "周末聚会");
        write(publish, R.id.publishNoteET, "清真餐厅");
        // the server refuses the upload: this sign-in has expired
        String key = t.reference().getLoginKey();
        // The real key is kept, and a wrong one stored so the server rejects the upload.
        t.reference().restoreLoginKey("expired");
        publish.findViewById(R.id.publishTV).performClick();
        waitFor(() -> "上传文件失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open so the user can retry.
        assertFalse(publish.isFinishing());
        // The real key goes back before querying promoted posts.
        t.reference().restoreLoginKey(key);
        // The failed attempt created no post.
        assertTrue(promoted().isEmpty());

        // nothing was dropped from the queue: tapping publish again sends the picture and the post
        publish.findViewById(R.id.publishTV).performClick();
        waitFor(publish::isFinishing);
        assertEquals(1, promoted().get(0).galleryInfos.size());
    }

    @Test
    public void retryAfterAFailedUploadSendsEveryPicture() throws Exception {
        deviceMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "p0.jpg", "p1.jpg");
        PublishActivity publish = openPublish();
        GridView attach = (GridView) publish.findViewById(R.id.publishPhotoGV);
        attach.performItemClick(null, 0, 0);
        Activity grid = open(publish);
        ((GridView) content(grid)).performItemClick(null, 0, 0);
        ((GridView) content(grid)).performItemClick(null, 1, 1);
        grid.findViewById(R.id.titleBarRightRL).performClick();
        handBack(publish, grid);
        write(publish, R.id.publishTitleET, "周末聚会");
        write(publish, R.id.publishNoteET, "清真餐厅");
        // the second picture is gone from the device: the first uploads, the second fails
        File second = new File(shadowOf(grid).getResultIntent().getStringExtra("path").split(";")[1]);
        File moved = new File(second.getPath() + ".moved");
        // Moving the file away makes its upload fail while the first picture's upload goes
        // through.
        assertTrue(second.renameTo(moved));
        publish.findViewById(R.id.publishTV).performClick();
        waitFor(() -> "上传文件失败，请重试".equals(ShadowToast.getTextOfLatestToast()));

        // it is back: tapping publish again sends the post with both pictures
        assertTrue(moved.renameTo(second));
        publish.findViewById(R.id.publishTV).performClick();
        waitFor(publish::isFinishing);
        // Exactly two gallery entries: the retry sent the second picture and did not send the
        // first twice.
        assertEquals(2, promoted().get(0).galleryInfos.size());
    }

    @Test
    public void closedPublishScreenLeavesNoWorkerBehind() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.homePublishBtn).performClick();
        // The controller is kept so the test can drive the screen on to destroy.
        ActivityController<PublishActivity> screen = Robolectric.buildActivity(PublishActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        PublishActivity publish = screen.get();
        publish.findViewById(R.id.publishMomentTV).performClick();
        write(publish, R.id.publishNoteET, "开斋节快乐");
        publish.findViewById(R.id.publishTV).performClick();
        waitFor(publish::isFinishing);
        // The screen's private thread pool; after destroy it must terminate, and waitFor polls
        // until it has.
        ExecutorService worker = ReflectionHelpers.getField(publish, "mThreadPool");
        screen.pause().stop().destroy();
        waitFor(worker::isTerminated);
    }

    @Test
    public void remindListKeepsEachTickWithItsFriendWhenRowsAreReused() throws Exception {
        String key = t.reference().getLoginKey(), uid = t.reference().getUserId();
        // Adds 20 more friends with suffixes 10 to 29 on the current prefix, e.g. run - 1 = 3
        // gives 13810000310. Each signIn moves the session to the new user, so t.use and
        // restoreUid move it back to me before befriending.
        for (int i = 10; i < 30; i++) {
            String phone = String.format("1381%05d%02d", run - 1, i);
            t.signIn(phone);
            t.use(me, key);
            t.reference().restoreUid(uid);
            ModelTestServer.Answers answers = new ModelTestServer.Answers();
            FriendModel.beFriend(t.context, answers, params("phone", phone));
            assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        }
        PublishActivity publish = openPublish();
        publish.findViewById(R.id.publishRemindRL).performClick();
        Activity remind = open(publish);
        ListView friends = (ListView) content(remind);
        // 21 friends in all, counting the one from setUp; waits until they are loaded and rows are
        // laid out.
        waitFor(() -> friends.getCount() == 21 && friends.getChildCount() > 0);
        // Ticks the first friend only.
        friends.getChildAt(0).findViewById(R.id.searchRowCB).performClick();

        // the rows reused at the end of the list show no tick; back at the top the first friend keeps it
        for (int i = 0; i < 5; i++)
            friends.scrollListBy(300);
        assertTrue(friends.getFirstVisiblePosition() > 0);
        for (int i = 0; i < friends.getChildCount(); i++)
            assertFalse(((CheckBox) friends.getChildAt(i).findViewById(R.id.searchRowCB)).isChecked());
        for (int i = 0; i < 5; i++)
            friends.scrollListBy(-300);
        assertEquals(0, friends.getFirstVisiblePosition());
        for (int i = 0; i < friends.getChildCount(); i++)
            assertEquals(i == 0, ((CheckBox) friends.getChildAt(i).findViewById(R.id.searchRowCB)).isChecked());
        remind.onBackPressed();
        // The result names just that friend's uid.
        assertEquals(((ProfileModel.SimplePeopleProfile) friends.getItemAtPosition(0)).uid,
                shadowOf(remind).getResultIntent().getStringExtra("RemindIds"));
    }

    @Test
    public void recordedVideoComesBackAfterTheScreenIsRecreated() throws Exception {
        // Mounted storage lets the grid give the camera app an output file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PublishActivity publish = openPublish();
        publish.findViewById(R.id.publishVideoSnapIV).performClick();
        started = shadowOf(publish).getNextStartedActivityForResult().intent;
        // The controller is kept so the screen can be recreated.
        ActivityController<VideoGridActivity> videos = Robolectric.buildActivity(VideoGridActivity.class, started).setup();
        // recreated after a rotation: cell 0 still opens the camera app
        videos.recreate();
        ((GridView) ((ViewGroup) videos.get().findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        Intent capture = shadowOf(videos.get()).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // recreated again while the camera app records: its video comes back to the publish screen
        videos.recreate();
        // The result intent is empty, so the grid must have kept the output across recreation to
        // return its path.
        shadowOf(videos.get()).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(output.getPath(), shadowOf(videos.get()).getResultIntent().getStringExtra("path"));

        // with the storage removed the camera app gets no file on it, and no path comes back
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Built with no intent; with storage removed the camera request carries no output uri.
        VideoGridActivity again = Robolectric.buildActivity(VideoGridActivity.class).setup().get();
        ((GridView) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        capture = shadowOf(again).getNextStartedActivityForResult().intent;
        assertNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(again).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // No path comes back, and the screen does not finish.
        assertFalse(again.isFinishing());
    }

    @Test
    public void aRecordingAfterOneThatRanOutCountsDownTheSame() throws Exception {
        PublishActivity publish = openPublish();
        publish.findViewById(R.id.publishMomentTV).performClick();
        publish.findViewById(R.id.publishVoiceSnapIV).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.recordIV).performClick();
        // Real sleep, as the countdown runs on real time; idling the main looper then runs the
        // posted display updates.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        // The countdown text a second and a half in.
        String shown = ((TextView) dialog.findViewById(R.id.recordDialogTV)).getText().toString();
        // the countdown runs out about 16 s in and closes the recorder
        Thread.sleep(13500);
        waitFor(() -> !dialog.isShowing());

        // the next recording counts down from the same start: a second and a half in, it shows the same
        publish.findViewById(R.id.publishVoiceSnapIV).performClick();
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        next.findViewById(R.id.recordIV).performClick();
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        // The same text at the same elapsed time shows the countdown restarted from its start for
        // the new recording.
        assertEquals(shown, ((TextView) next.findViewById(R.id.recordDialogTV)).getText().toString());
        // Stops the second recording.
        next.findViewById(R.id.recordIV).performClick();
    }
}
