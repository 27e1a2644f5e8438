/*
 * A plain holder for one invitation row. DemoDBManager fills it on read and sets its id after
 * insert, and stores the status by ordinal. Group fields are meaningful only for group invitations
 * or join requests.
 */
package com.hyphenate.chatuidemo.domain;

/**
 * A friend invitation, a group join request or a group invitation received through the chat
 * service, as stored by InviteMessgeDao.
 */
public class InviteMessage {
    /**
     * Row id: 0 until saved, then the autoincrement id, or -1 if the insert failed.
     */
    private int id;
    private String from;
    /**
     * Stored in an integer column, so any long value survives a save and reload unchanged.
     */
    private long time;
    private String reason;
    /**
     * Must be set before saving, because saveMessage calls getStatus().ordinal() and a null status
     * throws there.
     */
    private InviteMessageStatus status;
    private String groupId;
    private String groupName;
    private String groupInviter;

    /** Stored by ordinal: only append new constants at the end. */
    public enum InviteMessageStatus {
        /**
         * Also the value given to a row whose stored ordinal is out of range.
         */
        BEINVITEED,
        BEAPPLYED,
        GROUPINVITATION,
        AGREED,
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

    public InviteMessageStatus getStatus() {
        return status;
    }

    public void setStatus(InviteMessageStatus status) {
        this.status = status;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupInviter() {
        return groupInviter;
    }

    public void setGroupInviter(String groupInviter) {
        this.groupInviter = groupInviter;
    }
}
