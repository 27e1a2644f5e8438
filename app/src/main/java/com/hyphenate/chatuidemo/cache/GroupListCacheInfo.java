/*
 * ORMLite maps this class to one row per group in the user's cached group list, stored in
 * SqliteHelper's database. Name, portrait, type and administrator are kept as server strings; a
 * row's expiry date is what marks it stale.
 */
package com.hyphenate.chatuidemo.cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A cached row of my group list (GroupListManager); looked up by "groupId", freshness by "expiredDate".
 */
@DatabaseTable(tableName = "GroupListCacheInfo")
public class GroupListCacheInfo {
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed because rows are looked up by group id.
     */
    @DatabaseField(index = true)
    private String groupId;

    @DatabaseField
    private String group_name;

    @DatabaseField
    private String group_portrait;

    /**
     * Kept as a string, exactly as stored.
     */
    @DatabaseField
    private String group_type;

    @DatabaseField
    private String administrator_id;

    /**
     * A primitive long, so it is never null and is 0 when not set.
     */
    @DatabaseField(canBeNull = false)
    private long expiredDate;

    /**
     * No-argument constructor for ORMLite, limited to the cache package.
     */
    GroupListCacheInfo() {
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getGroup_portrait() {
        return group_portrait;
    }

    public void setGroup_portrait(String group_portrait) {
        this.group_portrait = group_portrait;
    }

    public String getGroup_type() {
        return group_type;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public void setAdministrator_id(String administrator_id) {
        this.administrator_id = administrator_id;
    }

    public void setExpiredDate(long expiredDate) {
        this.expiredDate = expiredDate;
    }
}
