/*
 * Keeps the signed-in user's phone, login key, user id, avatar and background id in the private
 * "salam_config" SharedPreferences file. One instance, built from the first Context passed in,
 * serves every later caller. Getters return "" or 0 for unset values, and each restore call
 * commits its value right away.
 */
package com.al.salam.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SalamReference {
	private Context context;
	
	private SalamReference(Context context) {
		this.context = context;
	}
	
	public static SalamReference getInstance(Context context) {
        if (instance == null) 
            instance = new SalamReference(context);
        return instance;
    }
	
	public SharedPreferences getSalamSharedPreferences() {
		SharedPreferences settings = null;
		if (context != null) {
			settings = context.getSharedPreferences("salam_config",
					Context.MODE_PRIVATE);
		}
		return settings;
	}
	
	public SharedPreferences.Editor getEditor() {
		SharedPreferences.Editor e = null;
		if (context != null) {
			SharedPreferences settings = getSalamSharedPreferences();
			e = settings.edit();
		}
		return e;
	}
	
	public void clearAll() {
		// Each key gets its own editor and synchronous commit; the background id is left in place.
		getEditor().putString(SALAM_REF_PHONE, "").commit();
		getEditor().putString(SALAM_REF_LOGINKEY, "").commit();
		getEditor().putString(SALAM_REF_UID, "").commit();
		getEditor().putString(SALAM_REF_AVATAR, "").commit();
	}
	
	public String getPhone() {
		SharedPreferences settings = getSalamSharedPreferences();
		// clearAll writes this same default, so a cleared phone and a never-set phone read alike.
		return settings.getString(SALAM_REF_PHONE, "");
	}
	
	public void restorePhone(String phone) {
		getEditor().putString(SALAM_REF_PHONE, phone).commit();
	}
	
	public String getLoginKey() {
		SharedPreferences settings = getSalamSharedPreferences();
		return settings.getString(SALAM_REF_LOGINKEY, "");
	}
	
	public void restoreLoginKey(String loginKey) {
		getEditor().putString(SALAM_REF_LOGINKEY, loginKey).commit();
	}
	
	public void restoreUid(String uid) {
		getEditor().putString(SALAM_REF_UID, uid).commit();
	}
	
	public String getUserId() {
		SharedPreferences settings = getSalamSharedPreferences();
		return settings.getString(SALAM_REF_UID, "");
	}
	
	public void restoreAvatar(String avatar) {
		getEditor().putString(SALAM_REF_AVATAR, avatar).commit();
	}
	
	public String getAvatar() {
		SharedPreferences settings = getSalamSharedPreferences();
		return settings.getString(SALAM_REF_AVATAR, "");
	}
	
	public void restoreBgId(int id) {
		getEditor().putInt(SALAM_REF_BG_ID, id).commit();
	}
	
	public int getBgId() {
		SharedPreferences settings = getSalamSharedPreferences();
		// 0 is returned when no background id was ever stored.
		return settings.getInt(SALAM_REF_BG_ID, 0);
	}
	
	private static SalamReference instance = null;
	
	private static final String SALAM_REF_PHONE 				= "SalamPhone";
	private static final String SALAM_REF_LOGINKEY 				= "SalamLoginKey";
	private static final String SALAM_REF_UID 					= "SalamUID";
	private static final String SALAM_REF_AVATAR				= "SalamAvatar";
	private static final String SALAM_REF_BG_ID					= "SalamBGID";
}
