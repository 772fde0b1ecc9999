/*
 * Checks that a shared post link opens through WelcomeActivity and MainActivity into
 * ShareDisplayActivity, showing a public post in one view and a friends' moment in another. The
 * owner registers, sets a nickname and publishes both through PublishModel directly; the viewer is
 * then registered and stored as the application's remembered user so that Welcome moves on to the
 * main screen. Each test gets its own ModelTestServer, and tearDown logs out of the chat before
 * stopping it.
 */
package com.al.salam.ui.share;

import static com.al.salam.model.ModelTestServer.params;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.ModelTestServer;
import com.al.salam.model.PublishModel;
import com.al.salam.model.RegisterModel;
import com.al.salam.ui.MainActivity;
import com.al.salam.ui.WelcomeActivity;
import com.easemob.chat.EMChatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    private ModelTestServer t;
    /**
     * Shared by every call in a test; each call is awaited before the next is made.
     */
    private final ModelTestServer.Answers answers = new ModelTestServer.Answers();

    @Before
    public void setUp() throws Exception {
        t = new ModelTestServer();
    }

    @After
    public void tearDown() {
        // The chat manager is a singleton kept across tests, so its login is ended before the
        // server stops.
        EMChatManager.getInstance().logout(null);
        t.stop();
    }

    /** The signed-in user publishes a post, or a friends' moment, with one picture. */
    private void publish(String content, boolean toFriends) throws Exception {
        // A 600x400 JPEG named after the content in the app's files directory.
        File picture = new File(t.context.getFilesDir(), content + ".jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        PublishModel.UploadFileInfo file = new PublishModel.UploadFileInfo();
        file.url = picture.getPath();
        // The picture is uploaded first and its file id goes into fileids; post_to_friend is "1"
        // for a moment and "0" for a public post.
        PublishModel.publishPost(t.context, answers, params("title", "分享", "content", content, "address", "北京",
                "post_to_friend", toFriends ? "1" : "0", "fileids", PublishModel.uploadFile(t.context, file).fileId));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aSharedLinkOpensThePostThroughWelcomeAndMainAsAPostOrAMoment() throws Exception {
        String owner = "13830000001", viewer = "13830000002";
        t.register(owner);
        RegisterModel.updateNickName(t.context, answers, params("nick_name", "阿米娜", "phone", owner));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        // The first post published here, id 1, which the link below opens.
        publish("开斋节快乐", false);
        // The second post, id 2, which main opens directly further down.
        publish("朋友圈的一天", true);
        // the viewer signed in before: the chat keeps the user name and password
        t.register(viewer);
        // The remembered name and password let Welcome go on as this viewer.
        SalamApplication.getInstance().setUserName(viewer);
        SalamApplication.getInstance().setPassword(ModelTestServer.PASSWORD);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("salam://post?pid=1"))).setup().get();
        // Welcome starts the main screen in the background, so the test polls for it.
        ModelTestServer.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent toMain = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // The main screen passes the link on to the share display.
        Intent toShare = shadowOf(main).getNextStartedActivity();
        ShareDisplayActivity display = Robolectric.buildActivity(ShareDisplayActivity.class, toShare).setup().get();

        // post_to_friend false: the owner, the text and the picture
        View friendView = display.findViewById(R.id.shareDisplaySFV);
        ModelTestServer.waitFor(() -> friendView.getVisibility() == View.VISIBLE);
        assertEquals("阿米娜", text(friendView, R.id.sfNameTV));
        assertEquals("开斋节快乐", text(friendView, R.id.sfNoteTV));
        ViewGroup thumbnails = display.findViewById(R.id.galleryFlowLL);
        ModelTestServer.waitFor(() -> thumbnails.getChildCount() == 1);

        // post_to_friend true: the post view with its text and a tile for its picture
        ShareDisplayActivity.launchActivity(main, "2");
        ShareDisplayActivity moment = Robolectric.buildActivity(ShareDisplayActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View postView = moment.findViewById(R.id.shareDisplaySPV);
        ModelTestServer.waitFor(() -> postView.getVisibility() == View.VISIBLE);
        assertEquals("朋友圈的一天", text(postView, R.id.spNoteTV));
        assertEquals("北京", text(postView, R.id.spLocationTV));
        ListView tiles = moment.findViewById(R.id.spDetailLV);
        // One tile for the single picture.
        ModelTestServer.waitFor(() -> tiles.getAdapter().getCount() == 1);
    }
}
