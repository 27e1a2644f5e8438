/*
 * ORMLite maps this class to one row per pending system notice in SqliteHelper's database. Friend
 * requests and group notices share the table and are told apart by the type column.
 */
package com.hyphenate.chatuidemo.cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A pending system notice (SysMsgCacheManager): type 1 friend request, 2 group notice ("groupId" is queried by deleGroupMsg).
 */
@DatabaseTable(tableName = "SysMsgCacheInfo")
public class SysMsgCacheInfo {
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed so notices can be selected by kind.
     */
    @DatabaseField(index = true)
    private int type;

    @DatabaseField(index = true)
    private String userId;

    /**
     * Indexed for lookups by group; the class has no setter for it.
     */
    @DatabaseField(index = true)
    private String groupId;

    @DatabaseField
    private String reason;

    /**
     * Holds a status number; for friend requests it is the ordinal of InviteMessageStatus.
     */
    @DatabaseField
    private int status;

    /**
     * Stored as a long time value.
     */
    @DatabaseField
    private long time;

    /**
     * Never null; 0 unless it is set.
     */
    @DatabaseField(canBeNull = false)
    private long expiredDate;

    SysMsgCacheInfo() {
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setExpiredDate(long expiredDate) {
        this.expiredDate = expiredDate;
    }
}
