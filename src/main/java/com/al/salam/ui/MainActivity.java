/*
 * Hosts the app's main screen: a bottom bar of five tabs that swaps four fragments in one
 * container, while the fifth tab opens the publish screen instead. It also wires the Easemob chat
 * SDK, the Baidu location helper and ShareSDK into the screen. onCreate builds the views, then the
 * fragments, then the listeners, in that order. SDK callbacks for messages, contacts and
 * connection state update the shared contact map in SalamApplication, the contact and invite DAOs
 * and the unread badge, and they post UI work to the main thread. onResume registers the message
 * listener and onStop unregisters it, so events are received only while the screen is visible.
 */
package com.al.salam.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.al.salam.Constant;
import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.circleChat.SalamHXSDKHelper;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.InviteMessage;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.database.contact.ContactDao;
import com.al.salam.database.contact.InviteMessgeDao;
import com.al.salam.map.MyLocationHelper;
import com.al.salam.model.FriendModel;
import com.al.salam.model.HomeModel;
import com.al.salam.model.LoginModel;
import com.al.salam.model.ProfileModel;
import com.al.salam.ui.discover.DiscoverFragment;
import com.al.salam.ui.friend.ChatActivity;
import com.al.salam.ui.friend.FriendFragment;
import com.al.salam.ui.home.HomeFragment;
import com.al.salam.ui.loginRegister.LoginActivity;
import com.al.salam.ui.profile.MyProfileFragment;
import com.al.salam.ui.publish.PublishActivity;
import com.al.salam.ui.share.ShareDisplayActivity;
import com.al.salam.utils.SalamAudioPlayer;
import com.al.salam.widget.ImageTextView;
import com.al.salam.widget.MoreInfoPopupWindow;
import com.al.salam.widget.SharePopupWindow;
import com.baidu.location.BDLocation;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMValueCallBack;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.util.EMLog;
import com.easemob.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives chat events through EMEventListener while it is registered in onResume; contact and
 * connection changes arrive through the inner listeners installed in init.
 */
public class MainActivity extends FragmentActivity implements EMEventListener {

    private static final String TAG = "MainActivity";

    private HomeFragment mHomeFragment;
    private DiscoverFragment mDiscoverFragment;
    private FriendFragment mFriendFragment;
    private MyProfileFragment mProfileFragment;
    /**
     * Indexed like mTabs, so a tab position selects its fragment; slot 2 is null because the
     * publish tab opens an activity instead of a fragment.
     */
    private SLFragment[] mFragments;
    private ImageTextView[] mTabs;
    /**
     * Only ever holds 0, 1, 3 or 4: the publish click never assigns it, so
     * mFragments[mCurrentTabIndex] is never the null slot.
     */
    private int mCurrentTabIndex;
    /**
     * Scratch value for the tab just clicked; a click on a view that matches no case keeps the
     * previous value.
     */
    private int mIndex;

    private TextView unreadLabel;
    private android.app.AlertDialog.Builder conflictBuilder;
    private android.app.AlertDialog conflictDialog;
    private android.app.AlertDialog.Builder accountRemovedBuilder;
    private android.app.AlertDialog accountRemovedDialog;
    /**
     * Set as soon as a dialog is requested, even if building it later fails, so onNewIntent does
     * not request the same dialog twice.
     */
    private boolean isConflictDialogShow;
    private boolean isAccountRemovedDialogShow;
    private BroadcastReceiver internalDebugReceiver;
    private ContactDao contactDao;
    private InviteMessgeDao inviteMessgeDao;
    /**
     * Set only after the conflict dialog is shown; onResume then skips the unread refresh and the
     * SDK resume call.
     */
    public boolean isConflict = false;
    private boolean isCurrentAccountRemoved = false;
    /**
     * Kept in a field so onDestroy can unregister the same instance that init added.
     */
    private MyConnectionListener connectionListener = null;

