/*
 * ORMLite maps this class to one row per member of a group in SqliteHelper's database. A member is
 * identified by the pair of group id and user id, so the same user appears once for each group
 * they belong to. The three names (group nickname, friend name, user name) are kept side by side
 * for lookups by any of them.
 */
package com.hyphenate.chatuidemo.cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A cached group member (GusNCacheManager); looked up by "group_id" and "user_id" or by one of the three names.
 */
@DatabaseTable(tableName = "GroupUsNCacheInfo")
public class GroupUsNCacheInfo {
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Both ids are indexed because member lookups filter on group and user together.
     */
    @DatabaseField(index = true)
    private String group_id;

    @DatabaseField(index = true)
    private String user_id;

    @DatabaseField
    private String id_card;

    @DatabaseField
    private String group_user_nickname;

    @DatabaseField
    private String friend_name;

    @DatabaseField
    private String user_name;

    /**
     * The shield, administrator and manager flags are stored as strings, unlike FriendsCacheInfo,
     * which stores its flags as ints.
     */
    @DatabaseField
    private String is_shield;

    @DatabaseField
    private String is_administrator;

    @DatabaseField
    private String is_manager;

    @DatabaseField
    private String portrait;

    /**
     * Never null; 0 when it was not set.
     */
    @DatabaseField(canBeNull = false)
    private long expiredDate;

    /**
     * No-argument constructor for ORMLite, package-private to the cache package.
     */
    GroupUsNCacheInfo() {
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setId_card(String id_card) {
        this.id_card = id_card;
    }

    public String getGroup_user_nickname() {
        return group_user_nickname;
    }

    public void setGroup_user_nickname(String group_user_nickname) {
        this.group_user_nickname = group_user_nickname;
    }

    public String getFriend_name() {
        return friend_name;
    }

    public void setFriend_name(String friend_name) {
        this.friend_name = friend_name;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setIs_shield(String is_shield) {
        this.is_shield = is_shield;
    }

    public void setIs_administrator(String is_administrator) {
        this.is_administrator = is_administrator;
    }

    public void setIs_manager(String is_manager) {
        this.is_manager = is_manager;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public void setExpiredDate(long expiredDate) {
        this.expiredDate = expiredDate;
    }
}
