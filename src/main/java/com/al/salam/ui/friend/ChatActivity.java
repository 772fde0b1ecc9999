/*
 * Runs a one-to-one chat on the chat manager. containerView sets up the list, the input and the
 * conversation. refreshMessages rereads every message of the conversation, marks them read and
 * scrolls to the last one. It runs on resume, after each send, and when a new message from the
 * peer arrives. The event listener is registered in onResume and dropped in onStop, so messages
 * that arrive while the screen is stopped show up at the next resume. The static getDisplayName
 * and getText are also used by the friend list to label conversations.
 */
package com.al.salam.ui.friend;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.task.LoadImageTask;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.SalamReference;
import com.al.salam.utils.UserUtils;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.ImageUtils;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One-to-one chat with the user in extra "userId". What is shown counts as read.
 */
public class ChatActivity extends TitlebarActivity implements EMEventListener {
    private static final String TAG = "ChatActivity";

    /**
     * The chat screen that is open, or null.
     */
    public static ChatActivity activityInstance = null;

    private EMConversation mConversation;
    private List<EMMessage> mMessages = new ArrayList<EMMessage>();
    private ListView mMessageLV;
    private EditText mInputET;
    private MessageAdapter mAdapter;

    public String getToChatUsername() {
        return getIntent().getStringExtra("userId");
    }

    /**
     * The contact's nick name, or the user name when there is none.
     */
    static String getDisplayName(String username) {
        // Looks the peer up in the application's contact map by user name; an unknown name or an
        // empty nick falls back to the raw user name.
        SalamContact contact = SalamApplication.getInstance().getContactList().get(username);
        if (contact == null || TextUtils.isEmpty(contact.getNick())) {
            return username;
        }
        return contact.getNick();
    }

    /**
     * The text of a text message; other messages show none.
     */
    static String getText(EMMessage message) {
        // Non-text bodies, such as images, give an empty string, so a conversation row shows no
        // preview text for them.
        return message.getBody() instanceof TextMessageBody ? ((TextMessageBody) message.getBody()).getMessage() : "";
    }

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
        return getDisplayName(getToChatUsername());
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityInstance = this;
    }

    @Override
    protected View containerView() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_chat, null);
        mMessageLV = (ListView) view.findViewById(R.id.chatMessageLV);
        mInputET = (EditText) view.findViewById(R.id.chatInputET);

        // The background stored at login picks one of the chat background colours.
        TypedArray backgrounds = getResources().obtainTypedArray(R.array.chat_backgrounds);
        // The stored id is reduced modulo the number of colours, so any non-negative id picks a
        // valid entry: id 7 with 5 colours picks index 2. The 0 is what getColor returns when the
        // entry is not a colour.
        mMessageLV.setBackgroundColor(backgrounds.getColor(
                SalamReference.getInstance(this).getBgId() % backgrounds.length(), 0));
        backgrounds.recycle();

        mAdapter = new MessageAdapter();
        mMessageLV.setAdapter(mAdapter);
        // The conversation is keyed by the peer's user name from the intent. refreshMessages reads
        // mConversation, so it must be set before the first refresh.
        mConversation = EMChatManager.getInstance().getConversation(getToChatUsername());

        view.findViewById(R.id.chatSendTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        return view;
    }

    private void refreshMessages() {
        // mMessages is reassigned to whatever getAllMessages returns, and the adapter reads
        // mMessages directly, so a notify is enough to show it.
        mMessages = mConversation.getAllMessages();
        mConversation.markAllMessagesAsRead();
        mAdapter.notifyDataSetChanged();
        mMessageLV.setSelection(mMessages.size() - 1);
    }

    private void sendText() {
        String text = mInputET.getText().toString();
        // Input that is empty or only whitespace is ignored; other text is sent untrimmed, exactly
        // as typed.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(text));
        message.setReceipt(getToChatUsername());
        // Sending is asynchronous, and both callbacks only write to the log; the screen does not
        // wait for them.
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "sent to " + getToChatUsername());
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String error) {
                Log.d(TAG, "send failed: " + code + " " + error);
            }
        });
        // The conversation holds the message as soon as it is sent.
        mInputET.setText("");
        refreshMessages();
    }

    /**
     * New messages of this conversation show at once.
     */
    @Override
    public void onEvent(EMNotifierEvent event) {
        final EMMessage message = (EMMessage) event.getData();
        // Only messages whose sender is the current peer trigger a refresh. refreshMessages
        // touches views, so it is posted to the UI thread.
        if (getToChatUsername().equals(message.getFrom())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshMessages();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only new-message events are subscribed to; registering again on each resume pairs with
        // the unregister in onStop.
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage});
        refreshMessages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EMChatManager.getInstance().unregisterEventListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityInstance = null;
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Sent rows use type 0 and received rows use type 1. Because the list only recycles a
            // row into the same type, the layout inflated for a null convertView always matches
            // the message's direction.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mMessages.get(position).direct == EMMessage.Direct.SEND ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage message = mMessages.get(position);
            boolean sent = message.direct == EMMessage.Direct.SEND;
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatActivity.this).inflate(
                        sent ? R.layout.chat_row_sent : R.layout.chat_row_received, parent, false);
            }
            ImageView avatarIV = (ImageView) convertView.findViewById(R.id.chatRowAvatarIV);
            ImageLoader loader = SalamApplication.getInstance().getImageLoader();
            if (sent) {
                UserUtils.setMyAvatar(loader, ChatActivity.this, avatarIV);
            } else {
                UserUtils.setUserAvatar(loader, ChatActivity.this, message.getFrom(), avatarIV);
            }
            TextView contentTV = (TextView) convertView.findViewById(R.id.chatRowContentTV);
            contentTV.setText(getText(message));
            // A picture shows its thumbnail instead of the text; a tap opens it full size.
            ImageView pictureIV = (ImageView) convertView.findViewById(R.id.chatRowPictureIV);
            boolean picture = message.getType() == EMMessage.Type.IMAGE;
            contentTV.setVisibility(picture ? View.GONE : View.VISIBLE);
            pictureIV.setVisibility(picture ? View.VISIBLE : View.GONE);
            if (picture) {
                ImageMessageBody body = (ImageMessageBody) message.getBody();
                // Clearing the picture first stops a recycled row from showing the previous
                // picture while LoadImageTask works. The task receives the thumbnail path derived
                // from the local path, the local and remote URLs, the chat type, the target view,
                // this activity and the message.
                pictureIV.setImageDrawable(null);
                new LoadImageTask().execute(ImageUtils.getThumbnailImagePath(body.getLocalUrl()), body.getLocalUrl(),
                        body.getRemoteUrl(), message.getChatType(), pictureIV, ChatActivity.this, message);
            }
            return convertView;
        }
    }
}
