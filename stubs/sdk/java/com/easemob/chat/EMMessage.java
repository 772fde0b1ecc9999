// Stand-in for the Easemob chat SDK's EMMessage: one chat message, kept in the conversations of its sender and of
// its receiver (see EMChatManager).
package com.easemob.chat;

import java.util.UUID;

public class EMMessage {

    public enum Type {
        TXT, IMAGE
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum Status {
        CREATE, SUCCESS, FAIL
    }

    public Direct direct;
    /** true once the receiver has read it */
    public boolean isAcked;
    public Status status = Status.CREATE;

    private Type type;
    private String msgId;
    String from;
    String to;
    private MessageBody body;

    private EMMessage() {
    }

    /** A new message of the logged-in user, to be addressed with setReceipt. */
    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage();
        message.direct = Direct.SEND;
        message.type = type;
        message.msgId = UUID.randomUUID().toString();
        message.from = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    /** The copy that lands in the receiver's conversation. */
    EMMessage receivedCopy() {
        EMMessage message = new EMMessage();
        message.direct = Direct.RECEIVE;
        message.type = type;
        message.msgId = msgId;
        message.from = from;
        message.to = to;
        message.body = body;
        message.status = Status.SUCCESS;
        return message;
    }

    public void setReceipt(String username) {
        to = username;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return ChatType.Chat;
    }

    public String getFrom() {
        return from;
    }

    public String getMsgId() {
        return msgId;
    }
}
