/*
 * ORMLite maps this class to one row per cached group in SqliteHelper's database, with the group
 * detail kept as raw JSON text next to the name and avatar.
 */
package com.hyphenate.chatuidemo.cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A cached group (UserCacheManager): name, avatar and the last full group-detail reply, by group id.
 */
@DatabaseTable(tableName = "GroupCacheInfo")
public class GroupCacheInfo {
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed because groups are found by their id.
     */
    @DatabaseField(index = true)
    private String groupId;

    @DatabaseField
    private String nickName;

    @DatabaseField
    private String avatarUrl;

    /**
     * The whole group-detail reply is stored as one string, to be parsed by whoever reads it.
     */
    @DatabaseField
    private String groupJson;

    /**
     * Never null; 0 when not set.
     */
    @DatabaseField(canBeNull = false)
    private long expiredDate;

    /**
     * No-argument constructor for ORMLite, package-private to the cache package.
     */
    GroupCacheInfo() {
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setGroupJson(String groupJson) {
        this.groupJson = groupJson;
    }

    public void setExpiredDate(long expiredDate) {
        this.expiredDate = expiredDate;
    }
}
