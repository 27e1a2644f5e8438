/*
 * ORMLite maps this class to one row per cached user profile in SqliteHelper's database, keyed in
 * practice by the user id. The expiry time is the only value besides the profile that a reader can
 * get back.
 */
package com.hyphenate.chatuidemo.cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A cached user profile (UserCacheManager): nickname, avatar and card number by user id.
 */
@DatabaseTable(tableName = "UserCacheInfo")
public class UserCacheInfo {
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed because profiles are looked up by user id.
     */
    @DatabaseField(index = true)
    private String userId;

    @DatabaseField
    private String nickName;

    @DatabaseField
    private String avatarUrl;

    @DatabaseField
    private String idCard;

    /**
     * Stored as a long that is 0 until set, since a primitive is never null.
     */
    @DatabaseField(canBeNull = false)
    private long expiredDate;

    UserCacheInfo() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    /**
     * Exposed so readers can compare the stored expiry with the current time to decide whether the
     * profile is still fresh.
     */
    public long getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(long expiredDate) {
        this.expiredDate = expiredDate;
    }
}
