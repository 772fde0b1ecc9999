package com.al.salam.circleChat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.al.salam.database.bean.SalamContact;
import com.al.salam.database.contact.ContactDao;
import com.al.salam.model.CareModel;
import com.easemob.EMCallBack;
import com.easemob.EMValueCallBack;
import com.easemob.applib.controller.HXSDKHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's chat helper, made by SalamApplication when its class loads. It keeps the chat login (HX id = phone,
 * password, nick name) in its own preferences, so it outlives the process, and the contact list in memory.
 */
public class SalamHXSDKHelper extends HXSDKHelper {
    private static final String TAG = "SalamHXSDKHelper";

    private static final String PREF_NAME = "salam_hx";
    private static final String PREF_HX_ID = "HXId";
    private static final String PREF_PASSWORD = "HXPassword";
    private static final String PREF_NICK_NAME = "HXNickName";

    /** The one contact map, filled from ContactDao on first use after a login. */
    private final Map<String, SalamContact> contactList = new HashMap<String, SalamContact>();
    private boolean contactListLoaded = false;

    /** The activities in front, the newest first. */
    private final List<Activity> activityList = new ArrayList<Activity>();

    private SharedPreferences getPreferences() {
        return appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getHXId() {
        return getPreferences().getString(PREF_HX_ID, null);
    }

    /** Another user's id empties the contact map, to be loaded again for that user. */
    public void setHXId(String hxId) {
        if (hxId != null && !hxId.equals(getHXId())) {
            contactList.clear();
            contactListLoaded = false;
        }
        getPreferences().edit().putString(PREF_HX_ID, hxId).commit();
    }

    @Override
    public String getPassword() {
        return getPreferences().getString(PREF_PASSWORD, null);
    }

    public void setPassword(String password) {
        getPreferences().edit().putString(PREF_PASSWORD, password).commit();
    }

    public String getNickName() {
        return getPreferences().getString(PREF_NICK_NAME, null);
    }

    public void setNickName(String nickName) {
        getPreferences().edit().putString(PREF_NICK_NAME, nickName).commit();
    }

    /**
     * 获取内存中好友user list, never null and the same map every time
     */
    public Map<String, SalamContact> getContactList() {
        if (!contactListLoaded && getHXId() != null) {
            contactList.putAll(new ContactDao(appContext).getContactList());
            contactListLoaded = true;
        }
        return contactList;
    }

    /**
     * 设置好友user list到内存中 (into the same map)
     */
    public void setContactList(Map<String, SalamContact> contactList) {
        if (contactList != this.contactList) {
            this.contactList.clear();
            this.contactList.putAll(contactList);
        }
        contactListLoaded = true;
    }

    @Override
    protected void fetchContactsFromServer(final EMValueCallBack<List<SalamContact>> callback, Handler handler) {
        CareModel.getFriendList(appContext, handler, new CareModel.GetFollowedListener() {
            @Override
            public void onGetFollowed(ArrayList<SalamContact> salamContactList) {
                callback.onSuccess(salamContactList);
            }

            @Override
            public void onError() {
                callback.onError(-1, "get friend list failed");
            }
        });
    }

    @Override
    public void logout(EMCallBack callback) {
        logout(callback, true);
    }

    /**
     * Logs out of the chat. With clear the password is forgotten too, so the next start does not log in again.
     */
    public void logout(EMCallBack callback, boolean clear) {
        Log.d(TAG, "logout " + getHXId() + " clear " + clear);
        if (clear)
            setPassword(null);
        contactList.clear();
        contactListLoaded = false;
        super.logout(callback);
    }

    public void pushActivity(Activity activity) {
        if (!activityList.contains(activity))
            activityList.add(0, activity);
    }

    public void popActivity(Activity activity) {
        activityList.remove(activity);
    }
}
