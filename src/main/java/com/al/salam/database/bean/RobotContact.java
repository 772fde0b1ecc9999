/*
 * Plain holder for a robot user's username, nick name and avatar, one row of the robot table that
 * ContactDBManager reads and writes.
 */
package com.al.salam.database.bean;

/**
 * A robot user, stored apart from the contacts (ContactDao.getRobotUser / saveRobotUser).
 */
public class RobotContact {
    /**
     * Key of the robot map and primary key of its table, so a second robot with the same username
     * replaces the first.
     */
    private String username;
    private String nick;
    private String avatar;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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
}
