package com.al.salam.database.bean;

/**
 * A user in the contact list, keyed by username (the phone number, also the chat user name). The header is the
 * index letter of the list ("", "#" or "A"-"Z"); the unread count lives in memory only.
 */
public class SalamContact {
    private String username;
    private String uid;
    private String nick;
    private String avatar;
    private String header;
    private boolean isFriend;
    private int unreadMsgCount;

    public SalamContact() {
    }

    public SalamContact(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }
}
