/*
 * Keeps the SQLite database of each chat user behind one shared instance used by the contact and
 * invitation DAOs. onInit names the file after the chat id logged in at that time, and it reopens
 * only when that id or the application context changes. Every other method uses dbHelper, so
 * onInit must have run first. The contact and robot lists are saved whole in a transaction, and
 * single contacts by replace on the username key. Two string lists live in a one-row preference
 * table, and invitations are stored as rows with automatic ids. Every public method is
 * synchronized on the instance, so calls from different threads run one at a time.
 */
package com.al.salam.database.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.al.salam.Constant;
import com.al.salam.database.bean.InviteMessage;
import com.al.salam.database.bean.RobotContact;
import com.al.salam.database.bean.SalamContact;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The SQLite store behind ContactDao and InviteMessgeDao: one database file for each chat user, opened by onInit
 * for the user logged in at that time.
 */
public class ContactDBManager {
    private static final String TAG = "ContactDBManager";
    private static final int DATABASE_VERSION = 1;

    /**
     * The username is the primary key, which lets replace overwrite a stored contact;
     * contactValues never writes the nation, location, male or description columns.
     */
    private static final String CONTACT_TABLE_CREATE = "CREATE TABLE " + ContactDao.TABLE_NAME + " ("
            + ContactDao.COLUMN_NAME_ID + " TEXT PRIMARY KEY, "
            + ContactDao.COLUMN_NAME_UID + " TEXT, "
            + ContactDao.COLUMN_NAME_NICK + " TEXT, "
            + ContactDao.COLUMN_NAME_AVATAR + " TEXT, "
            + ContactDao.COLUMN_NAME_NATION + " TEXT, "
            + ContactDao.COLUMN_NAME_LOCATION + " TEXT, "
            + ContactDao.COLUMN_NAME_MALE + " INTEGER, "
            + ContactDao.COLUMN_NAME_DESCRIPTION + " TEXT, "
            + ContactDao.COLUMN_NAME_FRIEND + " INTEGER);";

    private static final String ROBOT_TABLE_CREATE = "CREATE TABLE " + ContactDao.ROBOT_TABLE_NAME + " ("
            + ContactDao.ROBOT_COLUMN_NAME_ID + " TEXT PRIMARY KEY, "
            + ContactDao.ROBOT_COLUMN_NAME_NICK + " TEXT, "
            + ContactDao.ROBOT_COLUMN_NAME_AVATAR + " TEXT);";

    /**
     * Has no key; setList keeps it to a single row.
     */
    private static final String PREF_TABLE_CREATE = "CREATE TABLE " + ContactDao.PREF_TABLE_NAME + " ("
            + ContactDao.COLUMN_NAME_DISABLED_GROUPS + " TEXT, "
            + ContactDao.COLUMN_NAME_DISABLED_IDS + " TEXT);";

    /**
     * AUTOINCREMENT ids only grow, so ordering by id follows the order of insertion.
     */
    private static final String INVITE_MESSAGE_TABLE_CREATE = "CREATE TABLE " + InviteMessgeDao.TABLE_NAME + " ("
            + InviteMessgeDao.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + InviteMessgeDao.COLUMN_NAME_FROM + " TEXT, "
            + InviteMessgeDao.COLUMN_NAME_TIME + " INTEGER, "
            + InviteMessgeDao.COLUMN_NAME_REASON + " TEXT, "
            + InviteMessgeDao.COLUMN_NAME_STATUS + " INTEGER);";

    /**
     * Created when the class loads; getInstance only returns it.
     */
    private static ContactDBManager dbMgr = new ContactDBManager();

    private DbOpenHelper dbHelper;
    private Context appContext;
    private String dbName;

    /**
     * onCreate runs the first time a user's file is opened and creates all four tables in it.
     */
    private static class DbOpenHelper extends SQLiteOpenHelper {

        DbOpenHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CONTACT_TABLE_CREATE);
            db.execSQL(ROBOT_TABLE_CREATE);
            db.execSQL(PREF_TABLE_CREATE);
            db.execSQL(INVITE_MESSAGE_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static synchronized ContactDBManager getInstance() {
        return dbMgr;
    }

    /**
     * Opens the database of the chat user now logged in, unless it is open already.
     */
    public synchronized void onInit(Context context) {
        // An id of "5551234" gives "5551234_salam.db", so each chat user gets a separate file.
        String name = HXSDKHelper.getInstance().getHXId() + "_salam.db";
        // The old helper is closed before switching, so the previous user's database is released.
        if (!name.equals(dbName) || appContext != context.getApplicationContext()) {
            Log.d(TAG, "open " + name);
            if (dbHelper != null)
                dbHelper.close();
            appContext = context.getApplicationContext();
            dbHelper = new DbOpenHelper(appContext, name);
            dbName = name;
        }
    }

    /**
     * Header and unread count are left out; the header is worked out again on reading.
     */
    private ContentValues contactValues(SalamContact contact) {
        ContentValues values = new ContentValues();
        values.put(ContactDao.COLUMN_NAME_ID, contact.getUsername());
        values.put(ContactDao.COLUMN_NAME_UID, contact.getUid());
        values.put(ContactDao.COLUMN_NAME_NICK, contact.getNick());
        values.put(ContactDao.COLUMN_NAME_AVATAR, contact.getAvatar());
        values.put(ContactDao.COLUMN_NAME_FRIEND, contact.isFriend() ? 1 : 0);
        return values;
    }

    /**
     * 保存好友list, in place of the one stored
     */
    public synchronized void saveContactList(List<SalamContact> contactList) {
        // If any write throws, endTransaction runs without setTransactionSuccessful and rolls
        // back, so the old list stays whole.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting first drops contacts missing from the new list; a username listed twice
            // keeps its last entry.
            db.delete(ContactDao.TABLE_NAME, null, null);
            for (SalamContact contact : contactList)
                db.replace(ContactDao.TABLE_NAME, null, contactValues(contact));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 获取好友list, with the index headers worked out again (they are not stored)
     */
    public synchronized Map<String, SalamContact> getContactList() {
        // Keyed by username; the row order is not kept.
        Map<String, SalamContact> users = new Hashtable<String, SalamContact>();
        Cursor cursor = dbHelper.getReadableDatabase().query(ContactDao.TABLE_NAME, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            SalamContact contact = new SalamContact(cursor.getString(cursor.getColumnIndex(ContactDao.COLUMN_NAME_ID)));
            contact.setUid(cursor.getString(cursor.getColumnIndex(ContactDao.COLUMN_NAME_UID)));
            contact.setNick(cursor.getString(cursor.getColumnIndex(ContactDao.COLUMN_NAME_NICK)));
            contact.setAvatar(cursor.getString(cursor.getColumnIndex(ContactDao.COLUMN_NAME_AVATAR)));
            contact.setIsFriend(cursor.getInt(cursor.getColumnIndex(ContactDao.COLUMN_NAME_FRIEND)) == 1);
            // The header comes from the nick, or from the username when the nick is empty. The
            // new-friends entry gets "", and a name starting with a digit, such as a phone number,
            // gets "#".
            String headerName = TextUtils.isEmpty(contact.getNick()) ? contact.getUsername() : contact.getNick();
            if (contact.getUsername().equals(Constant.NEW_FRIENDS_USERNAME)) {
                contact.setHeader("");
            } else if (Character.isDigit(headerName.charAt(0))) {
                contact.setHeader("#");
            } else {
                // Otherwise the first character goes through HanziToPinyin and the first letter of
                // its result is upper-cased; anything outside a to z then becomes "#".
                contact.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase());
                char header = contact.getHeader().toLowerCase().charAt(0);
                if (header < 'a' || header > 'z')
                    contact.setHeader("#");
            }
            users.put(contact.getUsername(), contact);
        }
        cursor.close();
        return users;
    }

    public synchronized void deleteContact(String username) {
        // A username not stored deletes nothing.
        dbHelper.getWritableDatabase().delete(ContactDao.TABLE_NAME, ContactDao.COLUMN_NAME_ID + " = ?", new String[]{username});
    }

    public synchronized void saveContact(SalamContact contact) {
        // SQLite REPLACE removes the old row with this username and inserts a new one, so columns
        // not in contactValues end up null.
        dbHelper.getWritableDatabase().replace(ContactDao.TABLE_NAME, null, contactValues(contact));
    }

    /**
     * A contact not stored yet is added.
     */
    public synchronized void updateContact(SalamContact contact) {
        // Same as saveContact, so an unknown contact is inserted.
        saveContact(contact);
    }

    /**
     * Items are joined with "$": ["g1", "g2"] becomes "g1$g2", so an item must not contain "$".
     * The update touches only this column; on an empty table a row is inserted with the other
     * column null.
     */
    private void setList(String column, List<String> strList) {
        ContentValues values = new ContentValues();
        values.put(column, TextUtils.join("$", strList));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.update(ContactDao.PREF_TABLE_NAME, values, null, null) == 0)
            db.insert(ContactDao.PREF_TABLE_NAME, null, values);
    }

    private List<String> getList(String column) {
        Cursor cursor = dbHelper.getReadableDatabase().query(ContactDao.PREF_TABLE_NAME, new String[]{column}, null, null, null, null, null);
        // Only the first row is read; no row, a null value or an empty string all give null, so an
        // empty saved list reads back as null.
        String strVal = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (TextUtils.isEmpty(strVal))
            return null;
        // The "$" is escaped because split takes a regex, where "$" is an anchor; the copy gives
        // callers a list they can grow.
        return new ArrayList<String>(Arrays.asList(strVal.split("\\$")));
    }

