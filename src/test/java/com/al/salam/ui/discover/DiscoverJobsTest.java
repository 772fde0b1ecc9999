/*
 * Drives the discover tab through Robolectric against a ModelTestServer that setUp builds and
 * tearDown stops. Each test signs a user in, seeds posts, ads or uploads through the models or the
 * server's own lists, then reaches screens the way taps would. A click queues a started-activity
 * intent, next() takes it, and open() builds the target screen from it, so each screen depends on
 * the click before it having queued exactly that intent. Model answers arrive asynchronously and
 * are awaited with waitFor polling a condition. text, row and tapMarker turn what a screen shows
 * into strings or counts for the assertions.
 */
package com.al.salam.ui.discover;

import static com.al.salam.model.ModelTestServer.params;
import static com.al.salam.model.ModelTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.map.BNavigatorActivity;
import com.al.salam.map.DiscoverMapActivity;
import com.al.salam.map.FoodMapActivity;
import com.al.salam.model.FoodModel;
import com.al.salam.model.ModelTestServer;
import com.al.salam.model.PublishModel;
import com.al.salam.model.RecommendModel;
import com.al.salam.ui.ImageShowActivity;
import com.al.salam.ui.MainActivity;
import com.al.salam.ui.VideoPlayActivity;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.widget.AudioAnimDialog;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The discover tab's screens, reached from the tab as the app reaches them; the device is at Niujie, Beijing. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {
    /**
     * A new server per test; its context and signed-in user are what every model call and screen
     * in the test use.
     */
    private ModelTestServer t;

    @Before
    public void setUp() throws Exception {
        t = new ModelTestServer();
        // Set before any screen opens, so distances and route start points are computed from here;
        // the restaurant and mosque tests expect 39.8845 as start_lat.
        t.setLocation(39.8845, 116.3627);
    }

    @After
    public void tearDown() {
        t.stop();
    }

    /**
     * Posts as whoever is signed in now and fails the test unless the answer is SUCCESS. The
     * content is the title plus a fixed suffix, which the detail test looks for. fileIds is a
     * comma-joined list of upload ids, or empty for a text-only post.
     */
    private void publish(String title, String fileIds) {
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        PublishModel.publishPost(t.context, answers, params("title", title, "content", title + "的内容",
                "address", "牛街", "post_to_friend", "0", "fileids", fileIds));
        assertEquals(MobileWebApi.SUCCESS, answers.await().arg1);
    }

    /** Uploads a copy of one of the server's media files as a picture (0), video (1) or audio (2); its file id. */
    private String upload(String media, String name, int type) throws Exception {
        // A real file in the cache dir gives uploadFile a path; the name's extension is kept, so a
        // picture resource can go up under a .mp4 or .amr name.
        File file = new File(t.context.getCacheDir(), name);
        // REPLACE_EXISTING lets a name be reused without Files.copy throwing
        // FileAlreadyExistsException.
        Files.copy(getClass().getResourceAsStream("/stub-server-media/" + media), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PublishModel.UploadFileInfo info = new PublishModel.UploadFileInfo();
        info.url = file.getPath();
        info.type = type;
        return PublishModel.uploadFile(t.context, info).fileId;
    }

    /** MainActivity after a login, its discover tab tapped. */
    private MainActivity discoverTab() {
        return discoverTab(false);
    }

    /** As discoverTab(), once the home feed's first row is laid out, if asked. */
    private MainActivity discoverTab(boolean homeRowFirst) {
        // setup() takes the screen through create, start, resume and visible, so its feeds begin
        // loading here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = (ListView) main.findViewById(R.id.recommendLV);
        // With homeRowFirst false the condition holds at once and nothing waits; with true it
        // waits until the home feed has laid out a row, so the home rows' loads have started
        // before the tab changes.
        waitFor(() -> !homeRowFirst || home.getChildCount() > 0);
        main.findViewById(R.id.homeDiscoverBtn).performClick();
        // Runs the main looper's queued work, so the click's tab switch and the requests it posts
        // have happened before the caller looks up discover views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The screen a view of the discover tab opens. */
    private <T extends Activity> T fromTab(int viewId, Class<T> type) {
        // Builds a new main screen each call and signs no one in; callers sign in first.
        discoverTab().findViewById(viewId).performClick();
        return open(type, next());
    }

    /**
     * Removes and returns one intent recorded by the application shadow, or null if none; every
     * click that starts a screen needs one next() call, or later assertions read the wrong intent.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Builds the screen from that intent with full setup, so its onCreate reads the intent's
     * extras.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A pull as the layout makes it on release (spinner on, listener called); waits for the answer to stop the spinner. */
    private static void pull(View layout) {
        // SwipyRefreshLayout screens page at the bottom, the others use the support
        // SwipeRefreshLayout; both keep their listener in a private mListener field, so it is read
        // by reflection and called directly instead of replaying a drag.
        if (layout instanceof SwipyRefreshLayout) {
            ((SwipyRefreshLayout) layout).setRefreshing(true);
            ReflectionHelpers.<SwipyRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            // Returns only once the screen turns the spinner off, which it does after handling the
            // page's answer.
            waitFor(() -> !((SwipyRefreshLayout) layout).isRefreshing());
        } else {
            ((SwipeRefreshLayout) layout).setRefreshing(true);
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
            // Same wait as the bottom pull above.
            waitFor(() -> !((SwipeRefreshLayout) layout).isRefreshing());
        }
    }

    /** Waits for the map's markers, taps the one at these coordinates; returns how many places have markers. */
    private static int tapMarker(Activity activity, double latitude, double longitude) {
        // Both map screens use the same map view id, so this works for restaurants and mosques
        // alike.
        BaiduMap map = ((MapView) activity.findViewById(R.id.bmapView)).getMap();
        // Markers are added only after the screen's place list arrives, so the map starts empty.
        waitFor(() -> !map.getMarkers().isEmpty());
        Set<String> places = new HashSet<String>();
        Marker tapped = null;
        for (Marker marker : map.getMarkers()) {
            // Keys each marker by a "lat,lon" string; the set folds markers at the same position,
            // so the return counts places, not markers, and the tests check both counts.
            places.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
            // Exact double comparison: the caller must pass the coordinates exactly as the marker
            // holds them, e.g. 39.8862 and 116.3618.
            if (marker.getPosition().latitude == latitude && marker.getPosition().longitude == longitude)
                tapped = marker;
        }
        // The assertion needs the map to report the tap as handled, which is also what shows the
        // place's card.
        assertTrue(map.performMarkerClick(tapped));
        return places.size();
    }

    /** Every text shown under the view, one line each. */
    private static String text(View view) {
        // Walks depth-first in child order, writing each TextView's text then a newline, so
        // startsWith and contains checks on "X\n" match whole lines in layout order.
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView)
            sb.append(((TextView) view).getText()).append('\n');
        // The instanceof check in the condition makes the loop run zero times for views that are
        // not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            sb.append(text(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    private static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /**
     * A null convertView makes the adapter inflate a fresh row, so rows can be read at positions
     * not on screen, e.g. row 10 right after a page load.
     */
    private static String row(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void discoverHomeShowsAdsShortcutsAndPagedArticles() {
        // The seven posts go up in order, and the feed lists newest first, so row 0 shows 文章7 and
        // position 6 is post 1, as asserted below.
        t.signIn("13900090001");
        for (int i = 1; i <= 7; i++)
            publish("文章" + i, "");
        // the data file's ads name pages only: put first an ad that names post 7
        List<String[]> ads = ReflectionHelpers.getField(t.server, "ads");
        // ads is the server's own list, read by reflection; inserting at index 0 makes this ad the
        // pager's first page, which the click below expects to open post 7.
        ads.add(0, new String[]{"ad", "9", "7", "文章推荐", "/media/ad1.jpg", ""});
        MainActivity main = discoverTab();
        ListView list = (ListView) main.findViewById(R.id.discoverHomeLV);
        ViewPager pager = (ViewPager) main.findViewById(R.id.discoverHomeVP);
        // The first feed page holds six of the seven posts; the pager's adapter stays null until
        // the ads have arrived.
        waitFor(() -> list.getCount() == 6 && pager.getAdapter() != null);
        // The inserted ad plus the data file's ads make four pages.
        assertEquals(4, pager.getAdapter().getCount());
        // The title view shows the title of the pager's current page, here the inserted ad.
        assertEquals("文章推荐", ((TextView) main.findViewById(R.id.discoverHomeTitleTV)).getText().toString());
        assertTrue(row(list, 0).startsWith("文章7\n"));
        // getCount counts adapter rows, getChildCount laid-out ones; the height check is only
        // meaningful once a row is laid out.
        waitFor(() -> list.getChildCount() > 0);
        assertTrue(list.getChildAt(0).getHeight() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The detail screen gets only a long key in its extra and looks the post id up in its
        // static map; a missing extra reads as key 0.
        assertEquals("7", DiscoverDetailActivity.sStoryHashMap.get(next().getLongExtra("DiscoverDetailActivity", 0)));

        // Page 0 opens the article detail, page 1 the shop detail, whose stored path resolves
        // through serverUrl to the server's goods page.
        pager.getChildAt(0).performClick();
        assertEquals("7", DiscoverDetailActivity.sStoryHashMap.get(next().getLongExtra("DiscoverDetailActivity", 0)));
        pager.getChildAt(1).performClick();
        assertEquals(t.server.url() + "/html/goods?tid=4", MobileWebApi.serverUrl(
                DiscoverShopDetailActivity.sStoryHashMap.get(next().getLongExtra("DiscoverShopDetailActivity", 0))));
        int[] shortcuts = {R.id.discoverHomeFoodView, R.id.discoverHomeTempleView, R.id.discoverHomeTravelView, R.id.discoverHomeShopView};
        Class<?>[] screens = {DiscoverFoodListActivity.class, DiscoverMapActivity.class, DiscoverTravelListActivity.class, DiscoverShopListActivity.class};
        // Each shortcut click queues one intent, taken at once so shortcuts[i] pairs with
        // screens[i].
        for (int i = 0; i < 4; i++) {
            main.findViewById(shortcuts[i]).performClick();
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }

        // The bottom pull loads the next page: 6 + 1 = 7 rows. The second pull finds nothing more,
        // and the count must stay 7, so no row is added twice.
        pull(main.findViewById(R.id.discoverHomeRfreshView));
        assertEquals(7, list.getCount());
        pull(main.findViewById(R.id.discoverHomeRfreshView));
        assertEquals(7, list.getCount());
        // A null view is enough for the item click; position 6 is the last row, post 1.
        list.performItemClick(null, 6, 6);
        assertEquals("1", DiscoverDetailActivity.sStoryHashMap.get(next().getLongExtra("DiscoverDetailActivity", 0)));
    }

    /** The picture each ad page now in the pager shows, by the page its click opens. */
    private static Map<String, Bitmap> adPictures(ViewPager pager) {
        // Keys are the page paths stored for the shop detail screen, values the bitmaps the pages
        // show now.
        Map<String, Bitmap> pictures = new HashMap<String, Bitmap>();
        // Only pages the pager has created are its children, so which ads appear depends on the
        // current item.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            // Each click queues one intent, taken at once by next() so the next page's intent is
            // not read by mistake.
            page.performClick();
            pictures.put(DiscoverShopDetailActivity.sStoryHashMap.get(next().getLongExtra("DiscoverShopDetailActivity", 0)),
                    ((BitmapDrawable) page.getDrawable()).getBitmap());
        }
        return pictures;
    }

    @Test
    public void adPagesSwipedQuicklyKeepTheirOwnPictures() {
        t.signIn("13900090008");
        List<String[]> ads = ReflectionHelpers.getField(t.server, "ads");
        // With the data file's three ads these make five pages, each with its own picture and
        // goods page.
        ads.add(new String[]{"ad", "4", "", "清真糕点", "/media/food1.jpg", "/html/goods?tid=3"});
        ads.add(new String[]{"ad", "5", "", "朝觐之旅", "/media/travel1.jpg", "/html/goods?tid=5"});
        MainActivity main = discoverTab();
        ViewPager pager = (ViewPager) main.findViewById(R.id.discoverHomeVP);
        waitFor(() -> pager.getAdapter() != null);
        // Pages show this default picture until their own arrives; containsValue compares bitmaps
        // by equals.
        Bitmap placeholder = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.default_image)).getBitmap();
        Map<String, Bitmap> pictures = new HashMap<String, Bitmap>();
        // For current items 0, 1 and 2 it waits until every created page shows a real picture and
        // records it by page path, so pictures holds the right bitmap for each page seen.
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            waitFor(() -> !adPictures(pager).containsValue(placeholder));
            pictures.putAll(adPictures(pager));
        }
        // one page on and two back before the fifth ad's picture has come; a second for it to come
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(1, false);
        // A fixed one-second wait rather than a condition: the check is that no late picture lands
        // on the wrong page, so any late answer must be given time to arrive.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        Map<String, Bitmap> shown = adPictures(pager);
        // At item 1 the pager holds pages 0, 1 and 2 under its default limit of one page each
        // side.
        assertEquals(3, shown.size());
        // The message is the page path; each page must still show the bitmap recorded for it, so a
        // late picture shown on a reused page fails here.
        for (String page : shown.keySet())
            assertEquals(page, pictures.get(page), shown.get(page));
    }

    @Test
    public void articleDetailShowsPostGalleryCommentsRepliesAndShares() throws Exception {
        t.signIn("13900090002");
        // The login key is kept so t.use can act as this user again without a new sign-in.
        String otherKey = t.reference().getLoginKey();
        t.signIn("13900090003");
        String myKey = t.reference().getLoginKey();
        // Three uploads of types 0, 1 and 2, comma-joined, give the post a gallery of three items:
        // picture, video and audio.
        publish("斋月见闻", upload("food1.jpg", "a.jpg", 0) + "," + upload("ad1.jpg", "v.mp4", 1) + "," + upload("ad2.jpg", "s.amr", 2));
        t.use("13900090002", otherKey);
        // pid 1 is this post, the only one on this test's server; the comment comes from the other
        // user.
        RecommendModel.createComments(t.context, new ModelTestServer.Answers(), params("pid", "1", "content", "写得好"));
        t.use("13900090003", myKey);
        // Waits for a home row so the home screen has started loading the post's picture before
        // the tab changes.
        MainActivity main = discoverTab(true);
        ListView list = (ListView) main.findViewById(R.id.discoverHomeLV);
        waitFor(() -> list.getCount() == 1);
        // the home tab shows the post's picture from the app's shared gallery loader
        GalleryDownLoader loader = SalamApplication.getInstance().getGalleryLoader();
        // Waits until the shared loader caches the post's picture, then keeps that bitmap so the
        // end of the test can check that closing the detail leaves it unrecycled.
        waitFor(() -> loader.getBitmapFromMemCache("https203.0.113.108809mediau1500.jpg") != null);
        Bitmap homePicture = loader.getBitmapFromMemCache("https203.0.113.108809mediau1500.jpg");
        list.performItemClick(null, 0, 0);
        ActivityController<DiscoverDetailActivity> screen = Robolectric.buildActivity(DiscoverDetailActivity.class, next()).setup();
        DiscoverDetailActivity detail = screen.get();
        ListView gallery = (ListView) detail.findViewById(R.id.discoverDetailLV);
        ViewGroup comments = (ViewGroup) detail.findViewById(R.id.recmdCommentLL);
        // Waits for the gallery's three items and the one existing comment.
        waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3 && comments.getChildCount() == 1);
        String page = text(detail);
        // (?s) lets . cross newlines, so the pattern needs one whole line shaped like a date and
        // time, e.g. 2015-06-01 09:00.
        assertTrue(page, page.contains("13900090003\n") && page.contains("斋月见闻的内容") && page.contains("牛街")
                && page.contains("写得好") && page.matches("(?s).*\\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\n.*"));

        gallery.getAdapter().getView(0, null, gallery).performClick();
        assertEquals(ImageShowActivity.class.getName(), next().getComponent().getClassName());
        gallery.getAdapter().getView(1, null, gallery).performClick();
        assertEquals(VideoPlayActivity.class.getName(), next().getComponent().getClassName());
        // Every source reports 1000 ms of duration and no preparation delay, so playing the audio
        // item can open its dialog under the media player shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        gallery.getAdapter().getView(2, null, gallery).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AudioAnimDialog);

        EditText input = (EditText) detail.findViewById(R.id.discoverDetailCommentET);
        View send = detail.findViewById(R.id.discoverDetailCommentSendBtn);
        // With empty input nothing is sent; only the empty-remark toast appears.
        send.performClick();
        assertEquals(detail.getString(R.string.home_remark_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        // Tapping a comment makes the next send a reply; the hint names the comment's author.
        comments.getChildAt(0).performClick();
        assertEquals("回复13900090002:", input.getHint().toString());
        input.setText("谢谢");
        send.performClick();
        // Each send adds one row once the server answers, so the counts step 1, 2, 3.
        waitFor(() -> comments.getChildCount() == 2);
        input.setText("再来一条");
        send.performClick();
        waitFor(() -> comments.getChildCount() == 3);
        // The reply row names both users; the last row is the later comment.
        assertTrue(text(comments), text(comments).contains("13900090003回复13900090002:\n谢谢\n") && text(comments).endsWith("再来一条\n"));

        // The title bar's right area opens the share popup; choosing WeChat passes the post's page
        // URL to OnekeyShare, whose lastShown keeps what was shown.
        detail.findViewById(R.id.titleBarRightRL).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.shareWechatTV).performClick();
        assertEquals("https://203.0.113.10:8809/html/post?pid=1", OnekeyShare.lastShown.url);
        assertEquals(Wechat.NAME, OnekeyShare.lastShown.platform);
        // Closes the detail fully; the picture it shares with the home feed through the app's
        // loader must not be recycled by that.
        screen.pause().stop().destroy();
        assertTrue(!homePicture.isRecycled());
    }

    /** The restaurant list reached from the tab, its first page loaded. */
    private DiscoverFoodListActivity restaurants() {
        // Signs in a fixed user and waits for the first page of ten restaurants.
        t.signIn("13900090004");
        DiscoverFoodListActivity foods = fromTab(R.id.discoverHomeFoodView, DiscoverFoodListActivity.class);
        waitFor(() -> ((ListView) foods.findViewById(R.id.discoverFoodLV)).getCount() == 10);
        return foods;
    }

    @Test
    public void restaurantsNearestFirstPagedWithDetailCallAndNavigation() {
        DiscoverFoodListActivity foods = restaurants();
        ListView list = (ListView) foods.findViewById(R.id.discoverFoodLV);
        // Rows list name, distance from the device, comment count, cuisine, area and price per
        // head, one per line in that order.
        assertTrue(row(list, 0), row(list, 0).contains("牛街清真烤肉馆\n0.09km\n1320条评论\n清真菜\n牛街\n人均￥85.0"));
        View stars = list.getAdapter().getView(0, null, list).findViewById(R.id.foodListRV);
        // The rating shows four selected stars and the fifth not.
        assertTrue(stars.findViewById(R.id.rateFourthIV).isSelected() && !stars.findViewById(R.id.rateFifthIV).isSelected());
        // The bottom pull adds the next page's one restaurant: 10 + 1 = 11 rows.
        pull(foods.findViewById(R.id.discoverSwipyRL));
        assertEquals(11, list.getCount());
        assertTrue(row(list, 10).startsWith("敦煌清真餐厅\n"));

        list.getAdapter().getView(0, null, list).performClick();
        DiscoverFoodDetailActivity detail = open(DiscoverFoodDetailActivity.class, next());
        waitFor(() -> ((TextView) detail.findViewById(R.id.foodDetailDescriptionTV)).length() > 0);
        String page = text(detail);
        assertTrue(page, page.contains("牛街清真烤肉馆") && page.contains("西城区牛街12号") && page.contains("85.0")
                && page.contains("10:00-22:00") && page.contains("烤羊肉串 烤馕 手抓羊肉") && page.contains("炭火现烤"));
        // The confirm area dials the restaurant's number with ACTION_DIAL and does not call it.
        detail.findViewById(R.id.foodDetailConfirmRL).performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-63531101", dial.getDataString());

        detail.findViewById(R.id.detailLocationLL).performClick();
        // Confirming the dialog posts the route start; idle runs it so the intent is queued before
        // next().
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent route = next();
        // The route starts at the device's location and ends at the restaurant's.
        assertEquals(39.8845, route.getDoubleExtra("start_lat", 0), 0);
        assertEquals(39.8851, route.getDoubleExtra("end_lat", 0), 0);
        // The navigator screen shows both ends' labels and the destination's latitude.
        String shown = text(open(BNavigatorActivity.class, route));
        assertTrue(shown, shown.contains("我的位置") && shown.contains("目的地") && shown.contains("39.8851"));
    }

    @Test
    public void restaurantScreensClosedEarlyOrRestoredInANewProcessLeaveNoDialogNorCrash() {
        DiscoverFoodListActivity foods = restaurants();
        ListView list = (ListView) foods.findViewById(R.id.discoverFoodLV);
        list.getAdapter().getView(0, null, list).performClick();
        Intent detail = next();
        // The map intent is queued only to be replayed later as a restored screen.
        foods.findViewById(R.id.titleBarRightRL).performClick();
        Intent map = next();
        // the detail turned (destroyed) while its answer is on the way
        ActivityController<DiscoverFoodDetailActivity> turned = Robolectric.buildActivity(DiscoverFoodDetailActivity.class, detail).create();
        // create() alone shows the detail's loading dialog while its request is in flight.
        Dialog loading = ShadowDialog.getLatestDialog();
        turned.destroy();
        // Destroying the screen must dismiss that dialog as well.
        assertTrue(!loading.isShowing());
        // a new process: the intents keep their keys, the screens' caches are empty
        DiscoverFoodDetailActivity.sStoryHashMap.clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FoodMapActivity.class, "sStoryHashMap").clear();
        // With its cache empty the detail still builds and shows its title instead of crashing.
        assertTrue(text(open(DiscoverFoodDetailActivity.class, detail)).contains(foods.getString(R.string.food_detail)));
        // With its cache empty the map screen finishes itself.
        assertTrue(Robolectric.buildActivity(FoodMapActivity.class, map).create().destroy().get().isFinishing());
    }

    @Test
    public void restaurantMapHasAMarkerPerRestaurantAndItsCardOpensTheDetail() {
        DiscoverFoodListActivity foods = restaurants();
        foods.findViewById(R.id.titleBarRightRL).performClick();
        FoodMapActivity mapScreen = open(FoodMapActivity.class, next());
        // Ten places, one per restaurant on the first page; the tapped marker's card is checked
        // below.
        assertEquals(10, tapMarker(mapScreen, 39.8862, 116.3618));
        // Ten markers for ten places, so no restaurant got two markers.
        assertEquals(10, ((MapView) mapScreen.findViewById(R.id.bmapView)).getMap().getMarkers().size());
        View card = mapScreen.findViewById(R.id.mapDetailLL);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(text(card), text(card).contains("兰州拉面(牛街店)") && text(card).contains("西城区输入胡同5号"));
        // Tapping the card opens the detail for the same restaurant.
        card.performClick();
        String detail = text(open(DiscoverFoodDetailActivity.class, next()));
        assertTrue(detail, detail.contains("兰州拉面(牛街店)") && detail.contains("西城区输入胡同5号"));
    }

    @Test
    public void aRestaurantTheServiceDoesNotKnowAnswersAnError() {
        ModelTestServer.Answers answers = new ModelTestServer.Answers();
        // No sign-in is needed; an id the server has no record of must come back as ERROR, not
        // SUCCESS.
        FoodModel.getSingleBuisness(t.context, answers, 1999);
        assertEquals(MobileWebApi.ERROR, answers.await().arg1);
    }

    @Test
    public void mosqueMapShowsNearbyMosquesAndNavigatesToTheChosenOne() {
        t.signIn("13900090005");
        DiscoverMapActivity mapScreen = fromTab(R.id.discoverHomeTempleView, DiscoverMapActivity.class);
        // the 7 mosques within 100 km, the nearest (Niujie) among them
        assertEquals(7, tapMarker(mapScreen, 39.8843, 116.3626));
        // Seven markers for seven places, one per mosque.
        assertEquals(7, ((MapView) mapScreen.findViewById(R.id.bmapView)).getMap().getMarkers().size());
        View card = mapScreen.findViewById(R.id.mapDetailLL);
        assertTrue(text(card), text(card).contains("牛街礼拜寺") && text(card).contains("北京市西城区牛街"));
        // For a mosque the card starts navigation straight away, with no restaurant detail screen
        // between.
        card.performClick();
        Intent route = next();
        assertEquals(BNavigatorActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(39.8845, route.getDoubleExtra("start_lat", 0), 0);
        // The route ends at the tapped mosque's longitude.
        assertEquals(116.3626, route.getDoubleExtra("end_lon", 0), 0);
    }

    @Test
    public void travelOffersShowImageTitleSubtitleAndPricePaged() {
        t.signIn("13900090006");
        DiscoverTravelListActivity travels = fromTab(R.id.discoverHomeTravelView, DiscoverTravelListActivity.class);
        ListView list = (ListView) travels.findViewById(R.id.travelListLV);
        // The first page holds all four offers.
        waitFor(() -> list.getCount() == 4);
        assertTrue(row(list, 0), row(list, 0).contains("麦加朝觐之旅\n北京出发 麦加 麦地那 十五日朝觐团\n") && row(list, 0).contains("32800"));
        pull(travels.findViewById(R.id.travelListSRL));
        // The pull finds no more offers, and the count stays 4, so nothing is appended twice.
        assertEquals(4, list.getCount());
    }

    @Test
    public void shopsListGoodsReloadWithoutRepeatingAndOpenTheirPage() {
        t.signIn("13900090007");
        DiscoverShopListActivity shops = fromTab(R.id.discoverHomeShopView, DiscoverShopListActivity.class);
        ListView list = (ListView) shops.findViewById(R.id.shopListLV);
        waitFor(() -> list.getCount() == 4);
        assertTrue(row(list, 0), row(list, 0).contains("纯手工礼拜毯") && row(list, 0).contains("128"));
        pull(shops.findViewById(R.id.shopListSRL));
        // The pull reloads without repeating rows.
        assertEquals(4, list.getCount());
        list.getAdapter().getView(3, null, list).performClick();
        // Row 3's page is the server's goods page, loaded into the detail's WebView.
        WebView web = (WebView) open(DiscoverShopDetailActivity.class, next()).findViewById(R.id.shopDetailWV);
        assertEquals(t.server.url() + "/html/goods?tid=4", shadowOf(web).getLastLoadedUrl());
    }
}
