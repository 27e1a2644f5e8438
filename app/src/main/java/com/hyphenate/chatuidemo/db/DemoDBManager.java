/*
 * A single shared instance opens, on first use, the database file of whichever chat user is
 * current at that moment. Every access is synchronized on that instance, so all threads share one
 * helper. Invitation rows keep their status as an enum ordinal, the unread count lives in a single
 * row seeded with 0, and contacts and robots are keyed by username. The package-private methods
 * are reached through InviteMessgeDao and UserDao, which shape the raw columns into domain
 * objects.
 */
package com.hyphenate.chatuidemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.domain.InviteMessage;
import com.hyphenate.chatuidemo.domain.RobotUser;
import com.talnoria.jpzclim.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One SQLite database per logged-in chat user ("&lt;user&gt;_demo.db"): invitations, the unread
 * invitation count, local contacts and robots. closeDB() is called before another login so the
 * next user opens his own file.
 */
public class DemoDBManager {
    static final String TABLE_INVITE = "new_friends_msgs";
    static final String TABLE_UNREAD = "unread_msg_count";
    /**
     * The table name is stored in existing database files. Changing it would leave saved contacts
     * behind in the old table, because the schema version stays 1 and onUpgrade does nothing.
     */
    static final String TABLE_USERS = "uers";
    static final String TABLE_ROBOTS = "robots";

    private static DemoDBManager instance;
    private DbOpenHelper helper;

    private DemoDBManager() {
    }

    public static synchronized DemoDBManager getInstance() {
        if (instance == null) {
            instance = new DemoDBManager();
        }
        return instance;
    }

    /**
     * The file name is fixed when the helper is created. A later change of current user switches
     * files only after closeDB() has cleared the helper. An empty user name falls back to
     * "nouser_demo.db". On a brand-new file, getWritableDatabase runs DbOpenHelper.onCreate before
     * returning.
     */
    private synchronized SQLiteDatabase db() {
        if (helper == null) {
            String user = DemoHelper.getInstance().getCurrentUserName();
            helper = new DbOpenHelper(MyApplication.getInstance(), (TextUtils.isEmpty(user) ? "nouser" : user) + "_demo.db");
        }
        return helper.getWritableDatabase();
    }

    public synchronized void closeDB() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    synchronized int saveMessage(InviteMessage message) {
        ContentValues values = new ContentValues();
        values.put("username", message.getFrom());
        values.put("groupid", message.getGroupId());
        values.put("groupname", message.getGroupName());
        values.put("groupinviter", message.getGroupInviter());
        values.put("reason", message.getReason());
        values.put("time", message.getTime());
        values.put("status", message.getStatus().ordinal());
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and that -1 then
        // becomes the message's id. Otherwise the autoincrement row id is narrowed to int.
        int id = (int) db().insert(TABLE_INVITE, null, values);
        message.setId(id);
        return id;
    }

    synchronized void updateMessage(int msgId, ContentValues values) {
        // The keys in values must be column names of the invitation table, such as "status"
        // holding an ordinal.
        db().update(TABLE_INVITE, values, "id = ?", new String[]{String.valueOf(msgId)});
    }

    synchronized List<InviteMessage> getMessagesList() {
        List<InviteMessage> list = new ArrayList<>();
        // Autoincrement ids only grow, so ordering by id gives the order in which invitations were
        // saved.
        Cursor c = db().rawQuery("select id, username, groupid, groupname, groupinviter, reason, time, status from "
                + TABLE_INVITE + " order by id asc", null);
        try {
            InviteMessage.InviteMessageStatus[] states = InviteMessage.InviteMessageStatus.values();
            while (c.moveToNext()) {
                InviteMessage m = new InviteMessage();
                m.setId(c.getInt(0));
                m.setFrom(c.getString(1));
                m.setGroupId(c.getString(2));
                m.setGroupName(c.getString(3));
                m.setGroupInviter(c.getString(4));
                m.setReason(c.getString(5));
                m.setTime(c.getLong(6));
                int s = c.getInt(7);
                // A stored ordinal outside the enum falls back instead of throwing. For example, 7
                // with five constants becomes BEINVITEED.
                m.setStatus(s >= 0 && s < states.length ? states[s] : InviteMessage.InviteMessageStatus.BEINVITEED);
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Removes every invitation row from that sender, including group ones.
     */
    synchronized void deleteMessage(String from) {
        db().delete(TABLE_INVITE, "username = ?", new String[]{from});
    }

    synchronized int getUnreadNotifyCount() {
        Cursor c = db().rawQuery("select count from " + TABLE_UNREAD, null);
        try {
            // Gives 0 if the seeded row is missing.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    synchronized void setUnreadNotifyCount(int count) {
        ContentValues values = new ContentValues();
        values.put("count", count);
        // The update has no where clause, so it hits every row. onCreate seeds exactly one row and
        // nothing here inserts another.
        db().update(TABLE_UNREAD, values, null, null);
    }

    synchronized Map<String, String[]> getContactList() {
        Map<String, String[]> users = new HashMap<>();
        Cursor c = db().rawQuery("select username, nick, avatar from " + TABLE_USERS, null);
        try {
            while (c.moveToNext()) {
                // Each value array holds the nick at index 0 and the avatar at index 1; UserDao
                // reads them in that order.
                users.put(c.getString(0), new String[]{c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        return users;
    }

    synchronized void saveContact(String username, String nick, String avatar) {
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("nick", nick);
        values.put("avatar", avatar);
        // username is the primary key, so replace overwrites an existing contact's nick and avatar
        // instead of failing.
        db().replace(TABLE_USERS, null, values);
    }

    synchronized void deleteContact(String username) {
        db().delete(TABLE_USERS, "username = ?", new String[]{username});
    }

    synchronized Map<String, RobotUser> getRobotList() {
        Map<String, RobotUser> robots = new HashMap<>();
        Cursor c = db().rawQuery("select username from " + TABLE_ROBOTS, null);
        try {
            while (c.moveToNext()) {
                robots.put(c.getString(0), new RobotUser(c.getString(0)));
            }
        } finally {
            c.close();
        }
        return robots;
    }

    private static class DbOpenHelper extends SQLiteOpenHelper {
        DbOpenHelper(Context context, String name) {
            // Schema version 1. onUpgrade is empty, so changing this number would run no
            // migration.
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE_INVITE + " (id integer primary key autoincrement, username text, groupid text, "
                    + "groupname text, groupinviter text, reason text, time integer, status integer)");
            db.execSQL("create table " + TABLE_UNREAD + " (count integer)");
            db.execSQL("insert into " + TABLE_UNREAD + " (count) values (0)");
            db.execSQL("create table " + TABLE_USERS + " (username text primary key, nick text, avatar text)");
            db.execSQL("create table " + TABLE_ROBOTS + " (username text primary key)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
