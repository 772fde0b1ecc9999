/*
 * Forwards invitation reads and writes to the shared ContactDBManager. Making one calls onInit,
 * which opens the database of the chat user logged in at that moment. Every call goes to the same
 * manager, so a DAO works on whichever database the latest onInit opened.
 */
package com.al.salam.database.contact;

import android.content.ContentValues;
import android.content.Context;

import com.al.salam.database.bean.InviteMessage;

import java.util.List;

/**
 * Invitations received from other users, stored by ContactDBManager beside the contacts.
 */
public class InviteMessgeDao {
    /**
     * ContactDBManager also uses these names to create and query the table.
     */
    public static final String TABLE_NAME = "new_friends_msgs";
    public static final String COLUMN_NAME_ID = "id";
    /**
     * The sender's username is stored here.
     */
    public static final String COLUMN_NAME_FROM = "username";
    public static final String COLUMN_NAME_TIME = "time";
    public static final String COLUMN_NAME_REASON = "reason";
    public static final String COLUMN_NAME_STATUS = "status";

    public InviteMessgeDao(Context context) {
        ContactDBManager.getInstance().onInit(context);
    }

    /**
     * 保存message
     */
    public void saveMessage(InviteMessage message) {
        ContactDBManager.getInstance().saveMessage(message);
    }

    /**
     * 获取messges, 最新的在前
     */
    public List<InviteMessage> getMessagesList() {
        return ContactDBManager.getInstance().getMessagesList();
    }

    public void deleteMessage(String from) {
        ContactDBManager.getInstance().deleteMessage(from);
    }

    /**
     * 更新message
     */
    public void updateMessage(int msgId, ContentValues values) {
        ContactDBManager.getInstance().updateMessage(msgId, values);
    }
}
