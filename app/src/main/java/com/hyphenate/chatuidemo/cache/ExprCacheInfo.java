/*
 * Defines the stored row for one expression image, combining ORMLite column mappings for a local
 * SQLite table with a Gson entry point for building a row from JSON. Managers in this package fill
 * it, upsert it and look it up by emojId. They tell a new row from a stored one by the generated
 * id.
 */
package com.hyphenate.chatuidemo.cache;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ExprCacheInfo")
public class ExprCacheInfo {
    /**
     * Left at 0 on new objects, so ORMLite's createOrUpdate inserts them and assigns a key; rows
     * read back carry their key and are updated in place.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed because every lookup, update and delete in the manager filters on this column by
     * name.
     */
    @DatabaseField(index = true)
    private String emojId;

    @DatabaseField
    private String imgpath;

    @DatabaseField
    private String imghttp;

    @DatabaseField(columnName = "typeone")
    private String typeone;

    @DatabaseField(columnName = "typetwo")
    private String typetwo;

    /**
     * The column is declared non-null, but a primitive long always holds a value, 0 when never
     * set.
     */
    @DatabaseField(canBeNull = false)
    private long expiredDate;

    @DatabaseField
    private String imgbigpath;

    @DatabaseField
    private String imgbighttp;

    /**
     * Package-private no-arg constructor: ORMLite needs it to build rows from query results, and
     * the managers here use it to start new rows.
     */
    ExprCacheInfo() {
    }

    /**
     * Gson fills fields whose names match the JSON keys and leaves the rest at defaults. A null
     * string gives null, and malformed JSON throws Gson's JsonSyntaxException to the caller.
     */
    public static ExprCacheInfo parse(String str) {
        Gson g = new Gson();
        return g.fromJson(str, ExprCacheInfo.class);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmojId() {
        return emojId;
    }

    public void setEmojId(String emojId) {
        this.emojId = emojId;
    }

    public String getImgpath() {
        return imgpath;
    }

    public void setImgpath(String imgpath) {
        this.imgpath = imgpath;
    }

    public String getImghttp() {
        return imghttp;
    }

    public void setImghttp(String imghttp) {
        this.imghttp = imghttp;
    }

    public String getTypeone() {
        return typeone;
    }

    public void setTypeone(String typeone) {
        this.typeone = typeone;
    }

    public String getTypetwo() {
        return typetwo;
    }

    public void setTypetwo(String typetwo) {
        this.typetwo = typetwo;
    }

    public long getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(long expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getImgbigpath() {
        return imgbigpath;
    }

    public void setImgbigpath(String imgbigpath) {
        this.imgbigpath = imgbigpath;
    }

    public String getImgbighttp() {
        return imgbighttp;
    }

    public void setImgbighttp(String imgbighttp) {
        this.imgbighttp = imgbighttp;
    }

}
