/*
 * ORMLite maps this class to one row per cached friend in the cache database opened by
 * SqliteHelper. Each column is a plain field that ORMLite reads and writes by reflection, so
 * fields without accessors are still stored.
 */
package com.hyphenate.chatuidemo.cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A cached friend (FriendsCacheManager); looked up by the column "userId".
 */
@DatabaseTable(tableName = "FriendsCacheInfo")
public class FriendsCacheInfo {
    /**
     * Filled by ORMLite when a row is inserted; it is the Integer key of the DAO.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed because lookups go by user id rather than by the generated id.
     */
    @DatabaseField(index = true)
    private String userId;

    @DatabaseField
    private String id_card;

    /**
     * Stored as an int flag.
     */
    @DatabaseField
    private int is_shield;

    @DatabaseField
    private int is_star;

    @DatabaseField
    private String username;

    @DatabaseField
    private String target_user_nickname;

    @DatabaseField
    private String portrait;

    /**
     * A primitive long is never null, so a row whose date was never set stores 0.
     */
    @DatabaseField(canBeNull = false)
    private long expiredDate;

    /**
     * ORMLite needs a no-argument constructor to build rows it reads; being package-private, only
     * the cache package can create entries.
     */
    FriendsCacheInfo() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getId_card() {
        return id_card;
    }

    public void setId_card(String id_card) {
        this.id_card = id_card;
    }

    public int getIs_shield() {
        return is_shield;
    }

    public void setIs_shield(int is_shield) {
        this.is_shield = is_shield;
    }

    public int getIs_star() {
        return is_star;
    }

    public void setIs_star(int is_star) {
        this.is_star = is_star;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTarget_user_nickname() {
        return target_user_nickname;
    }

    public void setTarget_user_nickname(String target_user_nickname) {
        this.target_user_nickname = target_user_nickname;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public void setExpiredDate(long expiredDate) {
        this.expiredDate = expiredDate;
    }
}
