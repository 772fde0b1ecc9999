/*
 * Thin data-access facade for contacts, robot contacts and disabled-notification lists. Every
 * method forwards to the ContactDBManager singleton and returns its result unchanged, so the
 * storage logic and any caching sit in that manager. The constructor initialises the manager with
 * a context. The public constants name the tables and columns that make up the contact schema.
 */
package com.al.salam.database.contact;

import android.content.Context;

import com.al.salam.database.bean.RobotContact;
import com.al.salam.database.bean.SalamContact;

import java.util.List;
import java.util.Map;

public class ContactDao {
    /** 保存好友list的表名 */
    public static final String TABLE_NAME = "salamcontact";
    /**
     * Separate tables: one for robot contacts, and a preference table whose two columns hold the
     * disabled group and disabled id lists.
     */
    public static final String ROBOT_TABLE_NAME = "robots";
    public static final String PREF_TABLE_NAME = "pref";
    public static final String COLUMN_NAME_DISABLED_GROUPS = "disabled_groups";
    public static final String COLUMN_NAME_DISABLED_IDS = "disabled_ids";

    /**
     * Contact columns. The id column is stored under the name "username", and the robot table
     * reuses the same column strings because it is a different table.
     */
    public static final String COLUMN_NAME_ID = "username";
    public static final String COLUMN_NAME_UID = "uid";
    public static final String COLUMN_NAME_NICK = "nick";
    public static final String COLUMN_NAME_AVATAR = "avatar";
    public static final String COLUMN_NAME_NATION = "nation";
    public static final String COLUMN_NAME_LOCATION = "location";
    public static final String COLUMN_NAME_MALE = "male";
    public static final String COLUMN_NAME_DESCRIPTION = "description";
    public static final String COLUMN_NAME_FRIEND = "friend";
    public static final String ROBOT_COLUMN_NAME_ID = "username";
    public static final String ROBOT_COLUMN_NAME_NICK = "nick";
    public static final String ROBOT_COLUMN_NAME_AVATAR = "avatar";

    /**
     * This is the only place here that calls onInit on the shared ContactDBManager, so a
     * ContactDao should be built with a context before its methods are relied on.
     */
    public ContactDao(Context context) {
        // init db
        ContactDBManager.getInstance().onInit(context);
    }

    /**
     * 保存好友list
     *
     * @param contactList
     */

    public void saveContactList(List<SalamContact> contactList) {
        ContactDBManager.getInstance().saveContactList(contactList);
    }

    /**
     * 获取好友list
     *
     * @return
     */
    public Map<String, SalamContact> getContactList() {
        return ContactDBManager.getInstance().getContactList();
    }

    /**
     * 删除一个联系人
     *
     * @param username
     */
    public void deleteContact(String username) {
        ContactDBManager.getInstance().deleteContact(username);
    }

    /**
     * 保存一个联系人
     *
     */

    public void saveContact(SalamContact salamContact) {
        ContactDBManager.getInstance().saveContact(salamContact);
    }

    /**
     * Forwards to updateContact, a separate call from saveContact, for a contact that is already
     * stored.
     */
    public void updateContact(SalamContact salamContact) {
        ContactDBManager.getInstance().updateContact(salamContact);
    }

    /**
     * save disabled group Ids
     *
     * @param groups
     */
    public void setDisabledGroups(List<String> groups) {
        ContactDBManager.getInstance().setDisabledGroups(groups);
    }

    /**
     * return disabled group ids
     */
    public List<String> getDisabledGroups() {
        return ContactDBManager.getInstance().getDisabledGroups();
    }

    /**
     * save disabled ids
     *
     * @param ids
     */
    public void setDisabledIds(List<String> ids) {
        ContactDBManager.getInstance().setDisabledIds(ids);
    }

    /**
     * get disabled ids
     *
     * @return
     */
    public List<String> getDisabledIds() {
        return ContactDBManager.getInstance().getDisabledIds();
    }

    /**
     * Returns the manager's robot list map as is; the key it uses is decided by ContactDBManager.
     */
    public Map<String, RobotContact> getRobotUser() {
        return ContactDBManager.getInstance().getRobotList();
    }

    /**
     * Hands the whole robot list to saveRobotList in one call.
     */
    public void saveRobotUser(List<RobotContact> robotList) {
        ContactDBManager.getInstance().saveRobotList(robotList);
    }


}
