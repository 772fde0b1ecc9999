/*
 * Tests the post feed against the in-process StubServer. An uploaded file published as a post's
 * image comes back through the promoted list, its image address serves the same bytes, and a
 * search finds the post. Only the author can delete a post. A liker without an avatar gets an
 * empty avatar string in three different listings. promoted and publish each wrap a model call
 * with a fresh Answers and assert success. The acting user is whoever was registered last or was
 * set by t.use.
 */
package com.al.salam.model;

import static com.al.salam.model.ModelTestServer.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.al.salam.connection.MobileWebApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FeedModelTest {
    private static final String ME = "13800000001";
    private static final String OTHER = "13800000002";
    private ModelTestServer t;

    @Before
    public void setUp() throws Exception {
        t = new ModelTestServer();
    }

    @After
    public void tearDown() {
        t.stop();
    }

    /**
     * Fetches page 1 of the promoted posts as the current user and fails the test unless the
     * server answered SUCCESS.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<HomeModel.PromotUserInfo> promoted() {
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        HomeModel.getPromots(t.context, answers, 1);
        Message msg = answers.await();
        assertEquals(MobileWebApi.SUCCESS, msg.arg1);
        return (ArrayList<HomeModel.PromotUserInfo>) msg.obj;
    }

    /**
     * Publishes a post with a fixed title and content; fileIds is an upload's file id, or empty
     * for a post without pictures.
     */
    private void publish(String fileIds) {
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        PublishModel.publishPost(t.context, answers, params("title", "周末聚会", "content", "清真餐厅 very good",
                "post_to_friend", "0", "fileids", fileIds));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void uploadCreateThenReadBackThroughPromotedAndSearch() throws Exception {
        t.register(ME);
        // The bytes need not be a real JPEG, because the test only checks that the server hands
        // back exactly what was uploaded.
        byte[] picture = "not really a jpeg".getBytes("UTF-8");
        File file = new File(t.context.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(picture);
        out.close();
        PublishModel.UploadFileInfo info = new PublishModel.UploadFileInfo();
        info.url = file.getPath();
        info.type = 0;
        PublishModel.UploadResult upload = PublishModel.uploadFile(t.context, info);
        assertTrue(upload.success);
        publish(upload.fileId);

        ArrayList<HomeModel.PromotUserInfo> posts = promoted();
        assertEquals(1, posts.size());
        HomeModel.PromotUserInfo post = posts.get(0);
        assertEquals("清真餐厅 very good", post.content);
        assertEquals(ME, post.userName);
        String imageUrl = post.galleryInfos.get(0).url;
        // The post reports its image under a fixed base address ending in _500.jpg, and the
        // assertion message shows the actual address on failure. MobileWebApi.serverUrl then turns
        // it into an address that reaches the test server, and the bytes read there must equal the
        // upload.
        assertTrue(imageUrl, imageUrl.startsWith("https://203.0.113.10:8809/") && imageUrl.endsWith("_500.jpg"));
        assertArrayEquals(picture, read(MobileWebApi.serverUrl(imageUrl)));

        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        // The search term is a substring of the content, and the result must be exactly this post,
        // matched by pid.
        HomeModel.searchPromo(t.context, answers, "餐厅");
        Message msg = answers.await();
        assertEquals(MobileWebApi.SUCCESS, msg.arg1);
        ArrayList<HomeModel.PromotUserInfo> found = (ArrayList<HomeModel.PromotUserInfo>) msg.obj;
        assertEquals(1, found.size());
        assertEquals(post.pid, found.get(0).pid);
    }

    @Test
    public void onlyTheOwnerDeletesAPost() {
        String otherKey = t.register(OTHER);
        String myKey = t.register(ME);
        publish("");
        String pid = promoted().get(0).pid;

        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        // OTHER tries to delete ME's post: the server must answer ERROR and the post must still be
        // listed.
        t.use(OTHER, otherKey);
        ProfileModel.deletePost(t.context, answers, params("pid", pid));
        assertEquals(MobileWebApi.ERROR, answers.await().arg1);
        assertEquals(1, promoted().size());

        // Back as the author, the delete succeeds and the promoted list becomes empty.
        t.use(ME, myKey);
        ProfileModel.deletePost(t.context, answers, params("pid", pid));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        assertEquals(0, promoted().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLikerWithoutAvatarHasNoAvatarAddress() {
        String otherKey = t.register(OTHER);
        String myKey = t.register(ME);
        publish("");
        HomeModel.PromotUserInfo post = promoted().get(0);
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        // OTHER, who never set an avatar, likes ME's post.
        t.use(OTHER, otherKey);
        RecommendModel.triggerZan(t.context, answers, params("pid", post.pid));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);

        t.use(ME, myKey);
        // The same liker is checked in three listings (promoted posts, ME's own posts and the
        // users who liked or commented), and each must give an empty string.
        assertEquals("", promoted().get(0).zans.get(0).avatar);
        ProfileModel.getMyPosts(t.context, answers, 1);
        assertEquals("", ((ArrayList<ProfileModel.PeoplePostInfo>) answers.await().obj).get(0).zans.get(0).avatar);
        CareModel.getZanCommentUser(t.context, answers, post.uid);
        assertEquals("", ((ArrayList<CareModel.ZanCommentInfo>) answers.await().obj).get(0).avatar);
    }

    /**
     * Reads a whole HTTP response body into memory in 4096-byte chunks. in.read returns -1 at the
     * end of the stream, which ends the loop.
     */
    private static byte[] read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }
}
