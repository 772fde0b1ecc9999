/*
 * Application subclass that sets up process-wide state when the app process starts. onCreate
 * publishes the static context and instance, builds a gallery downloader and a Volley ImageLoader,
 * then initialises the HX helper and the Baidu map SDK. The account and contact accessors hold no
 * state of their own and delegate to the static hxSDKHelper. Both logout paths clear
 * SalamReference before handing off to the helper. getInstance and applicationContext stay null
 * until onCreate has run.
 */
package com.al.salam;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.al.salam.circleChat.SalamHXSDKHelper;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.utils.BitmapCache;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.SalamReference;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.SDKInitializer;
import com.easemob.EMCallBack;

import java.util.Map;

public class SalamApplication extends Application {

    public static Context applicationContext;
    private static SalamApplication instance;
    /**
     * Created when the class loads, before onCreate; it is only initialised later, by the onInit
     * call in onCreate.
     */
    public static SalamHXSDKHelper hxSDKHelper = new SalamHXSDKHelper();

    private ImageLoader mImageLoader;
    private GalleryDownLoader mGalleryLoader;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Edward", "SalamApplication onCreate");
        applicationContext = this;
        instance = this;

        mGalleryLoader = new GalleryDownLoader(this);

        // The method reference serves as Volley's UrlRewriter, so every image request URL passes
        // through MobileWebApi.serverUrl before it is sent; BitmapCache is the ImageCache
        // consulted before any network fetch.
        mImageLoader = new ImageLoader(
                Volley.newRequestQueue(this, new HurlStack(MobileWebApi::serverUrl)), new BitmapCache());

        // init HX SDK helper
        hxSDKHelper.onInit(applicationContext);

        // The Baidu map SDK is initialised here, at process start, before any activity such as the
        // map screen builds a MapView.
        SDKInitializer.initialize(this);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public GalleryDownLoader getGalleryLoader() { return mGalleryLoader; }


    public static SalamApplication getInstance() {
        return instance;
    }



    /**
     * 获取内存中好友user list
     *
     * @return
     */
    public Map<String, SalamContact> getContactList() {
        return hxSDKHelper.getContactList();
    }

    /**
     * 设置好友user list到内存中
     *
     * @param contactList
     */
    public void setContactList(Map<String, SalamContact> contactList) {
        hxSDKHelper.setContactList(contactList);
    }

    /**
     * 获取当前登陆用户名
     *
     * @return
     */
    public String getUserName() {
        return hxSDKHelper.getHXId();
    }

    /**
     * 获取密码
     *
     * @return
     */
    public String getPassword() {
        return hxSDKHelper.getPassword();
    }

    /**
     * 设置用户名
     *
     * @param username
     */
    public void setUserName(String username) {
        hxSDKHelper.setHXId(username);
    }


    /**
     * 设置昵称
     *
     *
     * @param nickName
     */
    public void setNickName(String nickName) {
        hxSDKHelper.setNickName(nickName);
    }

    /**
     * 获取昵称
     *
     * @return
     */
    public String getNickName() {
        return hxSDKHelper.getNickName();
    }

    /**
     * 设置密码
     *
     * @param pwd
     */
    public void setPassword(String pwd) {
        hxSDKHelper.setPassword(pwd);
    }

    /**
     * Clears SalamReference first, then logs out through the helper with the given callback.
     */
    public void logout(EMCallBack emCallBack) {
        SalamReference.getInstance(this).clearAll();
        hxSDKHelper.logout(emCallBack);
    }

    /**
     * Same as logout except that it passes false as the helper's extra logout argument.
     */
    public void logoutWithoutClear(EMCallBack emCallBack) {
        SalamReference.getInstance(this).clearAll();
        hxSDKHelper.logout(emCallBack, false);
    }
}
