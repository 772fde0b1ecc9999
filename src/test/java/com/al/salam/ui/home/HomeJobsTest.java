/*
 * Robolectric tests that drive the home screens of MainActivity against a ModelTestServer, with
 * real model calls for setup and checks. setUp builds shared data through the models, then logs in
 * and opens the main screen. Model requests go through call, which waits for the answer and
 * demands success. UI steps go through small helpers (feed, row, text, popup, pull, started), and
 * waitFor polls until the asynchronous answers land. Every model call acts as whichever account
 * t.use last selected, so each switch of account comes right before the requests meant to run as
 * that user.
 */
package com.al.salam.ui.home;

import static com.al.salam.model.ModelTestServer.params;
import static com.al.salam.model.ModelTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.map.MyLocationHelper;
import com.al.salam.model.FriendModel;
import com.al.salam.model.HomeModel;
import com.al.salam.model.LoginModel;
import com.al.salam.model.ModelTestServer;
import com.al.salam.model.PublishModel;
import com.al.salam.model.RecommendModel;
import com.al.salam.model.RegisterModel;
import com.al.salam.ui.MainActivity;
import com.al.salam.ui.StartLoginJobsTest;
import com.al.salam.ui.profile.OtherProfileActivity;
import com.al.salam.utils.SmallActivityCache;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Static so it keeps counting across the tests of one JVM; each setUp takes the next value, so
     * run 0 gives base "137000000" and me "13700000001", and run 1 gives "13700000101".
     */
    private static int run;
    /**
     * A new server for each test, stopped in tearDown.
     */
    private ModelTestServer t;
    /**
     * Phone numbers and the keys that register returned for them; a phone and its key are passed
     * together to t.use to act as that user.
     */
    private String me, friend, other, myKey, friendKey, otherKey;
    /**
     * Kept so screensComeBackWhenTheSystemRecreatesThem can recreate the activity; main must be
     * read again from it afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Three users: the friend posts a picture that the other user likes and comments on, the other user has
     * three older posts; then the user logs in through LoginActivity and the main screen opens.
     */
    @Before
    public void setUp() throws Exception {
        t = new ModelTestServer();
        // the chat stand-in keeps its state for the whole JVM: fresh phones for each test
        String base = String.format("1370%05d", run++);
        me = base + "01";
        friend = base + "02";
        other = base + "03";
        // me is registered last, right before the friendship request, which is sent with no t.use
        // call in between.
        friendKey = t.register(friend);
        otherKey = t.register(other);
        myKey = t.register(me);
        call(h -> FriendModel.beFriend(t.context, h, params("phone", friend)));
        t.use(other, otherKey);
        // Three text-only posts by other; the first holds the word that the '&' search in
        // searchFindsPostsByTextOrSaysNone must not match on its own.
        for (String text : new String[]{"第一篇 骆驼", "第二篇", "第三篇"})
            publish(text, "");
        t.use(friend, friendKey);
        File photo = new File(t.context.getCacheDir(), "photo.jpg");
        // REPLACE_EXISTING lets the copy overwrite a photo.jpg left in the cache directory by an
        // earlier test.
        Files.copy(getClass().getResourceAsStream("/stub-server-media/icon.jpg"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PublishModel.UploadFileInfo file = new PublishModel.UploadFileInfo();
        file.url = photo.getPath();
        // The fileId from the upload becomes the post's fileids, which gives the friend's post the
        // single picture checked in recommendedFeedShowsPostsPagesAndReloads.
        publish("朋友的清真餐厅", PublishModel.uploadFile(t.context, file).fileId);
        // The same photo becomes the friend's avatar, which the nearby grid later downloads.
        assertTrue(RegisterModel.uploadAvatar(t.context, photo.getPath()).success);
        // The friend's fix sits 0.01 degrees of latitude north of the point used in the nearby
        // test, which is about 1.11 km.
        call(h -> LoginModel.refreshLocation(t.context, h, params("coordinate_x", "39.91", "coordinate_y", "116.4")));
        // pid 4 is the friend's post
        t.use(other, otherKey);
        // other's like gives the post a count of 1; the comment that follows is the one the
        // friend's reply answers.
        call(h -> RecommendModel.triggerZan(t.context, h, params("pid", "4")));
        call(h -> RecommendModel.createComments(t.context, h, params("pid", "4", "content", "看起来不错")));
        t.use(friend, friendKey);
        call(h -> RecommendModel.replyComment(t.context, h, params("pid", "4", "content", "欢迎来", "reply_id", "1")));

        // on a device the window is attached in the step of onResume, before any answer can arrive: attach
        // it first here too, so the feeds' posted spinner starts before their first answer stops it
        controller = Robolectric.buildActivity(MainActivity.class, StartLoginJobsTest.logIn(me, ModelTestServer.PASSWORD))
                .create().visible().start().postCreate(null).resume();
        // The instance in use; a recreate replaces it, so it must be fetched again afterwards.
        main = controller.get();
    }

    @After
    public void tearDown() {
        // Logging out of chat here keeps the next test's login from meeting a session left over
        // from this one.
        EMChatManager.getInstance().logout(null);
        t.stop();
    }

    /**
     * Answers is the Handler the model posts to; await blocks until that message arrives. Any
     * setup or check request that fails stops the test here, and the message is returned so
     * callers can read obj.
     */
    private Message call(Consumer<Handler> request) {
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        request.accept(answers);
        Message msg = answers.await();
        assertEquals(MobileWebApi.SUCCESS, msg.arg1);
        return msg;
    }

    /**
     * Every post gets the same title and address; post_to_friend "0" puts it in the recommended
     * feed, and the address is the text the row's location view shows.
     */
    private void publish(String content, String fileIds) {
        call(h -> PublishModel.publishPost(t.context, h, params("title", "标题", "content", content,
                "post_to_friend", "0", "fileids", fileIds, "address", "北京市西城区牛街")));
    }

    /**
     * The first page of recommended posts as the server returns it to the current account, used to
     * confirm what the UI changed; the cast is needed because Message.obj is an Object.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<HomeModel.PromotUserInfo> promoted() {
        return (ArrayList<HomeModel.PromotUserInfo>) call(h -> HomeModel.getPromots(t.context, h, 1)).obj;
    }

    /** The activity that the last tap in this one started. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so a second call with no new tap
        // finds none; setup runs the new activity through to resume.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private View page(Class<?> type) {
        // Tab pages are added to the fragment manager after the tap, so the wait comes first; the
        // view of the first matching fragment is returned.
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    private ListView feed() {
        // The first answer fills three rows although four posts exist; the fourth comes only with
        // a pull from the bottom.
        ListView list = (ListView) main.findViewById(R.id.recommendLV);
        waitFor(() -> list.getAdapter().getCount() == 3);
        return list;
    }

    /** Scrolls the list to the position and gives the row shown there. */
    private static View row(AbsListView list, int position) {
        // setSelection only asks for a scroll; idling the main looper lets the layout pass run, so
        // the children match the new position.
        list.setSelection(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Children are indexed from the first visible row, so position 3 with row 1 at the top is
        // child 2; rows are reused, so the view is valid only until the next scroll.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View popup() {
        // Takes the popup most recently shown anywhere in the application, so it must be read
        // right after the tap that opens it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** A finished pull from the top or the bottom: the layout hands it to its refresh listener. */
    private static void pull(View layout, SwipyRefreshLayoutDirection direction) {
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh(direction);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<HomeModel.NearByItem> nearBy() {
        // Page 1 of users near 39.9, 116.4, the same point the nearby test sets as the device fix.
        return (ArrayList<HomeModel.NearByItem>) call(h -> HomeModel.getNearBy(t.context, h, 39.9, 116.4, 1)).obj;
    }

    /** The list of a page that the system re-created with the plain screen holding it. */
    private static ListView recreated(Function<Activity, Fragment> page) {
        // commitNow attaches the fragment at once, so it is part of the saved state before the
        // activity is recreated.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page.apply(host.get())).commitNow();
        // After recreate the fragment manager restores the page itself, so the list returned
        // belongs to the restored fragment, not to the one created here.
        return (ListView) host.recreate().get().findViewById(R.id.recommendLV);
    }

    /** The phone of the profile that the last tap in this activity opened. */
    @SuppressWarnings("unchecked")
    private static String profileOpened(Activity from) {
        // Fails unless the last tap opened OtherProfileActivity; the intent carries only a long
        // key, and the phone is looked up with it in that activity's static cache.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(OtherProfileActivity.class.getName(), intent.getComponent().getClassName());
        return ((SmallActivityCache<String>) ReflectionHelpers.getStaticField(OtherProfileActivity.class, "sStoryHashMap"))
                .get(intent.getLongExtra("OtherProfileActivity", 0));
    }

    @Test
    public void recommendedFeedShowsPostsPagesAndReloads() {
        ListView list = feed();
        View first = row(list, 0);
        // The friend's picture post is the newest, so it heads the feed.
        assertEquals(friend, text(first, R.id.recmdNameTV));
        assertEquals("Lv.1", text(first, R.id.recmdLevelTV));
        // The date is shown as year-month-day and hours:minutes.
        assertTrue(text(first, R.id.recmdDateTV).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("北京市西城区牛街", text(first, R.id.recmdLocationTV));
        assertEquals("朋友的清真餐厅", text(first, R.id.recmdNoteTV));
        // The single like is other's from setUp.
        assertEquals("1", text(first, R.id.recmdFavNumTV));
        ViewPager pictures = (ViewPager) first.findViewById(R.id.galleryShowVP);
        waitFor(() -> pictures.getAdapter().getCount() == 1);
        // Child 0 of the comment strip is other's comment and child 1 the friend's reply to it.
        assertEquals("欢迎来", text(((ViewGroup) first.findViewById(R.id.recmdCommentLL)).getChildAt(1), R.id.remarkTV));

        pull(main.findViewById(R.id.recommendSRL), SwipyRefreshLayoutDirection.BOTTOM);
        // The bottom pull asks for the next page, which adds the fourth and oldest post to the
        // three rows.
        waitFor(() -> list.getAdapter().getCount() == 4);
        // shown again after the reload, the post marks its first picture
        ViewGroup strip = (ViewGroup) row(list, 0).findViewById(R.id.galleryFlowLL);
        waitFor(() -> strip.getChildCount() == 1);
        // The first picture of the strip is the marked one; mIsEnable is read by reflection
        // because the view has no getter for it.
        assertTrue(ReflectionHelpers.<Boolean>getField(strip.getChildAt(0), "mIsEnable"));
        assertEquals("第一篇 骆驼", text(row(list, 3), R.id.recmdNoteTV));
        t.use(other, otherKey);
        publish("新的一篇", "");
        t.use(me, myKey);
        // A pull from the top reloads from the first page, so the count falls back to three and
        // the post published just now is first.
        pull(main.findViewById(R.id.recommendSRL), SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> list.getAdapter().getCount() == 3 && text(row(list, 0), R.id.recmdNoteTV).equals("新的一篇"));
    }

    @Test
    public void friendsFeedShowsOnlyTheFriendsPosts() {
        main.findViewById(R.id.friendsTV).performClick();
        ListView list = (ListView) page(FriendsFragment.class).findViewById(R.id.recommendLV);
        // The friend published one post, so the friends page has one row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("朋友的清真餐厅", text(row(list, 0), R.id.recmdNoteTV));
    }

    @Test
    public void likeFollowAndShareAPost() {
        View row = row(feed(), 0);
        View like = row.findViewById(R.id.recmdFavoriteRL);
        like.performClick();
        // Liking moves the count from other's 1 to 2; promoted confirms the server recorded the
        // like for me.
        waitFor(() -> text(row, R.id.recmdFavNumTV).equals("2"));
        assertTrue(row.findViewById(R.id.recmdFavoriteIV).isSelected());
        assertTrue(promoted().get(0).zanedByme);
        // the post's comment screen shows it liked too
        row.findViewById(R.id.recmdCommentRL).performClick();
        assertTrue(started(main, RemarkActivity.class).findViewById(R.id.recmdFavoriteIV).isSelected());
        // A second tap undoes the like, taking the count back to 1.
        like.performClick();
        waitFor(() -> text(row, R.id.recmdFavNumTV).equals("1"));
        assertFalse(row.findViewById(R.id.recmdFavoriteIV).isSelected());
        assertFalse(promoted().get(0).zanedByme);
        // liked again, the user's avatar comes back
        like.performClick();
        waitFor(() -> text(row, R.id.recmdFavNumTV).equals("2"));
        // One avatar each for other and me.
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.recmdFavListLL)).getChildCount());

        row.findViewById(R.id.recmdFollowIV).performClick();
        waitFor(() -> row.findViewById(R.id.recmdUnFollowIV).getVisibility() == View.VISIBLE);
        // The follow state is checked both on the buttons and in the server's answer.
        assertTrue(promoted().get(0).followedByMe);
        row.findViewById(R.id.recmdUnFollowIV).performClick();
        waitFor(() -> row.findViewById(R.id.recmdFollowIV).getVisibility() == View.VISIBLE);
        assertFalse(promoted().get(0).followedByMe);
        // unfollowing a friend keeps the friend among the contacts
        assertTrue(SalamApplication.getInstance().getContactList().get(friend).isFriend());

        row.findViewById(R.id.recmdShareRL).performClick();
        popup().findViewById(R.id.shareWechatTV).performClick();
        // OnekeyShare.lastShown keeps what the last share sent, so the platform and post link can
        // be checked without any share taking place.
        assertEquals(Wechat.NAME, OnekeyShare.lastShown.platform);
        assertEquals("https://203.0.113.1:8809/html/post?pid=4", OnekeyShare.lastShown.url);

        // a follow answered once its row shows another post leaves that post's buttons as they are
        ListView list = (ListView) main.findViewById(R.id.recommendLV);
        row.findViewById(R.id.recmdFollowIV).performClick();
        // Rebinding the row to post 1 before the follow answer arrives; the answer must update
        // item 0's data but leave the reused row's buttons alone.
        list.getAdapter().getView(1, row, list);
        waitFor(() -> ((HomeModel.PromotUserInfo) list.getAdapter().getItem(0)).followedByMe);
        assertEquals(View.VISIBLE, row.findViewById(R.id.recmdFollowIV).getVisibility());
        // unfollowing a user followed elsewhere, who is not among the contacts, adds no contact
        call(h -> FriendModel.followUser(t.context, h, params("phone", other)));
        pull(main.findViewById(R.id.recommendSRL), SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> list.getAdapter().getCount() == 3 && ((HomeModel.PromotUserInfo) list.getAdapter().getItem(1)).followedByMe);
        row(list, 1).findViewById(R.id.recmdUnFollowIV).performClick();
        waitFor(() -> !((HomeModel.PromotUserInfo) list.getAdapter().getItem(1)).followedByMe);
        assertFalse(SalamApplication.getInstance().getContactList().containsKey(other));
    }

    @Test
    public void moreMenuCollectsReportsAndBlocks() {
        ListView list = feed();
        row(list, 0).findViewById(R.id.recmdMoreRL).performClick();
        // Collects the friend's post; it reappears in the profile's favourites below.
        popup().findViewById(R.id.collectTV).performClick();
        row(list, 1).findViewById(R.id.recmdMoreRL).performClick();
        popup().findViewById(R.id.reportTV).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("广告");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        row(list, 1).findViewById(R.id.recmdMoreRL).performClick();
        // Blocks the author of row 1, that is other, who wrote the three older posts.
        popup().findViewById(R.id.shieldTV).performClick();
        waitFor(() -> "拉黑成功".equals(ShadowToast.getTextOfLatestToast()));
        // the blocked author's posts are gone from the feed
        pull(main.findViewById(R.id.recommendSRL), SwipyRefreshLayoutDirection.TOP);
        // With other blocked, only the friend's post is left.
        waitFor(() -> list.getAdapter().getCount() == 1);

        main.findViewById(R.id.homeMineBtn).performClick();
        // The profile page's views exist only once that tab's fragment is added, so the wait comes
        // before the lookup.
        waitFor(() -> main.findViewById(R.id.profileFavTV) != null);
        main.findViewById(R.id.profileFavTV).performClick();
        ListView favourites = (ListView) main.findViewById(R.id.profileFavLV);
        waitFor(() -> favourites.getAdapter().getCount() == 1);
        assertEquals("朋友的清真餐厅", text(row(favourites, 0), R.id.recmdNoteTV));
    }

    @Test
    public void commentsShowRepliesUnderTheirParentsAndTakeNewOnes() {
        row(feed(), 0).findViewById(R.id.recmdCommentRL).performClick();
        RemarkActivity remark = started(main, RemarkActivity.class);
        ViewGroup comments = (ViewGroup) remark.findViewById(R.id.recmdCommentLL);
        // The comment and the reply from setUp.
        waitFor(() -> comments.getChildCount() == 2);
        assertEquals("朋友的清真餐厅", text(remark.getWindow().getDecorView(), R.id.recmdNoteTV));
        assertEquals("看起来不错", text(comments.getChildAt(0), R.id.remarkTV));
        assertEquals(friend + "回复" + other + ":", text(comments.getChildAt(1), R.id.remarkReplyTV));

        EditText input = (EditText) remark.findViewById(R.id.recmdCommentET);
        View send = remark.findViewById(R.id.recmdCommentSendBtn);
        // Whitespace only counts as empty: a toast is shown and nothing is sent, so the count
        // stays at two.
        input.setText("  ");
        send.performClick();
        assertEquals(remark.getString(R.string.home_remark_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        input.setText("我也想去");
        send.performClick();
        waitFor(() -> comments.getChildCount() == 3);
        // Tapping other's comment makes the next send a reply to it.
        comments.getChildAt(0).performClick();
        input.setText("什么时候");
        send.performClick();
        // The new reply goes under its parent, after the friend's earlier reply, which pushes the
        // plain comment sent before it down to child 3.
        waitFor(() -> comments.getChildCount() == 4 && text(comments.getChildAt(2), R.id.remarkTV).equals("什么时候"));
        assertEquals(me + "回复" + other + ":", text(comments.getChildAt(2), R.id.remarkReplyTV));
        assertEquals("我也想去", text(comments.getChildAt(3), R.id.remarkTV));

        // following the author here keeps the friend mark and gives the contact the header the friends tab sorts by
        remark.findViewById(R.id.recmdFollowIV).performClick();
        // The follow text shows once the follow request is answered.
        waitFor(() -> remark.findViewById(R.id.recmdFollowTV).getVisibility() == View.VISIBLE);
        SalamContact contact = SalamApplication.getInstance().getContactList().get(friend);
        assertTrue(contact.isFriend());
        assertEquals("#", contact.getHeader());
    }

    @Test
    public void searchFindsPostsByTextOrSaysNone() {
        main.findViewById(R.id.homeSearchRL).performClick();
        SearchActivity search = started(main, SearchActivity.class);
        EditText input = (EditText) search.findViewById(R.id.searchInputET);
        ListView results = (ListView) search.findViewById(R.id.searchResultLV);
        input.setText("清真");
        // The Enter key starts the search; no button is tapped.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> results.getAdapter().getCount() == 1);
        View result = row(results, 0);
        assertEquals("朋友的清真餐厅", text(result, R.id.recmdNoteTV));
        // share and "more" act on a search result as in the feed, their popups shown on the search screen
        result.findViewById(R.id.recmdShareRL).performClick();
        popup().findViewById(R.id.shareWechatTV).performClick();
        // The link holds the same pid as the post shared from the feed.
        assertEquals("https://203.0.113.1:8809/html/post?pid=4", OnekeyShare.lastShown.url);
        result.findViewById(R.id.recmdMoreRL).performClick();
        popup().findViewById(R.id.shieldTV).performClick();
        waitFor(() -> "拉黑成功".equals(ShadowToast.getTextOfLatestToast()));
        input.setText("没有这个");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // With no results the message view shows and the list is hidden.
        waitFor(() -> search.findViewById(R.id.searchResultTV).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, results.getVisibility());
        // a keyword with '&' is searched as typed
        t.use(other, otherKey);
        publish("骆驼&羊", "");
        t.use(me, myKey);
        input.setText("骆驼&羊");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // "第一篇 骆驼" also holds the part before the '&', so exactly one result shows that the whole
        // keyword, '&' included, reached the search.
        waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals("骆驼&羊", text(row(results, 0), R.id.recmdNoteTV));
    }

    @Test
    public void nearbyShowsUsersAroundTheFixWithDistances() {
        // Sets the fix the location helper reports; the nearby page queries around it.
        t.setLocation(39.9, 116.4);
        main.findViewById(R.id.nearByTV).performClick();
        GridView grid = (GridView) page(NearbyFragment.class).findViewById(R.id.nearByGV);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("0.00km", text(row(grid, 0), R.id.nearByItemTV));
        View friendCell = row(grid, 1);
        // The friend's fix is 0.01 degrees north of this point, and 0.01 × about 111 km per degree
        // gives 1.11 km.
        assertEquals("1.11km", text(friendCell, R.id.nearByItemTV));
        // the friend's avatar is downloaded into its cell
        ImageView avatar = (ImageView) friendCell.findViewById(R.id.nearByItemIV);
        waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
        // position 1 and id 1 select the friend's cell.
        grid.performItemClick(friendCell, 1, 1);
        assertEquals(friend, profileOpened(main));
        // a later fix finds nobody, as the user blocked both: the cells shown still open their profiles
        for (HomeModel.NearByItem item : nearBy())
            call(h -> HomeModel.blockPerson(t.context, h, params("uid", item.uid)));
        // Restarting the service yields a new fix; idling runs the query it posts before the
        // server is asked again.
        MyLocationHelper.getInstance(main).startService();
        ShadowLooper.idleMainLooper();
        // The server now returns nobody, yet the grid below is still tapped at row 1.
        assertTrue(nearBy().isEmpty());
        grid.performItemClick(row(grid, 1), 1, 1);
        assertEquals(friend, profileOpened(main));
    }

    @Test
    public void screensComeBackWhenTheSystemRecreatesThem() {
        // the main screen turned shows the feed again
        controller.recreate();
        // recreate builds a new activity instance, so the field is replaced before feed reads
        // views from it.
        main = controller.get();
        feed();
        // the feed pages, re-created by the system, show their posts
        ListView recommended = recreated(RecommendFragment::new);
        // Each restored page must load its own data, since nothing is passed to it after the
        // restore.
        waitFor(() -> recommended.getAdapter().getCount() == 3);
        ListView friends = recreated(FriendsFragment::new);
        waitFor(() -> friends.getAdapter().getCount() == 1);
        // the comment screen restored in a new process, its post no longer at hand, closes
        row(feed(), 0).findViewById(R.id.recmdCommentRL).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Clearing the static cache removes the post that the intent's key points to, as a new
        // process would.
        RemarkActivity.sStoryHashMap.clear();
        assertTrue(Robolectric.buildActivity(RemarkActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void roamShowsTheCentresAddressAndOpensThePeopleNearIt() {
        t.setLocation(39.9042, 116.3976);
        main.findViewById(R.id.roamTV).performClick();
        View roam = page(RoamFragment.class);
        // The address of the map's centre, looked up from the location set above.
        waitFor(() -> text(roam, R.id.roamMapTV).equals("北京市东城区东长安街"));
        // the user pans the map to another place
        ((MapView) roam.findViewById(R.id.roamMapView)).getMap()
                .animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(39.8843, 116.3626)));
        waitFor(() -> text(roam, R.id.roamMapTV).equals("北京市西城区牛街"));
        roam.findViewById(R.id.roamMapCenterIV).performClick();
        // Tapping the centre marker opens the people near the panned centre, not near the device
        // fix.
        NearbyActivity nearby = started(main, NearbyActivity.class);
        GridView grid = (GridView) nearby.findViewById(R.id.nearByGV);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // distances from the map's centre
        assertEquals("3.64km", text(row(grid, 0), R.id.nearByItemTV));
        assertEquals("4.29km", text(row(grid, 1), R.id.nearByItemTV));
        grid.performItemClick(row(grid, 0), 0, 0);
        assertEquals(other, profileOpened(nearby));
    }

    @Test
    public void scanInvitesTheUserOfTheCode() {
        main.findViewById(R.id.homeScanRL).performClick();
        ScanActivity scan = started(main, ScanActivity.class);
        // The code's text is other's phone; handling it sends a contact invitation and closes the
        // scanner.
        scan.handleResult(new Result(other, null, null, BarcodeFormat.QR_CODE));
        waitFor(() -> "发送请求成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(scan.isFinishing());
        // the invited user hears of it once logged in to the chat
        List<String> invites = new ArrayList<String>();
        // Logs in to chat as other to receive the invitation me sent.
        EMChatManager.getInstance().login(other, ModelTestServer.PASSWORD, null);
        EMContactManager.getInstance().setContactListener(new EMContactListener() {
            public void onContactInvited(String username, String reason) { invites.add(username + reason); }
            public void onContactAgreed(String username) {} public void onContactRefused(String username) {}
            public void onContactAdded(List<String> usernames) {} public void onContactDeleted(List<String> usernames) {}
        });
        // setAppInited comes after the listener is set, so pending contact events reach it.
        EMChatManager.getInstance().setAppInited();
        // The entry is me's phone followed by the reason sent with the invitation.
        waitFor(() -> invites.contains(me + "+++++"));
    }
}
