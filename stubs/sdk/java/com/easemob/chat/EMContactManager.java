// Stand-in for the Easemob chat SDK's EMContactManager: the contacts of every user and the invitations between
// them, kept in this process. An event for a user waits until that user is logged in and the app is ready for
// events (EMChatManager.setAppInited), then goes to the contact listener on the main thread.
package com.easemob.chat;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMContactManager {
    private static final String TAG = "EMContactManager";

    private static final EMContactManager instance = new EMContactManager();

    /** Contact names of each user. */
    private static final Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
    /** Events waiting for each user. */
    private static final Map<String, List<ContactEvent>> pendingEvents = new HashMap<String, List<ContactEvent>>();

    private EMContactListener contactListener;

    private static class ContactEvent {
        static final int INVITED = 0;
        static final int AGREED = 1;
        static final int ADDED = 2;

        final int type;
        final String username;
        final String reason;

        ContactEvent(int type, String username, String reason) {
            this.type = type;
            this.username = username;
            this.reason = reason;
        }
    }

    private EMContactManager() {
    }

    public static EMContactManager getInstance() {
        return instance;
    }

    /** The listener of the logged-in user's session: it is dropped at logout. */
    public void setContactListener(EMContactListener listener) {
        synchronized (EMChatManager.lock) {
            contactListener = listener;
        }
        deliverEvents();
    }

    public void removeContactListener() {
        synchronized (EMChatManager.lock) {
            contactListener = null;
        }
    }

    void endSession() {
        contactListener = null;
    }

    private static Set<String> contactsOf(String user) {
        Set<String> names = contacts.get(user);
        if (names == null) {
            names = new LinkedHashSet<String>();
            contacts.put(user, names);
        }
        return names;
    }

    private void queue(String user, ContactEvent event) {
        synchronized (EMChatManager.lock) {
            List<ContactEvent> events = pendingEvents.get(user);
            if (events == null) {
                events = new ArrayList<ContactEvent>();
                pendingEvents.put(user, events);
            }
            events.add(event);
        }
        deliverEvents();
    }

    /** The logged-in user invites username to be a contact (onContactInvited for username). */
    public void addContact(String username, String reason) {
        String me = EMChatManager.getInstance().getCurrentUser();
        Log.d(TAG, me + " invites " + username);
        queue(username, new ContactEvent(ContactEvent.INVITED, me, reason));
    }

    /** The logged-in user accepts username's invitation: both are contacts, and username hears of it. */
    void acceptInvitation(String username) {
        String me;
        synchronized (EMChatManager.lock) {
            me = EMChatManager.getInstance().getCurrentUser();
            contactsOf(me).add(username);
            contactsOf(username).add(me);
        }
        Log.d(TAG, me + " accepts " + username);
        queue(username, new ContactEvent(ContactEvent.AGREED, me, null));
        queue(username, new ContactEvent(ContactEvent.ADDED, me, null));
    }

    public List<String> getContactUserNames() {
        synchronized (EMChatManager.lock) {
            return new ArrayList<String>(contactsOf(EMChatManager.getInstance().getCurrentUser()));
        }
    }

    /** Posts the delivery of the logged-in user's waiting events, if the app is ready for them. */
    void deliverEvents() {
        EMChatManager.post(new Runnable() {
            @Override
            public void run() {
                List<ContactEvent> events;
                EMContactListener listener;
                synchronized (EMChatManager.lock) {
                    EMChatManager chatManager = EMChatManager.getInstance();
                    listener = contactListener;
                    if (listener == null || !chatManager.isAppInited())
                        return;
                    events = pendingEvents.remove(chatManager.getCurrentUser());
                }
                if (events == null)
                    return;
                for (ContactEvent event : events) {
                    switch (event.type) {
                        case ContactEvent.INVITED:
                            listener.onContactInvited(event.username, event.reason);
                            break;
                        case ContactEvent.AGREED:
                            listener.onContactAgreed(event.username);
                            break;
                        case ContactEvent.ADDED:
                            listener.onContactAdded(Collections.singletonList(event.username));
                            break;
                    }
                }
            }
        });
    }
}
