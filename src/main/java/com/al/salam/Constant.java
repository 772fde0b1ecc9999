/*
 * Shared compile-time constants: a debug switch, plus string keys for a message attribute, an
 * account-removed flag and three reserved contact-list user names.
 */
package com.al.salam;

public class Constant {

    // 是否为调试模式，true为调试模式
    public static final boolean DEBUG_MODEL = true;

    public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";

    public static final String ACCOUNT_REMOVED = "account_removed";

    /**
     * 新好友
     */
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    /**
     * 群聊
     */
    public static final String GROUP_USERNAME = "item_groups";
    /**
     * 聊天室
     */
    public static final String CHAT_ROOM = "item_chatroom";



}
