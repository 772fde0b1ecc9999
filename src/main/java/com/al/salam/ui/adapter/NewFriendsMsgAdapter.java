/*
 * Shows incoming friend invitations as list rows and lets the user accept the ones still pending.
 * getView binds each InviteMessage to a TwoLineActionRow, taking the displayed name and avatar
 * from a profile map keyed by the sender's id, which must be supplied through setProfilesMap
 * first. Tapping the add label on a pending row runs acceptInvitation, which confirms the
 * friendship with the server. On success circleChatAddFriend stores the contact, accepts the chat
 * invitation and marks the message as agreed. If that background work throws, deleteFriend
 * reverses the server-side friendship.
 */
package com.al.salam.ui.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.al.salam.Constant;
import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.InviteMessage;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.database.contact.ContactDao;
import com.al.salam.database.contact.InviteMessgeDao;
import com.al.salam.model.FriendModel;
import com.al.salam.model.ProfileModel;
import com.al.salam.widget.TwoLineActionRow;
import com.android.volley.toolbox.ImageLoader;
import com.easemob.chat.EMChatManager;
import com.easemob.util.HanziToPinyin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 申请与通知adapter
 */
public class NewFriendsMsgAdapter extends BaseAdapter {

    /**
     * Must be an Activity: circleChatAddFriend casts it to post its result to the UI thread.
     */
    private Context context;
    private List<InviteMessage> messages;
    /**
     * Writes the new status of an accepted invitation back to the invite message store.
     */
    private InviteMessgeDao messgeDao;
    private ImageLoader mImageLoader;

    /**
     * Profiles keyed by the invitation sender's id from InviteMessage.getFrom(); getView and
     * circleChatAddFriend both read it, so it must be set before the list is shown.
     */
    private Map<String, ProfileModel.SimplePeopleProfile> mProfiles;

    public NewFriendsMsgAdapter(Context context, ImageLoader imageLoader, List<InviteMessage> objects) {
        this.context = context;
        this.mImageLoader = imageLoader;
        this.messages = objects;
        messgeDao = new InviteMessgeDao(context);
    }

    public void setProfilesMap(Map<String, ProfileModel.SimplePeopleProfile> profiles) {
        this.mProfiles = profiles;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of this layout is cast to TwoLineActionRow, so it must be one; the 80x80
            // image loader is attached only when a row is first inflated, not when it is reused.
            convertView = LayoutInflater.from(context).inflate(R.layout.discover_post_layout, parent, false);
            ((TwoLineActionRow) convertView).setImageLoader(mImageLoader, 80, 80);
        }

        final TwoLineActionRow actionRow = ((TwoLineActionRow) convertView);

