/*
 * Exercises two stores through their DAOs: ContactDao for contacts keyed by phone and
 * InviteMessgeDao for friend invitations. setUp sets the application's user name before each test.
 * Reads go through new DAO instances, which shows the data is kept in storage rather than in one
 * DAO object.
 */
package com.al.salam.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.al.salam.SalamApplication;
import com.al.salam.database.bean.InviteMessage;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.database.contact.ContactDao;
import com.al.salam.database.contact.InviteMessgeDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SalamApplication.getInstance().setUserName("13800000001");
    }

    /**
     * Builds a contact whose uid is "u" plus the phone, so each test contact's values follow from
     * its phone.
     */
    private static SalamContact contact(String phone, String nick, boolean friend) {
        SalamContact contact = new SalamContact(phone);
        contact.setNick(nick);
        contact.setUid("u" + phone);
        contact.setIsFriend(friend);
        return contact;
    }

    @Test
    public void contactsAreSavedUpdatedDeletedAndReadBack() {
        ContactDao dao = new ContactDao(context);
        dao.saveContactList(Arrays.asList(contact("13800000002", "张三", true), contact("13800000003", "Alice", false)));
        // updateContact changes a stored phone, turning its friend flag from false to true. It
        // adds an unknown phone, as 13800000004 shows.
        dao.updateContact(contact("13800000003", "Alice", true));
        dao.updateContact(contact("13800000004", "Bob", false));
        dao.deleteContact("13800000002");

        // A new DAO reads back the same rows, so these checks cover what was stored.
        Map<String, SalamContact> stored = new ContactDao(context).getContactList();
        assertEquals(new HashSet<String>(Arrays.asList("13800000003", "13800000004")), stored.keySet());
        assertTrue(stored.get("13800000003").isFriend());
        assertFalse(stored.get("13800000004").isFriend());
        assertEquals("Bob", stored.get("13800000004").getNick());
        // Headers are the index letters the list groups by: "Alice" is expected under "A" here and
        // "张三" under "Z" below.
        assertEquals("A", stored.get("13800000003").getHeader());

        // saveContactList replaces the whole stored list. After saving one contact, only
        // 13800000002 remains.
        dao.saveContactList(Arrays.asList(contact("13800000002", "张三", true)));
        stored = dao.getContactList();
        assertEquals(new HashSet<String>(Arrays.asList("13800000002")), stored.keySet());
        assertEquals("Z", stored.get("13800000002").getHeader());
    }

    /**
     * Builds an invitation stamped with the current time. The id is left unset for the store to
     * assign.
     */
    private static InviteMessage invite(String from, String reason, InviteMessage.InviteMesageStatus status) {
        InviteMessage msg = new InviteMessage();
        msg.setFrom(from);
        msg.setReason(reason);
        msg.setTime(System.currentTimeMillis());
        msg.setStatus(status);
        return msg;
    }

    @Test
    public void invitesAreSavedUpdatedByIdAndDeletedBySender() {
        InviteMessgeDao dao = new InviteMessgeDao(context);
        dao.saveMessage(invite("13800000005", "+++++", InviteMessage.InviteMesageStatus.BEINVITEED));
        // A null reason checks that an empty field can be saved.
        dao.saveMessage(invite("13800000006", null, InviteMessage.InviteMesageStatus.BEAGREED));
        assertEquals(2, dao.getMessagesList().size());

        // The list puts the later saved invite first, so the first one saved sits at index 1.
        InviteMessage first = dao.getMessagesList().get(1);
        assertEquals("13800000005", first.getFrom());
        ContentValues values = new ContentValues();
        // Status is stored as the enum's ordinal, so the update puts AGREED.ordinal() under the
        // "status" column.
        values.put("status", InviteMessage.InviteMesageStatus.AGREED.ordinal());
        dao.updateMessage(first.getId(), values);
        // Deletion goes by sender phone, not by id.
        dao.deleteMessage("13800000006");

        List<InviteMessage> msgs = new InviteMessgeDao(context).getMessagesList();
        assertEquals(1, msgs.size());
        assertEquals("13800000005", msgs.get(0).getFrom());
        // The update touched only the status; the reason "+++++" stays as saved.
        assertEquals("+++++", msgs.get(0).getReason());
        assertEquals(InviteMessage.InviteMesageStatus.AGREED, msgs.get(0).getStatus());
    }
}
