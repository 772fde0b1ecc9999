// Stand-in for the Easemob chat SDK's EMChatManager: a chat kept in this process. One user is logged in at a
// time; the conversations of every user stay in a static map, so what is sent to a user who is not logged in is
// there when that user logs in. Listeners are called on the main thread.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.al.salam.connection.MobileWebApi;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private static final String TAG = "EMChatManager";

    /** Guards the state of this class and of EMContactManager. */
    static final Object lock = new Object();

    private static final EMChatManager instance = new EMChatManager();

    /** Conversations of each user, by peer. */
    private static final Map<String, Hashtable<String, EMConversation>> conversations =
            new HashMap<String, Hashtable<String, EMConversation>>();

    private String currentUser;
    /** Set when the app is ready for events (HXSDKHelper.notifyForRecevingEvents), until logout. */
    private boolean appInited;
    private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
    private final Map<EMEventListener, EMNotifierEvent.Event[]> eventListeners =
            new LinkedHashMap<EMEventListener, EMNotifierEvent.Event[]>();

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return instance;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Logs the user in (any password is accepted: there is no chat server to check it). A session of another user
     * ends first. The callback and the connection listeners already added hear of it.
     */
    public void login(String username, String password, final EMCallBack callback) {
        final List<EMConnectionListener> listeners;
        synchronized (lock) {
            if (currentUser != null)
                endSession();
            currentUser = username;
            listeners = new ArrayList<EMConnectionListener>(connectionListeners);
        }
        Log.d(TAG, "login " + username);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onSuccess();
                for (EMConnectionListener listener : listeners)
                    listener.onConnected();
            }
        });
    }

    public void logout(final EMCallBack callback) {
        synchronized (lock) {
            endSession();
        }
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    /** The listeners belong to the session that ends. */
    private void endSession() {
        Log.d(TAG, "logout " + currentUser);
        currentUser = null;
        appInited = false;
        connectionListeners.clear();
        eventListeners.clear();
        EMContactManager.getInstance().endSession();
    }

    public String getCurrentUser() {
        synchronized (lock) {
            return currentUser;
        }
    }

    boolean isAppInited() {
        return appInited;
    }

    /** The app is ready: contact events waiting for the logged-in user are delivered from now on. */
    public void setAppInited() {
        synchronized (lock) {
            appInited = currentUser != null;
        }
        EMContactManager.getInstance().deliverEvents();
    }

    /** A listener added while a user is logged in hears onConnected at once. */
    public void addConnectionListener(final EMConnectionListener listener) {
        synchronized (lock) {
            connectionListeners.add(listener);
            if (currentUser == null)
                return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        synchronized (lock) {
            connectionListeners.remove(listener);
        }
    }

    public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        synchronized (lock) {
            eventListeners.put(listener, events);
        }
    }

    public void unregisterEventListener(EMEventListener listener) {
        synchronized (lock) {
            eventListeners.remove(listener);
        }
    }

    private void notifyEvent(EMNotifierEvent.Event event, Object data) {
        final EMNotifierEvent notifierEvent = new EMNotifierEvent(event, data);
        for (Map.Entry<EMEventListener, EMNotifierEvent.Event[]> entry : eventListeners.entrySet()) {
            if (Arrays.asList(entry.getValue()).contains(event)) {
                final EMEventListener listener = entry.getKey();
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(notifierEvent);
                    }
                });
            }
        }
    }

    private static EMConversation conversationOf(String user, String peer) {
        Hashtable<String, EMConversation> map = conversations.get(user);
        if (map == null) {
            map = new Hashtable<String, EMConversation>();
            conversations.put(user, map);
        }
        EMConversation conversation = map.get(peer);
        if (conversation == null) {
            conversation = new EMConversation();
            map.put(peer, conversation);
        }
        return conversation;
    }

    /** The logged-in user's conversation with the peer, begun if there is none. */
    public EMConversation getConversation(String username) {
        synchronized (lock) {
            return conversationOf(currentUser, username);
        }
    }

    /** The logged-in user's conversations by peer (a copy). */
    public Map<String, EMConversation> getAllConversations() {
        synchronized (lock) {
            Hashtable<String, EMConversation> map = conversations.get(currentUser);
            return map == null ? new Hashtable<String, EMConversation>() : new Hashtable<String, EMConversation>(map);
        }
    }

    /** The conversations are kept in memory all the time: nothing to load. */
    public void loadAllConversations() {
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : getAllConversations().values())
            count += conversation.getUnreadMsgCount();
        return count;
    }

    /**
     * Puts the message in the sender's conversation and an unread copy in the receiver's; the receiver's event
     * listeners hear of it if that user is the one logged in.
     */
    public void sendMessage(EMMessage message, final EMCallBack callback) {
        EMMessage received = message.receivedCopy();
        // As the SDK does on delivery, a picture's thumbnail is fetched to this device.
        if (received.getBody() instanceof ImageMessageBody)
            asyncFetchMessage(received);
        synchronized (lock) {
            conversationOf(message.from, message.to).addMessage(message, false);
            conversationOf(message.to, message.from).addMessage(received, true);
            message.status = EMMessage.Status.SUCCESS;
            if (message.to.equals(currentUser))
                notifyEvent(EMNotifierEvent.Event.EventNewMessage, received);
        }
        Log.d(TAG, "message " + message.getMsgId() + " from " + message.from + " to " + message.to);
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    /** The logged-in user has read the message: the sender's copy is marked acked. */
    public void ackMessageRead(String from, String msgId) {
        synchronized (lock) {
            EMMessage sent = conversationOf(from, currentUser).getMessage(msgId);
            if (sent != null)
                sent.isAcked = true;
        }
    }

    /** Fetches a received picture's thumbnail to its local thumbnail path; the message fails if it can't. */
    public void asyncFetchMessage(EMMessage message) {
        ImageMessageBody body = (ImageMessageBody) message.getBody();
        try {
            download(body.thumbnailUrl, ImageUtils.getThumbnailImagePath(body.getLocalUrl()), null);
            message.status = EMMessage.Status.SUCCESS;
        } catch (Exception e) {
            Log.d(TAG, "thumbnail fetch failed: " + body.thumbnailUrl, e);
            message.status = EMMessage.Status.FAIL;
        }
    }

    public void acceptInvitation(String username) {
        EMContactManager.getInstance().acceptInvitation(username);
    }

    /** Nothing to do on return to the foreground: no notifications are pending here. */
    public void activityResumed() {
    }

    /** Downloads a file on a worker thread, through the app's server setting. */
    public void downloadFile(final String remoteUrl, final String localPath, final Map<String, String> headers,
                             final EMCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(remoteUrl, localPath, headers);
                    callback.onSuccess();
                } catch (Exception e) {
                    Log.d(TAG, "download failed: " + remoteUrl, e);
                    callback.onError(-1, e.getMessage());
                }
            }
        }).start();
    }

    private static void download(String remoteUrl, String localPath, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(MobileWebApi.serverUrl(remoteUrl)).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());
        }
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(new File(localPath));
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        out.close();
        in.close();
    }
}
