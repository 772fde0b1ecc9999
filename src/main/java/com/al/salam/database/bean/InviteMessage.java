package com.al.salam.database.bean;

/**
 * A contact invitation or answer received from another user. The status is stored as its ordinal.
 */
public class InviteMessage {
    private int id;
    private String from;
    private long time;
    private String reason;
    private InviteMesageStatus status;
    /** Group invitations are not made in this app, so it stays null. */
    private String groupId;

    public enum InviteMesageStatus {
        /** 被邀请 */
        BEINVITEED,
        /** 对方同意了我的邀请 */
        BEAGREED,
        /** 我同意了 */
        AGREED,
        /** 我拒绝了 */
        REFUSED
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public InviteMesageStatus getStatus() {
        return status;
    }

    public void setStatus(InviteMesageStatus status) {
        this.status = status;
    }

    public String getGroupId() {
        return groupId;
    }
}
