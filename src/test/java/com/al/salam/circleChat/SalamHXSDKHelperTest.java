/*
 * Checks SalamHXSDKHelper, the helper registered as the HXSDKHelper singleton. The id, password
 * and nickname it stores must survive into a freshly initialised helper until logout. Its contact
 * map must be one shared map, filled from ContactDao and refilled in place by
 * SalamApplication.setContactList. setUp logs out first so each test starts with no login, and
 * tearDown logs the chat manager out.
 */
package com.al.salam.circleChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.al.salam.SalamApplication;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.database.contact.ContactDao;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SalamHXSDKHelperTest {
    private Context context;
    private SalamHXSDKHelper helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        helper = (SalamHXSDKHelper) HXSDKHelper.getInstance();
        // Both tests rely on the application's static helper being this same instance.
        assertSame(SalamApplication.hxSDKHelper, helper);
        helper.logout(null);
    }

    @After
    public void tearDown() {
        EMChatManager.getInstance().logout(null);
    }

    @Test
    public void loginIsKeptForTheNextStartUntilLogout() {
        helper.setHXId("13800000001");
        helper.setPassword("pw123456");
        helper.setNickName("小明");

        // A second helper initialised on the same context acts as the next app start. It can only
        // see what the first helper stored persistently.
        SalamHXSDKHelper restarted = new SalamHXSDKHelper();
        restarted.onInit(context);
        assertTrue(restarted.isLogined());
        assertEquals("13800000001", restarted.getHXId());
        assertEquals("pw123456", restarted.getPassword());
        assertEquals("小明", restarted.getNickName());
        // The test expects initialising a logged-in helper to also set the chat manager's current
        // user.
        assertEquals("13800000001", EMChatManager.getInstance().getCurrentUser());

        helper.logout(null);
        // Logging out through one helper ends the login seen by the other, yet the stored id
        // stays.
        assertFalse(restarted.isLogined());
        assertEquals("13800000001", helper.getHXId());
    }

    @Test
    public void contactMapIsOneMapLoadedFromTheStore() {
        helper.setHXId("13800000001");
        SalamContact stored = new SalamContact("13800000002");
        stored.setNick("张三");
        new ContactDao(context).saveContactList(Arrays.asList(stored));

        Map<String, SalamContact> contacts = helper.getContactList();
        assertEquals("张三", contacts.get("13800000002").getNick());
        // A write into the returned map shows up through SalamApplication, so both return the same
        // map object.
        contacts.put("13800000003", new SalamContact("13800000003"));
        assertTrue(SalamApplication.getInstance().getContactList().containsKey("13800000003"));

        Map<String, SalamContact> fromServer = new HashMap<String, SalamContact>();
        fromServer.put("item_new_friends", new SalamContact("item_new_friends"));
        SalamApplication.getInstance().setContactList(fromServer);
        // setContactList refills the existing map rather than swapping it. The old reference now
        // holds only the server's entry.
        assertSame(contacts, helper.getContactList());
        assertEquals(new HashSet<String>(Arrays.asList("item_new_friends")), contacts.keySet());
    }
}
