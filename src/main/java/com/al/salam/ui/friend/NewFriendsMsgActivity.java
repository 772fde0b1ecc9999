/*
 * Lists the locally stored invitation messages together with their senders' profiles.
 * containerView reads InviteMessage rows from the DAO and joins their senders into a
 * comma-separated string. It then shows a progress dialog, starts a profile request and builds the
 * adapter. uiHandler hands the returned profile map to the adapter, zeroes the new-friends
 * contact's unread count and only then attaches the adapter to the list. The dialog is dismissed
 * on every reply and again in onDestroy.
 */
package com.al.salam.ui.friend;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.al.salam.Constant;
import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.InviteMessage;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.database.contact.InviteMessgeDao;
import com.al.salam.model.ProfileModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.ui.adapter.NewFriendsMsgAdapter;

import java.util.List;
import java.util.Map;

public class NewFriendsMsgActivity extends TitlebarActivity {
    private ListView mListView;
    private NewFriendsMsgAdapter mAdapter;
    private ProgressDialog pd;

    /**
     * Receives the profile reply. The list gets its adapter only here, so after a failed request
     * the list stays empty.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                @SuppressWarnings("unchecked")
                Map<String, ProfileModel.SimplePeopleProfile> profiles = (Map<String, ProfileModel.SimplePeopleProfile>)msg.obj;
                mAdapter.setProfilesMap(profiles);

                // set all messages read
                SalamContact newFriendsContact = SalamApplication.getInstance().getContactList().get(
                        Constant.NEW_FRIENDS_USERNAME);
                // Marks the invitations as read on the contact held in the application's contact
                // list; this assumes that list has an entry under Constant.NEW_FRIENDS_USERNAME.
                newFriendsContact.setUnreadMsgCount(0);
                // The adapter is attached after the profiles are set, so the first drawn rows
                // already have them.
                mListView.setAdapter(mAdapter);
            }
            // Dismissed whether or not the request succeeded.
            pd.dismiss();
        }
    };

    @Override
    protected String rightTextString() {
        return null;
    }

    @Override
    protected int rightImageResId() {
        return 0;
    }

    @Override
    protected String centerTitleString() {
        return null;
    }

    @Override
    protected boolean isRightTextShow() {
        return false;
    }

    @Override
    protected boolean isRightImageShow() {
        return false;
    }

    @Override
    protected View.OnClickListener rightAreaClickListener() {
        return null;
    }

    @Override
    protected View containerView() {
        // The dialog must exist before pd.show below and before uiHandler can dismiss it.
        initProgressDialog();
        mListView = new ListView(this);
        mListView.setBackgroundResource(R.color.white);
        InviteMessgeDao dao = new InviteMessgeDao(this);
        List<InviteMessage> msgs = dao.getMessagesList();

        // Joins the senders with commas and no trailing comma: senders a, b, c give "a,b,c". An
        // empty message list gives "", and the request is still sent.
        StringBuilder sb = new StringBuilder("");
        for (int i=0; i!=msgs.size(); ++i) {
            InviteMessage msg = msgs.get(i);
            sb.append(msg.getFrom());
            if (i != msgs.size()-1) {
                sb.append(",");
            }
        }
        // retrieve people profiles
        pd.show();
        ProfileModel.getUsersProfile(this, uiHandler, sb.toString());

        // Built after the request is started; uiHandler uses it when the reply is handled.
        mAdapter = new NewFriendsMsgAdapter(this, SalamApplication.getInstance().getImageLoader(), msgs);

        return mListView;
    }

    private void initProgressDialog() {
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getString(R.string.loading));
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog again in case the activity is destroyed before the reply arrives.
        pd.dismiss();
    }
}
