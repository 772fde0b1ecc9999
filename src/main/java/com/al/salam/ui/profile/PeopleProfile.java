package com.al.salam.ui.profile;

/**
 * Plain data holder for a fetched profile. The counts are kept as strings, and userName is what
 * requests send as "phone".
 */
public class PeopleProfile {
    // 用户id
    public String uid;
    // 用户名
    public String userName;
    // 昵称
    public String nickName;
    // 国家
    public String nation;
    // 性别
    public boolean isMale;
    // 地区
    public String location;
    // 个人简介
    public String description;
    // 头像
    public String avatar;
    // 关注
    public String followCount;
    // 粉丝
    public String fansCount;
    // 点赞
    public String likeCount;
    // 等级
    public String level;
    // 是否关注我
    public boolean isFollowMe;
    // 是否为好友
    public boolean isFriend;
    // 是否是我关注的
    public boolean isFollowedByMe;
}
