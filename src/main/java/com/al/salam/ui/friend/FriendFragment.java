/*
 * Friend tab with three pages switched by three tab labels: a list of chat conversations, a child
 * MessageFragment, and a contact list with a side bar. mTabs and mPages are parallel arrays
 * indexed 0 to 2, and showPage shows one page and colours its tab. Conversations come from the
 * chat manager and contacts from the application's contact map. Both lists are built in
 * onCreateView and rebuilt through refresh, which onShow calls for pages 0 and 2.
 */
package com.al.salam.ui.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.Constant;
import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.ui.SLFragment;
import com.al.salam.ui.adapter.ContactsAdapter;
import com.al.salam.widget.Sidebar;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The friend tab: page 0 the chat conversations, page 1 the system messages, page 2 the contacts.
 */
public class FriendFragment extends SLFragment {
    private static final String TAG = "FriendFragment";

    /**
     * refresh may come from any thread and before the views exist, so it goes through the main
     * looper and does nothing without views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private TextView[] mTabs;
    private View[] mPages;
    private int mCurrentIndex = 0;
    private ListView mChatLV;
    private ListView mContactLV;
    private ConversationAdapter mConversationAdapter;
    private MessageFragment mMessageFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend, container, false);
        mChatLV = (ListView) view.findViewById(R.id.friendChatLV);
        mContactLV = (ListView) view.findViewById(R.id.friendContactLV);
        ((Sidebar) view.findViewById(R.id.friendSidebar)).setListView(mContactLV);
        mTabs = new TextView[]{(TextView) view.findViewById(R.id.friendChatTV),
                (TextView) view.findViewById(R.id.friendMessageTV), (TextView) view.findViewById(R.id.friendContactTV)};
        mPages = new View[]{mChatLV, view.findViewById(R.id.friendMessageFL), view.findViewById(R.id.friendContactRL)};
        for (int i = 0; i != mTabs.length; ++i) {
            // Each listener captures its own copy of the index, so tab i always opens page i.
            final int index = i;
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(index);
                }
            });
        }

        mMessageFragment = new MessageFragment();
        // Added through the child fragment manager into the message page's container, so its
        // lifecycle follows this fragment.
        getChildFragmentManager().beginTransaction().add(R.id.friendMessageFL, mMessageFragment).commit();

        mConversationAdapter = new ConversationAdapter(inflater);
        mChatLV.setAdapter(mConversationAdapter);
        mChatLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row position indexes mEntries directly, and each entry's key is the peer's
                // user name.
                startChat(mConversationAdapter.mEntries.get(position).getKey());
            }
        });
        mContactLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                SalamContact contact = (SalamContact) parent.getItemAtPosition(position);
                // The new-friends row opens the friend-request screen; every other contact opens a
                // chat.
                if (Constant.NEW_FRIENDS_USERNAME.equals(contact.getUsername())) {
                    startActivity(new Intent(getActivity(), NewFriendsMsgActivity.class));
                } else {
                    startChat(contact.getUsername());
                }
            }
        });

        showPage(mCurrentIndex);
        refreshConversations();
        refreshContacts();
        return view;
    }

    private void showPage(int index) {
        for (int i = 0; i != mPages.length; ++i) {
            // Tab i colours page i, so both arrays must keep the same order, and mTabs must be at
            // least as long as mPages.
            mPages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
            mTabs[i].setTextColor(getResources().getColor(i == index ? R.color.blue : R.color.gray_normal));
        }
        mCurrentIndex = index;
        // Only the message page is told when it is selected; the other pages are plain lists.
        if (index == 1) {
            mMessageFragment.onShow();
        }
    }

    private void startChat(String username) {
        startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("userId", username));
    }

    /**
     * 0 reloads the conversations, 2 the contacts.
     */
    public void refresh(final int index) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs when the posted task executes, not when refresh is called. A null
                // list means onCreateView has not run yet, and a null activity means the fragment
                // is detached.
                if (mChatLV == null || getActivity() == null) {
                    return;
                }
                // Index 1 does nothing here; the message page reloads itself through its own
                // onShow.
                if (index == 0) {
                    refreshConversations();
                } else if (index == 2) {
                    refreshContacts();
                }
            }
        });
    }

    private void refreshConversations() {
        mConversationAdapter.mEntries.clear();
        for (Map.Entry<String, EMConversation> entry : EMChatManager.getInstance().getAllConversations().entrySet()) {
            // Conversations without messages are left out. ConversationAdapter.getView relies on
            // this because it reads the last message of each one. The order is the map's iteration
            // order.
            if (!entry.getValue().getAllMessages().isEmpty()) {
                mConversationAdapter.mEntries.add(entry);
            }
        }
        Log.d(TAG, "conversations: " + mConversationAdapter.mEntries.size());
        mConversationAdapter.notifyDataSetChanged();
    }

    /**
     * The new-friends row comes first, the others follow sorted by their header letter.
     */
    private void refreshContacts() {
        SalamContact newFriends = null;
        List<SalamContact> contacts = new ArrayList<SalamContact>();
        for (SalamContact contact : SalamApplication.getInstance().getContactList().values()) {
            if (Constant.NEW_FRIENDS_USERNAME.equals(contact.getUsername())) {
                newFriends = contact;
            } else {
                contacts.add(contact);
            }
        }
        // Sorts by header string. Collections.sort is stable, so contacts with the same header
        // keep the map's order. A null header on the left-hand contact would throw here.
        Collections.sort(contacts, new Comparator<SalamContact>() {
            @Override
            public int compare(SalamContact lhs, SalamContact rhs) {
                return lhs.getHeader().compareTo(rhs.getHeader());
            }
        });
        if (newFriends != null) {
            // Inserted after sorting so the new-friends row stays on top whatever its header.
            contacts.add(0, newFriends);
        }
        // A new adapter is created on every refresh, so its filter snapshot is exactly this list
        // and any earlier filter result is discarded.
        mContactLV.setAdapter(new FriendContactsAdapter(getActivity(), contacts));
    }

    @Override
    public void onShow() {
        refresh(0);
        refresh(2);
        // The message page is only notified when it is the page currently showing and has been
        // created.
        if (mCurrentIndex == 1 && mMessageFragment != null) {
            mMessageFragment.onShow();
        }
    }

    @Override
    public void onHide() {
    }

    /**
     * The new-friends row has no header letter and shows its unread count in place of a number.
     */
    private static class FriendContactsAdapter extends ContactsAdapter {

        FriendContactsAdapter(Context context, List<SalamContact> contacts) {
            super(context, R.layout.friend_contact_item, contacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            SalamContact contact = getItem(position);
            if (Constant.NEW_FRIENDS_USERNAME.equals(contact.getUsername())) {
                // super.getView sets header visibility and the number text on every call, so
                // hiding the header here and replacing the number does not carry over to other
                // rows when views are recycled. The count shows only when it is above 0.
                view.findViewById(R.id.contactsHeaderTV).setVisibility(View.GONE);
                int unread = contact.getUnreadMsgCount();
                ((TextView) view.findViewById(R.id.contactsNumberTV)).setText(unread > 0 ? String.valueOf(unread) : "");
            }
            return view;
        }
    }

    private class ConversationAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<Map.Entry<String, EMConversation>> mEntries = new ArrayList<Map.Entry<String, EMConversation>>();

        ConversationAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.friend_conversation_item, parent, false);
            }
            EMConversation conversation = mEntries.get(position).getValue();
            List<EMMessage> messages = conversation.getAllMessages();
            // The list is never empty here, because refreshConversations keeps only conversations
            // that have messages.
            EMMessage last = messages.get(messages.size() - 1);
            int unread = conversation.getUnreadMsgCount();

            ((TextView) convertView.findViewById(R.id.friendConvNameTV)).setText(
                    ChatActivity.getDisplayName(mEntries.get(position).getKey()));
            ((TextView) convertView.findViewById(R.id.friendConvMessageTV)).setText(ChatActivity.getText(last));
            TextView unreadTV = (TextView) convertView.findViewById(R.id.friendConvUnreadTV);
            unreadTV.setText(String.valueOf(unread));
            // With no unread messages the badge is hidden rather than showing 0.
            unreadTV.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
