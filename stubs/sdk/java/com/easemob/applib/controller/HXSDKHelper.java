// Stand-in for the Easemob demo "applib" HXSDKHelper: the app's link to the chat SDK. The app's subclass keeps
// the chat login (HX id and password) and fetches the contacts from the app's server (fetchContactsFromServer).
package com.easemob.applib.controller;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.al.salam.database.bean.SalamContact;
import com.easemob.EMCallBack;
import com.easemob.EMValueCallBack;
import com.easemob.chat.EMChatManager;

import java.util.List;

public abstract class HXSDKHelper {
    private static final String TAG = "HXSDKHelper";

    /** The first helper made in the process (SalamApplication makes it when its class loads). */
    private static HXSDKHelper me;

    protected Context appContext;
    private HXNotifier notifier;

    public HXSDKHelper() {
        if (me == null)
            me = this;
    }

    public static HXSDKHelper getInstance() {
        return me;
    }

    /** Keeps the context; a login kept from an earlier run logs in to the chat again. */
    public synchronized boolean onInit(Context context) {
        appContext = context;
        notifier = new HXNotifier(context);
        if (isLogined())
            EMChatManager.getInstance().login(getHXId(), getPassword(), null);
        return true;
    }

    public Context getAppContext() {
        return appContext;
    }

    public HXNotifier getNotifier() {
        return notifier;
    }

    public abstract String getHXId();

    public abstract String getPassword();

    /** A user logged in and has not logged out. */
    public boolean isLogined() {
        return getHXId() != null && getPassword() != null;
    }

    public void logout(EMCallBack callback) {
        EMChatManager.getInstance().logout(callback);
    }

    public void asyncFetchContactsFromServer(EMValueCallBack<List<SalamContact>> callback, Handler handler) {
        Log.d(TAG, "fetch contacts of " + getHXId());
        fetchContactsFromServer(callback, handler);
    }

    /** Answers the callback with the logged-in user's contacts from the app's server. */
    protected abstract void fetchContactsFromServer(EMValueCallBack<List<SalamContact>> callback, Handler handler);

    public void notifyContactsSyncListener(boolean success) {
        Log.d(TAG, "contacts synced: " + success);
    }

    /** The app is ready: the chat delivers the events that wait for this user. */
    public void notifyForRecevingEvents() {
        EMChatManager.getInstance().setAppInited();
    }
}
