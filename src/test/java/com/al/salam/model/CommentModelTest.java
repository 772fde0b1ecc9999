/*
 * Checks against the in-process StubServer that a comment and a reply to it come back from
 * RecommendModel.getComments as one parent entry that holds the reply as its child. Two accounts
 * are registered and one post is published, and the post's pid is read from the promoted feed.
 * t.use then switches the acting user between the comment, the reply and the listing. Each model
 * call answers through the one shared Answers handler, whose await takes Messages in arrival
 * order, so every call is awaited before the next one starts.
 */
package com.al.salam.model;

import static com.al.salam.model.ModelTestServer.params;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.al.salam.connection.MobileWebApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class CommentModelTest {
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

    @Test
    @SuppressWarnings("unchecked")
    public void createReplyAndListWithTheReplyUnderItsParent() {
        // OTHER is registered first and ME last, because register leaves the most recently
        // registered phone as the acting user; otherKey is kept so the test can switch to OTHER
        // later.
        String otherKey = t.register(OTHER);
        String myKey = t.register(ME);
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        PublishModel.publishPost(t.context, answers, params("title", "标题", "content", "内容",
                "post_to_friend", "0", "fileids", ""));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
        HomeModel.getPromots(t.context, answers, 1);
        // Only one post exists, so the first promoted entry is that post.
        String pid = ((ArrayList<HomeModel.PromotUserInfo>) answers.await().obj).get(0).pid;

        RecommendModel.createComments(t.context, answers, params("pid", pid, "content", "第一条评论"));
        Message msg = answers.await();
        assertEquals(MobileWebApi.SUCCESS, msg.arg1);
        HomeModel.CommentInfo comment = (HomeModel.CommentInfo) msg.obj;
        assertEquals("第一条评论", comment.comment);

        // The reply comes from a user other than the commenter, so the phone and replyName
        // assertions below can tell the two apart.
        t.use(OTHER, otherKey);
        RecommendModel.replyComment(t.context, answers, params("pid", pid, "content", "回复", "reply_id", comment.cid));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);

        t.use(ME, myKey);
        RecommendModel.getComments(t.context, answers, pid, 1);
        msg = answers.await();
        assertEquals(MobileWebApi.SUCCESS, msg.arg1);
        LinkedHashMap<String, HomeModel.CommentInfo> comments = (LinkedHashMap<String, HomeModel.CommentInfo>) msg.obj;
        // Replies are not listed at the top level: the map, keyed by comment id, holds only the
        // parent comment.
        assertEquals(1, comments.size());
        HomeModel.CommentInfo parent = comments.get(comment.cid);
        assertEquals(1, parent.childs.size());
        assertEquals("回复", parent.childs.get(0).comment);
        assertEquals(OTHER, parent.childs.get(0).phone);
        assertEquals(ME, parent.childs.get(0).replyName);
    }
}
