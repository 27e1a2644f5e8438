package com.hyphenate.chatuidemo.db;

import android.content.ContentValues;
import android.content.Context;

import com.hyphenate.chatuidemo.domain.InviteMessage;

import java.util.List;

/**
 * Invitations and join requests received from the chat service, in the current user's database.
 */
public class InviteMessgeDao {

    public InviteMessgeDao(Context context) {
    }

    /** Stores the message and returns its row id (also set on the message). */
    public int saveMessage(InviteMessage message) {
        return DemoDBManager.getInstance().saveMessage(message);
    }

    public void updateMessage(int msgId, ContentValues values) {
        DemoDBManager.getInstance().updateMessage(msgId, values);
    }

    /** Oldest first. */
    public List<InviteMessage> getMessagesList() {
        return DemoDBManager.getInstance().getMessagesList();
    }

    public void deleteMessage(String from) {
        DemoDBManager.getInstance().deleteMessage(from);
    }

    public int getUnreadMessagesCount() {
        return DemoDBManager.getInstance().getUnreadNotifyCount();
    }

    public void saveUnreadMessageCount(int count) {
        DemoDBManager.getInstance().setUnreadNotifyCount(count);
    }
}