    public synchronized void setDisabledGroups(List<String> groups) {
        setList(ContactDao.COLUMN_NAME_DISABLED_GROUPS, groups);
    }

    public synchronized List<String> getDisabledGroups() {
        return getList(ContactDao.COLUMN_NAME_DISABLED_GROUPS);
    }

    public synchronized void setDisabledIds(List<String> ids) {
        setList(ContactDao.COLUMN_NAME_DISABLED_IDS, ids);
    }

    public synchronized List<String> getDisabledIds() {
        return getList(ContactDao.COLUMN_NAME_DISABLED_IDS);
    }

    public synchronized Map<String, RobotContact> getRobotList() {
        Map<String, RobotContact> robots = new Hashtable<String, RobotContact>();
        Cursor cursor = dbHelper.getReadableDatabase().query(ContactDao.ROBOT_TABLE_NAME, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            RobotContact robot = new RobotContact();
            robot.setUsername(cursor.getString(cursor.getColumnIndex(ContactDao.ROBOT_COLUMN_NAME_ID)));
            robot.setNick(cursor.getString(cursor.getColumnIndex(ContactDao.ROBOT_COLUMN_NAME_NICK)));
            robot.setAvatar(cursor.getString(cursor.getColumnIndex(ContactDao.ROBOT_COLUMN_NAME_AVATAR)));
            robots.put(robot.getUsername(), robot);
        }
        cursor.close();
        return robots;
    }

    /**
     * Replaced whole in one transaction, like the contact list.
     */
    public synchronized void saveRobotList(List<RobotContact> robotList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(ContactDao.ROBOT_TABLE_NAME, null, null);
            for (RobotContact robot : robotList) {
                ContentValues values = new ContentValues();
                values.put(ContactDao.ROBOT_COLUMN_NAME_ID, robot.getUsername());
                values.put(ContactDao.ROBOT_COLUMN_NAME_NICK, robot.getNick());
                values.put(ContactDao.ROBOT_COLUMN_NAME_AVATAR, robot.getAvatar());
                db.replace(ContactDao.ROBOT_TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The status must be set, as its ordinal is stored; the id is left out so the database assigns
     * it.
     */
    public synchronized void saveMessage(InviteMessage message) {
        ContentValues values = new ContentValues();
        values.put(InviteMessgeDao.COLUMN_NAME_FROM, message.getFrom());
        values.put(InviteMessgeDao.COLUMN_NAME_TIME, message.getTime());
        values.put(InviteMessgeDao.COLUMN_NAME_REASON, message.getReason());
        // Rows are read back through values()[ordinal], so reordering the enum constants changes
        // the meaning of stored rows.
        values.put(InviteMessgeDao.COLUMN_NAME_STATUS, message.getStatus().ordinal());
        dbHelper.getWritableDatabase().insert(InviteMessgeDao.TABLE_NAME, null, values);
    }

    public synchronized List<InviteMessage> getMessagesList() {
        List<InviteMessage> msgs = new ArrayList<InviteMessage>();
        // Newest invitation first, by descending auto id.
        Cursor cursor = dbHelper.getReadableDatabase().query(InviteMessgeDao.TABLE_NAME, null, null, null, null, null,
                InviteMessgeDao.COLUMN_NAME_ID + " DESC");
        while (cursor.moveToNext()) {
            InviteMessage msg = new InviteMessage();
            msg.setId(cursor.getInt(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_ID)));
            msg.setFrom(cursor.getString(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_FROM)));
            msg.setTime(cursor.getLong(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_TIME)));
            msg.setReason(cursor.getString(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_REASON)));
            msg.setStatus(InviteMessage.InviteMesageStatus.values()[cursor.getInt(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_STATUS))]);
            msgs.add(msg);
        }
        cursor.close();
        return msgs;
    }

    /**
     * Removes every invitation from this user, not just one.
     */
    public synchronized void deleteMessage(String from) {
        dbHelper.getWritableDatabase().delete(InviteMessgeDao.TABLE_NAME, InviteMessgeDao.COLUMN_NAME_FROM + " = ?", new String[]{from});
    }

    /**
     * Keys in values must be InviteMessgeDao column names; an id that is not stored updates
     * nothing.
     */
    public synchronized void updateMessage(int msgId, ContentValues values) {
        dbHelper.getWritableDatabase().update(InviteMessgeDao.TABLE_NAME, values, InviteMessgeDao.COLUMN_NAME_ID + " = ?",
                new String[]{String.valueOf(msgId)});
    }
}