        final InviteMessage msg = messages.get(position);
        if (msg != null) {
            // Rows whose sender has no entry in the profile map are returned without being
            // rebound.
            ProfileModel.SimplePeopleProfile profile = mProfiles.get(msg.getFrom());
            if (profile != null) {
                String username = profile.userName;
                // The nickname wins when it is non-empty; otherwise the account user name is
                // shown.
                if (profile.nickName != null && !TextUtils.isEmpty(profile.nickName)) {
                    username = profile.nickName;
                }
                actionRow.setPrimaryText(username);
                actionRow.useCircleImageView(true, profile.avatar);
                // Accepted invitations (BEAGREED and AGREED) get the added label with no click
                // handler; only BEINVITEED rows are clickable and also show the invitation reason;
                // REFUSED rows get nothing set here.
                if (msg.getStatus() == InviteMessage.InviteMesageStatus.BEAGREED) {
                    actionRow.setRightText(context.getString(R.string.friend_added), null);
                } else if (msg.getStatus() == InviteMessage.InviteMesageStatus.BEINVITEED) {
                    actionRow.setRightText(context.getString(R.string.friend_add), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            acceptInvitation(actionRow, msg);
                        }
                    });
                    actionRow.setSecondaryText(msg.getReason(), false);
                } else if (msg.getStatus() == InviteMessage.InviteMesageStatus.AGREED) {
                    actionRow.setRightText(context.getString(R.string.friend_added), null);
                } else if (msg.getStatus() == InviteMessage.InviteMesageStatus.REFUSED) {
                }
            }
        }

        return convertView;
    }

    /**
     * 同意好友请求
     */
    private void acceptInvitation(final TwoLineActionRow actionRow, final InviteMessage inviteMsg) {
        // The dialog cannot be dismissed by an outside touch; the server callback or the UI-thread
        // update in circleChatAddFriend must dismiss it.
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", inviteMsg.getFrom());
        // The server is asked to make the sender a friend first; on success the dialog is handed
        // to circleChatAddFriend, which dismisses it once the row is updated.
        FriendModel.beFriend(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    circleChatAddFriend(actionRow, inviteMsg, pd);
                } else {
                    pd.dismiss();
                }
            }
        }, params);
    }

    private void deleteFriend(final String phone) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        // Runs only from circleChatAddFriend's catch block, removing the server-side friendship
        // made by acceptInvitation; whatever the result, the handler shows a long failure toast.
        FriendModel.deleteFriend(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(context, "添加好友失败!", Toast.LENGTH_LONG).show();
            }
        }, params);
    }

    private void circleChatAddFriend(final TwoLineActionRow actionRow, final InviteMessage inviteMsg, final ProgressDialog pd) {
        // Runs on a plain thread because the contact store and the chat invitation accept are done
        // synchronously here; UI changes are posted back through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {

                try {
                    // 添加好友,加入好友
                    // 保存增加的联系人
                    Map<String, SalamContact> localUsers = SalamApplication.getInstance().getContactList();
                    // A sender already in the in-memory contact list is not saved again; the
                    // invitation is still accepted below.
                    if (!localUsers.containsKey(inviteMsg.getFrom())) {
                        SalamContact contact = new SalamContact();
                        ProfileModel.SimplePeopleProfile profile = mProfiles.get(inviteMsg.getFrom());
                        contact.setUid(profile.uid);
                        contact.setUsername(profile.userName);
                        contact.setNick(profile.nickName);
                        contact.setAvatar(profile.avatar);
                        String username = contact.getUsername();
                        if (!TextUtils.isEmpty(contact.getNick())) {
                            //使用昵称
                            username = contact.getNick();
                        }
                        // Must run before the contact is stored so it is saved with its index
                        // header.
                        setUserHearder(username, contact);
                        localUsers.put(profile.userName, contact);

                        ContactDao contactDao = new ContactDao(context);
                        // Both the in-memory map and the database get the contact, so the contact
                        // list stays the same after a restart.
                        contactDao.saveContact(contact);
                    }

                    // 同意邀请好友
                    EMChatManager.getInstance().acceptInvitation(inviteMsg.getFrom());

                    // 同意邀请就把状态改为已同意
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            actionRow.setRightText(context.getString(R.string.friend_added), null);
                            // The status is changed on the shared message object as well, so the
                            // next getView shows the added label without rereading the database.
                            inviteMsg.setStatus(InviteMessage.InviteMesageStatus.AGREED);
                            // 更新数据库
                            ContentValues values = new ContentValues();
                            // The status column stores the enum ordinal.
                            values.put("status", inviteMsg.getStatus().ordinal());
                            messgeDao.updateMessage(inviteMsg.getId(), values);

                            pd.dismiss();
                        }
                    });

                } catch (Exception e) {
                    // Any failure above, including a missing profile or a failed chat accept,
                    // undoes the server friendship.
                    deleteFriend(inviteMsg.getFrom());
                }
            }
        }).start();
    }

    /**
     * set header
     */
    private static void setUserHearder(String username, SalamContact salamContact) {
        // Sets the contact's section letter. Example: the special new-friends name gets an empty
        // header, "9abc" gets "#", "bob" gets "B", and a name whose pinyin initial is not a-z
        // falls back to "#". An empty name throws at charAt(0), which the caller's catch turns
        // into a deleteFriend.
        String headerName = null;
        if (username.equals(Constant.NEW_FRIENDS_USERNAME)) {
            salamContact.setHeader("");
        } else {
            headerName = username;
            if (Character.isDigit(headerName.charAt(0))) {
                salamContact.setHeader("#");
            } else {
                // Takes the first character, converts it to pinyin, and keeps the upper-cased
                // first letter of the first token.
                salamContact.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase());
                char header = salamContact.getHeader().toLowerCase().charAt(0);
                if (header < 'a' || header > 'z') {
                    salamContact.setHeader("#");
                }
            }
        }
    }
}