    ///////////////////////////////////////////////////////////////////////////
    // override functions
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored from the saved state: initFragments creates them all anew.
        super.onCreate(null);
        // Order matters: initViews must run first because it sets mCurrentTabIndex to 0, which
        // matches the home fragment that initFragments adds and shows.
        Log.d("SalamDebug", "MainActivity onCreate");
        setContentView(R.layout.activity_main);
        initViews();
        initFragments();
        init();
    }

    /**
     * @pid : the post id
     * show the share popup window
     */
    public static void showShare(final Activity activity, final String pid) {
        // Initialises ShareSDK on each call, so callers need no setup of their own before showing
        // the share menu.
        ShareSDK.initSDK(activity);
        // The share link is built by appending the post id to a fixed page address; the same link
        // is used as the title link, the content link and the site link.
        final String url = "https://203.0.113.1:8809/html/post?pid=" + pid;
        SharePopupWindow menuWindow = new SharePopupWindow(activity);
        // Each of the four buttons maps to one platform name; a click on any other view shares
        // nothing.
        menuWindow.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.shareWechatTV:
                        showShare(activity, url, true, Wechat.NAME);
                        break;
                    case R.id.shareWechatFriendTV:
                        showShare(activity, url, true, WechatMoments.NAME);
                        break;
                    case R.id.shareQQzoneTV:
                        showShare(activity, url, true, QZone.NAME);
                        break;
                    case R.id.shareSinaWeboTV:
                        showShare(activity, url, true, SinaWeibo.NAME);
                        break;
                }
            }
        });
        // Anchored to the decor view so the popup can be shown from any activity without a
        // particular anchor view.
        menuWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.RIGHT, 0, 0);
    }

    /**
     * @param url
     * @param silent
     * @param platform : the share platform, WeChat, QQ Zone, Sina Weibo, etc
     * show the share option
     */
    private static void showShare(Activity activity, String url, boolean silent, String platform) {
        // Passing a platform with silent set to true shares straight to that platform instead of
        // opening the platform chooser; with a null platform no platform is preset.
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(activity.getString(R.string.app_name));
        oks.setTitleUrl(url);
        oks.setSilent(silent);
        oks.setImageUrl("https://203.0.113.1:8809/icon.jpg");
        oks.setText(activity.getString(R.string.share_text));
        oks.setDialogMode();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.setUrl(url);
        oks.setSiteUrl(url);
        // 启动分享GUI
        oks.show(activity);
    }

    /**
     * @uid : the uid of the post
     * @pid : the id of the post
     * @collected : wether the current post has been collected or not
     * show the more option window
     */
    public static void showMoreDialog(final Activity activity, final String uid, final String pid, boolean collected) {
        // The collected flag is passed to the popup so it can show the current collect state.
        final MoreInfoPopupWindow menuWindow = new MoreInfoPopupWindow(activity, collected);
        // One params map is shared by every click of this popup, so keys put by an earlier action
        // stay in it for a later one.
        final HashMap<String, String> params = new HashMap<>();
        //设置按钮监听
        menuWindow.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocking and reporting send the post author's uid, while collecting sends the
                // post id.
                switch (v.getId()) {
                    case R.id.shieldTV:
                        params.put("uid", uid);
                        HomeModel.blockPerson(activity, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.arg1 == MobileWebApi.SUCCESS) {
                                    Toast.makeText(activity, "拉黑成功", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, params);
                        break;
                    case R.id.collectTV:
                        params.put("pid", pid);
                        // Collecting uses an empty Handler, so its result is never shown to the
                        // user.
                        HomeModel.collectPost(activity, new Handler(), params);
                        break;
                    case R.id.reportTV:
                        reportPerson(activity, uid, params);
                        break;
                }
                // The popup closes after any click, including ones that start no request.
                menuWindow.dismiss();
            }
        });
        menuWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Shows a one-line text input and sends the report only when OK is pressed; Cancel sends
     * nothing.
     */
    private static void reportPerson(final Activity activity, final String uid, final HashMap<String, String> params) {
        final EditText contentET = new EditText(activity);
        // A single visible line ending in an ellipsis keeps the dialog compact; the text itself is
        // not cut to this width when it is read.
        contentET.setMaxLines(1);
        contentET.setMaxEms(20);
        contentET.setEllipsize(TextUtils.TruncateAt.END);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.report_reason)
                .setView(contentET)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The uid and the text are read at the moment OK is pressed, so the latest
                        // input is sent.
                        params.put("uid", uid);
                        params.put("content", contentET.getText().toString());
                        HomeModel.reportPerson(activity, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.arg1 == MobileWebApi.SUCCESS) {
                                    Toast.makeText(activity, "举报成功", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, params);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // internal functions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * init the application environment here
     */
    private void init() {
        // Both DAOs are created here and used later by the listeners and by saveInviteMsg, so init
        // must run before any SDK callback reaches them.
        inviteMessgeDao = new InviteMessgeDao(this);
        contactDao = new ContactDao(this);

        //setContactListener监听联系人的变化等
        EMContactManager.getInstance().setContactListener(new MyContactListener());
        //注册一个监听连接状态的listener
        connectionListener = new MyConnectionListener();
        EMChatManager.getInstance().addConnectionListener(connectionListener);
        // Reports the first location fix to the server: latitude goes in coordinate_x, longitude
        // in coordinate_y and the city in address.
        MyLocationHelper.getInstance(this).setListener(new MyLocationHelper.OnLocationListener() {
            @Override
            public void onLocationNotified(BDLocation location) {
                HashMap<String, String> params = new HashMap<>();
                params.put("coordinate_x", String.valueOf(location.getLatitude()));
                params.put("coordinate_y", String.valueOf(location.getLongitude()));
                params.put("address", location.getCity());
                // The empty Handler means the upload result is ignored.
                LoginModel.refreshLocation(MainActivity.this, new Handler(), params);
                // The service is stopped after the first fix, so only one location is uploaded
                // each time it is started in init.
                MyLocationHelper.getInstance(MainActivity.this).stopService();
            }

            // A failed fix is ignored; the service keeps running until a fix arrives or onDestroy
            // stops it.
            @Override
            public void onLocationFailed() {

            }
        });
        MyLocationHelper.getInstance(this).startService();
    }

    /**
     * init the fragments here
     */
    private void initFragments() {
        // The home fragment receives this activity; the others are built without arguments.
        mHomeFragment = new HomeFragment(this);
        mDiscoverFragment = new DiscoverFragment();
        mFriendFragment = new FriendFragment();
        mProfileFragment = new MyProfileFragment();
        // The null in slot 2 keeps the positions aligned with the tab array, where index 2 is the
        // publish button.
        mFragments = new SLFragment[]{mHomeFragment, mDiscoverFragment, null, mFriendFragment, mProfileFragment};
        //添加主页fragment
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        // Only the home fragment is added now; the others are added the first time their tab is
        // chosen.
        trx.add(R.id.fragment_container, mHomeFragment);
        trx.show(mHomeFragment).commit();
    }

    /**
     * init views here
     */
    private void initViews() {
        // The badge that updateUnreadLabel shows or hides.
        unreadLabel = (TextView) findViewById(R.id.homeUnreadTV);
        final OnTabClickListener listener = new OnTabClickListener();
        mTabs = new ImageTextView[5];
        mTabs[0] = (ImageTextView) findViewById(R.id.homeMainBtn);
        mTabs[0].setResources(R.drawable.home_main_bg, R.string.home_bottom_main);
        mTabs[0].setDimensions(R.dimen.home_bottom_image, R.dimen.home_bottom_text);
        mTabs[1] = (ImageTextView) findViewById(R.id.homeDiscoverBtn);
        mTabs[1].setResources(R.drawable.home_discover_bg, R.string.home_bottom_discover);
        mTabs[1].setDimensions(R.dimen.home_bottom_image, R.dimen.home_bottom_text);
        // The publish button gets no resources or dimensions here, unlike the other four tabs.
        mTabs[2] = (ImageTextView) findViewById(R.id.homePublishBtn);
        mTabs[3] = (ImageTextView) findViewById(R.id.homeFriendBtn);
        mTabs[3].setResources(R.drawable.home_friend_bg, R.string.home_bottom_friend);
        mTabs[3].setDimensions(R.dimen.home_friend_image_width, R.dimen.home_friend_image_height, R.dimen.home_bottom_text);
        mTabs[4] = (ImageTextView) findViewById(R.id.homeMineBtn);
        mTabs[4].setResources(R.drawable.home_mine_bg, R.string.home_bottom_mine);
        mTabs[4].setDimensions(R.dimen.home_bottom_image, R.dimen.home_bottom_text);
        //设置第一个tab选中
        mTabs[0].setSelected(true);
        // Must stay in step with the fragment that initFragments shows first.
        mCurrentTabIndex = 0;

        // The layout around the publish button gets the same listener, so a tap on either opens
        // the publish screen.
        RelativeLayout homeRL = (RelativeLayout) findViewById(R.id.homePublishRL);
        homeRL.setOnClickListener(listener);

        // All five tabs share one listener, which tells them apart by view id.
        for (int i = 0; i != mTabs.length; ++i) {
            View btn = mTabs[i];
            btn.setOnClickListener(listener);
        }
    }

    /**
     * Set only once the removed-account dialog has been shown.
     */
    public boolean getCurrentAccountRemoved() {
        return isCurrentAccountRemoved;
    }

    /**
     * get contact list from server, update into db and to local hashmap
     * this function will be called after the connection with hx server has been established already
     */
    void asyncFetchContactsFromServer() {
        // Keys the in-memory contact map by username and computes each contact's section header
        // from its nickname, or from its username if the nickname is empty.
        HXSDKHelper.getInstance().asyncFetchContactsFromServer(new EMValueCallBack<List<SalamContact>>() {
            @Override
            public void onSuccess(List<SalamContact> salamContacts) {
                // The application context from the SDK helper is used instead of this activity for
                // the string lookup and the DAO.
                Context context = HXSDKHelper.getInstance().getAppContext();
                Log.d("SalamDebug", "asyncFetchContactsFromServer Success: " + salamContacts.size());
                Map<String, SalamContact> userlist = new HashMap<String, SalamContact>();
                for (SalamContact salamContact : salamContacts) {
                    String username = salamContact.getUsername();
                    if (!TextUtils.isEmpty(salamContact.getNick()))
                        username = salamContact.getNick();
                    salamContact.setUsername(salamContact.getUsername());
                    // The header comes from the display name, so a contact named by nickname is
                    // grouped under the nickname's first letter.
                    setUserHearder(username, salamContact);
                    userlist.put(salamContact.getUsername(), salamContact);
                }
                // 添加user"申请与通知"
                SalamContact newFriends = new SalamContact();
                newFriends.setUsername(Constant.NEW_FRIENDS_USERNAME);
                String strChat = context.getString(R.string.friend_add_new);
                newFriends.setNick(strChat);

                // A server contact with the same username as this entry would be replaced by it.
                userlist.put(Constant.NEW_FRIENDS_USERNAME, newFriends);
                // 存入内存
                SalamApplication.getInstance().setContactList(userlist);
                // 存入db

                ContactDao dao = new ContactDao(context);
                // The map values are saved as a list, so contacts are stored in no particular
                // order.
                List<SalamContact> contacts = new ArrayList<SalamContact>(userlist.values());
                dao.saveContactList(contacts);

                // Listeners are told the sync succeeded only after both the memory map and the
                // database hold the new list.
                HXSDKHelper.getInstance().notifyContactsSyncListener(true);
                HXSDKHelper.getInstance().notifyForRecevingEvents();
            }

            @Override
            public void onError(int error, String errorMsg) {
                // On error the memory map and database keep whatever they held before; only the
                // failure is reported.
                HXSDKHelper.getInstance().notifyContactsSyncListener(false);
            }
        }, null);
    }

    /**
     * Picks the letter that groups a contact in the list. The new-friends entry gets an empty
     * header, a name starting with a digit gets "#", and any other name is converted through
     * HanziToPinyin and takes its first letter in upper case; if that letter, lower-cased, lies
     * outside a to z the header is "#". For example, a name starting with "7" gives "#", and a
     * converted first letter of "@" also gives "#".
     */
    private static void setUserHearder(String username, SalamContact salamContact) {
        String headerName = null;
        if (username.equals(Constant.NEW_FRIENDS_USERNAME)) {
            headerName = "";
        } else if (Character.isDigit(username.charAt(0))) {
            headerName = "#";
        } else {
            headerName = HanziToPinyin.getInstance().get(username.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase();
            char header = headerName.toLowerCase().charAt(0);
            if (header < 'a' || header > 'z') {
                headerName = "#";
            }
        }
        salamContact.setHeader(headerName);
    }

    /**
     * EMEventListner
     */
    @Override
    public void onEvent(EMNotifierEvent event) {
        // Handles only the three event types registered in onResume.
        switch (event.getEvent()) {
            case EventNewMessage: {
                EMMessage message = (EMMessage) event.getData();

                //提示新消息
                HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
                refreshUI();
                break;
            }
            case EventOfflineMessage: {
                refreshUI();
                break;
            }
            case EventConversationListChanged: {
                refreshUI();
            }
        }

    }


    /**
     * Posts to the UI thread so the badge and the friend fragment are touched only there, whatever
     * thread delivers the event.
     */
    private void refreshUI() {
        runOnUiThread(new Runnable() {
            public void run() {
                // 刷新bottom bar消息未读数
                updateUnreadLabel();
                if (mFriendFragment != null) {
                    // 刷新好友页面ui
                    mFriendFragment.refresh(0);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialogs keeps them from outliving the activity's window.
        if (conflictDialog != null) {
            conflictDialog.dismiss();
            conflictBuilder = null;
        }
        if (accountRemovedDialog != null) {
            accountRemovedDialog.dismiss();
        }
        // Both SDK listeners are removed so the SDK no longer calls into a destroyed activity.
        if (connectionListener != null)
            EMChatManager.getInstance().removeConnectionListener(connectionListener);
        EMContactManager.getInstance().removeContactListener();
        // Stops location updates in case no fix has arrived since init started them.
        MyLocationHelper.getInstance(this).stopService();

    }

    /**
     * update the unread message count
     */
    public void updateUnreadLabel() {
        // The badge shows the total from getUnreadMsgCountTotal, which leaves out chat room
        // messages.
        int count = getUnreadMsgCountTotal();
        if (count > 0) {
            unreadLabel.setText(String.valueOf(count));
            unreadLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's layout space, so the bottom bar does
            // not shift when the count drops to zero.
            unreadLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @return 新增好友的新增通知
     */
    public int getUnreadAddressCountTotal() {
        // Returns 0 when the new-friends entry is not in the contact map yet, for example before
        // the first contact sync.
        int unreadAddressCountTotal = 0;
        if (SalamApplication.getInstance().getContactList().get(Constant.NEW_FRIENDS_USERNAME) != null)
            unreadAddressCountTotal = SalamApplication.getInstance().getContactList().get(Constant.NEW_FRIENDS_USERNAME).getUnreadMsgCount();
        return unreadAddressCountTotal;
    }

    /**
     * @return 所有的未读信息（不含聊天室）
     */
    public int getUnreadMsgCountTotal() {
        // Adds the new-friends entry's unread count to the SDK total, then subtracts the unread
        // counts of all chat room conversations. For example, with an SDK total of 7, a
        // new-friends count of 1 and chat rooms holding 3 unread messages, the result is 7 + 1 - 3
        // = 5.
        int unreadMsgCountTotal = 0;
        int chatroomUnreadMsgCount = 0;
        unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
        SalamContact newFriendsSalamContact = SalamApplication.getInstance().getContactList().get(Constant.NEW_FRIENDS_USERNAME);
        if (newFriendsSalamContact != null)
            unreadMsgCountTotal = unreadMsgCountTotal + newFriendsSalamContact.getUnreadMsgCount();
        //获取所有的conversation
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            if (conversation.getType() == EMConversation.EMConversationType.ChatRoom)
                chatroomUnreadMsgCount = chatroomUnreadMsgCount + conversation.getUnreadMsgCount();
        }
        // The chat room sum is subtracted from the total because the SDK total includes chat room
        // messages.
        unreadMsgCountTotal = unreadMsgCountTotal - chatroomUnreadMsgCount;
        return unreadMsgCountTotal;
    }

    /**
     * if get a new message from unknown user
     * @param phone
     */
    private void addUnknownContact(final String phone) {
        // The same params map, holding only the phone, is sent to both requests below.
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        // Two requests are chained: the friend request is sent first, and the user's profile is
        // looked up only if it succeeds; if either fails, nothing is stored.
        FriendModel.beFriend(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    //add to contact list
                    ProfileModel.searchUser(MainActivity.this, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.arg1 == MobileWebApi.SUCCESS) {
                                ProfileModel.SimplePeopleProfile profile = (ProfileModel.SimplePeopleProfile) msg.obj;
                                // The contact is keyed by phone in both the memory map and the
                                // database, matching the username that the SDK reported.
                                SalamContact contact = new SalamContact(phone);
                                contact.setUid(profile.uid);
                                contact.setAvatar(profile.avatar);
                                contact.setNick(profile.nickName);
                                contact.setIsFriend(true);
                                String username = contact.getUsername();
                                if (!TextUtils.isEmpty(contact.getNick()))
                                    username = contact.getNick();
                                setUserHearder(username, contact);
                                // Writing into the shared map makes the contact visible at once;
                                // updateContact also stores it for later launches.
                                SalamApplication.getInstance().getContactList().put(phone, contact);
                                contactDao.updateContact(contact);
                            }
                        }
                    }, params);
                }
            }
        }, params);
    }

    /**
     * if get a new invite message
     *
     * @param msg
     */
    private void notifyNewIviteMessage(InviteMessage msg) {
        // Stores the message and bumps the new-friends unread count before the badge refresh reads
        // them.
        saveInviteMsg(msg);
        // 提示有新消息
        HXSDKHelper.getInstance().getNotifier().viberateAndPlayTone(null);
        // 刷新bottom bar消息未读数
        refreshUI();

        // 刷新好友页面ui
        if (mCurrentTabIndex == 3)
            mFriendFragment.refresh(2);
    }

    /**
     * save invite message
     *
     * @param msg
     */
    private void saveInviteMsg(InviteMessage msg) {
        // 保存message
        inviteMessgeDao.saveMessage(msg);
        //保存未读数，这里没有精确计算
        SalamContact salamContact = SalamApplication.getInstance().getContactList().get(Constant.NEW_FRIENDS_USERNAME);
        // Raises the count only from 0 to 1, so any number of pending invites shows as one unread
        // item on this entry.
        if (salamContact.getUnreadMsgCount() == 0)
            salamContact.setUnreadMsgCount(salamContact.getUnreadMsgCount() + 1);
    }

    ///////////////////////////////////////////////////////////////////////////
    // callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onResume() {
        // mCurrentTabIndex is never 2, so onShow always reaches a real fragment.
        super.onResume();
        mFragments[mCurrentTabIndex].onShow();
        // After a conflict or account removal the user is logged out, so the badge refresh and the
        // SDK resume call are skipped.
        if (!isConflict && !isCurrentAccountRemoved) {
            updateUnreadLabel();
            EMChatManager.getInstance().activityResumed();
        }
        //register the event listener when enter the foreground
        SalamHXSDKHelper sdkHelper = (SalamHXSDKHelper) SalamHXSDKHelper.getInstance();
        // pushActivity here pairs with popActivity in onStop.
        sdkHelper.pushActivity(this);
        // Registering in onResume and unregistering in onStop limits event delivery to while this
        // screen is visible.
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage, EMNotifierEvent.Event.EventConversationListChanged});
        Intent intent = getIntent();
        if (intent != null) {
            // A share launch flag opens the shared post once; the flag is then cleared and the
            // intent stored again so a later onResume does not open it again.
            if (intent.getBooleanExtra("SalamShareLaunch", false)) {
                ShareDisplayActivity.launchActivity(this, intent.getStringExtra("SalamSharePid"));
                intent.putExtra("SalamShareLaunch", false);
                setIntent(intent);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // inner class
    ///////////////////////////////////////////////////////////////////////////

    private class OnTabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // get the current fragment index
            switch (v.getId()) {
                case R.id.homeMainBtn:
                    mIndex = 0;
                    break;
                case R.id.homeDiscoverBtn:
                    mIndex = 1;
                    break;
                case R.id.homePublishRL:
                case R.id.homePublishBtn:
                    mIndex = 2;
                    break;
                case R.id.homeFriendBtn:
                    mIndex = 3;
                    break;
                case R.id.homeMineBtn:
                    mIndex = 4;
                    break;
            }
            // Index 2 opens the publish screen and returns without touching the tab state, so the
            // previous tab stays selected.
            if (mIndex == 2) {
                Intent intent = new Intent(MainActivity.this, PublishActivity.class);
                startActivity(intent);
            } else {
                // do the transaction
                if (mCurrentTabIndex != mIndex) {
                    // Audio playing in the outgoing fragment is stopped before it is hidden.
                    SalamAudioPlayer.getInstance().stopAudio();

                    FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
                    trx.hide(mFragments[mCurrentTabIndex]);
                    // Pending gallery loads are cancelled so the hidden fragment's image work does
                    // not carry over to the new one.
                    SalamApplication.getInstance().getGalleryLoader().cancelTask();
                    mFragments[mCurrentTabIndex].onHide();
                    // Fragments other than home are added on their first visit and only hidden and
                    // shown after that, so each keeps its state between switches.
                    if (!mFragments[mIndex].isAdded()) {
                        trx.add(R.id.fragment_container, mFragments[mIndex]);
                    }
                    trx.show(mFragments[mIndex]).commit();
                    // onHide and onShow are called by hand alongside hide and show, so each
                    // fragment learns when it leaves or enters view.
                    mFragments[mIndex].onShow();
                }
                //set current tab
                mTabs[mCurrentTabIndex].setSelected(false);
                mTabs[mIndex].setSelected(true);
                mCurrentTabIndex = mIndex;
            }


        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onResume; onEvent receives nothing while the activity is
        // stopped.
        EMChatManager.getInstance().unregisterEventListener(this);
        SalamHXSDKHelper sdkHelper = (SalamHXSDKHelper) SalamHXSDKHelper.getInstance();
        sdkHelper.popActivity(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the conflict and removed-account flags under their keys.
        outState.putBoolean("isConflict", isConflict);
        outState.putBoolean(Constant.ACCOUNT_REMOVED, isCurrentAccountRemoved);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyDown = false;
        // Back sends the whole task to the background instead of finishing, so this activity and
        // its listeners stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            isKeyDown = true;
        } else
            isKeyDown = super.onKeyDown(keyCode, event);
        return isKeyDown;
    }

    /**
     * when the account is already logged in on other device,
     * log out and show the conflict dialog
     * click "ok" button will direct to the login page
     */
    private void showConflictDialog() {
        // Logs the user out before the dialog is built, so the logout happens even if the dialog
        // cannot be shown.
        isConflictDialogShow = true;
        //logout
        SalamApplication.getInstance().logout(null);
        String title = getResources().getString(R.string.Logoff_notification);
        // No dialog is shown on a finishing activity; the flag set above still blocks another
        // request.
        if (!MainActivity.this.isFinishing()) {
            try {
                // The builder is reused if one already exists and is cleared when OK is pressed.
                if (conflictBuilder == null)
                    conflictBuilder = new AlertDialog.Builder(MainActivity.this);
                conflictBuilder.setTitle(title);
                conflictBuilder.setMessage(R.string.connect_conflict);
                conflictBuilder.setPositiveButton(R.string.ok,
                        //ok button will direct to the login page
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog cannot be cancelled, so this button is the only way
                                // out: it finishes this activity and opens the login screen.
                                dialog.dismiss();
                                conflictBuilder = null;
                                finish();
                                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            }
                        });
                conflictBuilder.setCancelable(false);
                conflictDialog = conflictBuilder.create();
                conflictDialog.show();
                // Set only once show() has returned, so a thrown exception leaves isConflict
                // false.
                isConflict = true;
            } catch (Exception e) {
                // Any failure while building or showing the dialog is logged and otherwise
                // ignored.
                EMLog.e("MainActivity", "---------color conflictBuilder error" + e.getMessage());
            }

        }
    }

    /**
     * when the account is already removed
     * log out and show the removed dialog
     * click "ok" button will direct to the login page
     */
    private void showAccountRemovedDialog() {
        // Follows the same steps as showConflictDialog, with the removed-account message and
        // flags.
        isAccountRemovedDialogShow = true;
        SalamApplication.getInstance().logout(null);
        String title = getResources().getString(R.string.remove_the_notification);
        if (!MainActivity.this.isFinishing()) {
            try {
                if (accountRemovedBuilder == null)
                    accountRemovedBuilder = new AlertDialog.Builder(MainActivity.this);
                accountRemovedBuilder.setTitle(title);
                accountRemovedBuilder.setMessage(R.string.em_user_remove);
                accountRemovedBuilder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            //ok button will direct to the login page
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog cannot be cancelled, so OK is the only way to leave
                                // it; it finishes this activity and opens the login screen.
                                dialog.dismiss();
                                accountRemovedBuilder = null;
                                finish();
                                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            }
                        });
                accountRemovedBuilder.setCancelable(false);
                accountRemovedDialog = accountRemovedBuilder.create();
                accountRemovedDialog.show();
                // Set only once show() has returned, so a failed show leaves the flag false.
                isCurrentAccountRemoved = true;
            } catch (Exception e) {
                EMLog.e("MainActivity", "---------color userRemovedBuilder error" + e.getMessage());
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // get the new Intent from the notification intent here
        if (intent.getBooleanExtra("conflict", false) && !isConflictDialogShow) {
            showConflictDialog();
        } else if (intent.getBooleanExtra(Constant.ACCOUNT_REMOVED, false) && !isAccountRemovedDialogShow) {
            showAccountRemovedDialog();
        }
        if (intent != null) {
            // Handles share launches that arrive while the activity is already running; onResume
            // handles the intent the activity was started with.
            if (intent.getBooleanExtra("SalamShareLaunch", false)) {
                ShareDisplayActivity.launchActivity(this, intent.getStringExtra("SalamSharePid"));
                intent.putExtra("SalamShareLaunch", false);
                // The cleared flag is stored so the onResume that follows this call does not open
                // the shared post a second time.
                setIntent(intent);
            }
        }
    }

    /**
     * connect status listener
     */
    public class MyConnectionListener implements EMConnectionListener {

        @Override
        public void onConnected() {
            // Contacts are fetched on each connect, so a reconnect replaces the contact map and
            // database with the server's list.
            asyncFetchContactsFromServer();
        }

        @Override
        public void onDisconnected(final int error) {
            // The strings are read before posting to the UI thread.
            final String cannotConnect = getResources().getString(R.string.can_not_connect_chat_server_connection);
            final String networkUnavailable = getResources().getString(R.string.the_current_network);
            //after connect to the chat service, if disconnected at some reason.
            // the fix operations vary depending on the error
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The dialogs are built on the UI thread because this callback may arrive on
                    // another thread.
                    if (error == -1023) {
                        // the current account has been removed
                        showAccountRemovedDialog();
                    } else if (error == -1014) {
                        // the current account has been logged in in another devices
                        showConflictDialog();
                    } else {
                        // any other disconnection: log out without clearing and close
                        SalamApplication.getInstance().logoutWithoutClear(null);
                        // Any other error code logs out and closes the main screen, with no
                        // dialog.
                        finish();
                    }
                }
            });
        }
    }

    /**
     * MyContactListener
     * 联系人变化listener
     */
    public class MyContactListener implements EMContactListener {

        @Override
        public void onContactAdded(List<String> usernameList) {
            // 保存增加的联系人
            Log.d("SalamDebug", SalamApplication.getInstance().getUserName() + " onContactAdded!!!");
            // Works on the shared in-memory map, so changes here are seen by every other user of
            // the contact list.
            Map<String, SalamContact> localUsers = SalamApplication.getInstance().getContactList();
            Map<String, SalamContact> toAddUsers = new HashMap<String, SalamContact>();
            for (String username : usernameList) {
                SalamContact salamContact = localUsers.get(username);
                // 添加好友时可能会回调added方法两次
                if (!toAddUsers.containsKey(username)) {
                    if (salamContact != null) {
                        salamContact.setIsFriend(true);
                        contactDao.updateContact(salamContact);
                        toAddUsers.put(username, salamContact);
                    } else {
                        // A username missing from the local map is added through the server with
                        // addUnknownContact, which stores it asynchronously.
                        addUnknownContact(username);
                    }
                }
            }
            // This refresh runs on the SDK callback thread, unlike the refreshes in
            // onContactDeleted, which are posted to the UI thread.
            if (mCurrentTabIndex == 3)
                mFriendFragment.refresh(2);
        }

        @Override
        public void onContactDeleted(final List<String> usernameList) {
            // 被删除
            Map<String, SalamContact> localUsers = SalamApplication.getInstance().getContactList();
            // Each deleted name is removed from memory, from the database and from the stored
            // invites; names that were never stored are removed without error.
            for (String username : usernameList) {
                localUsers.remove(username);
                contactDao.deleteContact(username);
                inviteMessgeDao.deleteMessage(username);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 如果正在与此用户的聊天页面
                    String removedYou = getResources().getString(R.string.have_you_removed);
                    // An open chat with a removed user is closed with a toast that names the user.
                    if (ChatActivity.activityInstance != null && usernameList.contains(ChatActivity.activityInstance.getToChatUsername())) {
                        Toast.makeText(MainActivity.this, ChatActivity.activityInstance.getToChatUsername() + removedYou, Toast.LENGTH_LONG).show();
                        ChatActivity.activityInstance.finish();
                    }
                    // Refresh codes 0 and 2 are both used because deletion affects messages as
                    // well as the contact list.
                    if (mCurrentTabIndex == 3) {
                        mFriendFragment.refresh(0);
                        mFriendFragment.refresh(2);
                    }

                }
            });

        }

        @Override
        public void onContactInvited(String username, String reason) {
            List<InviteMessage> msgs = inviteMessgeDao.getMessagesList();

            Log.d("SalamDebug", SalamApplication.getInstance().getUserName() + " onContactInvited!!! + username：" + username);
            // Earlier non-group invites from the same user are deleted first, so only the newest
            // invite from each sender stays stored.
            for (InviteMessage inviteMessage : msgs) {
                if (inviteMessage.getGroupId() == null && inviteMessage.getFrom().equals(username)) {
                    inviteMessgeDao.deleteMessage(username);
                }
            }
            // 自己或别人发出的邀请
            InviteMessage msg = new InviteMessage();
            msg.setFrom(username);
            msg.setTime(System.currentTimeMillis());
            msg.setReason(reason);

            // 设置相应status
            msg.setStatus(InviteMessage.InviteMesageStatus.BEINVITEED);
            // Saves the invite, plays the notification tone and updates the badge and friend list.
            notifyNewIviteMessage(msg);

        }

        @Override
        public void onContactAgreed(String username) {
            Log.d("SalamDebug", SalamApplication.getInstance().getUserName() + " onContactAgreed!!!");
            List<InviteMessage> msgs = inviteMessgeDao.getMessagesList();
            // If any stored message comes from this user, including an earlier invite, the
            // acceptance is dropped without storing or notifying anything.
            for (InviteMessage inviteMessage : msgs) {
                if (inviteMessage.getFrom().equals(username)) {
                    return;
                }
            }
            // 自己或别人发出的邀请
            InviteMessage msg = new InviteMessage();
            msg.setFrom(username);
            msg.setTime(System.currentTimeMillis());
            msg.setStatus(InviteMessage.InviteMesageStatus.BEAGREED);
            notifyNewIviteMessage(msg);

        }

        @Override
        public void onContactRefused(String username) {
            // 好友请求被拒绝
        }

    }
}
