// Stand-in for the chat SDK's com.hyphenate.chat.EMConversation: the messages with one peer, group
// or chat room, in time order, with unread counts. Reads and deletions are also sent to the stub chat
// server, which keeps each user's history.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps one conversation's messages in a single in-memory list, which add keeps in time order and
 * in which a message with an existing id replaces the old one. Every read and change of the list
 * happens under this object's lock. Unlike the SDK, which reads history from a local database,
 * loadMoreMsgFromDB only slices this list, and a startMsgId that is not in it yields an empty
 * page.
 */
public class EMConversation {

    public enum EMConversationType {
        Chat, GroupChat, ChatRoom
    }

    private final String id;
    private final EMConversationType type;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();

    EMConversation(String id, EMConversationType type) {
        this.id = id;
        this.type = type;
    }

    static EMConversationType typeOf(EMMessage.ChatType chatType) {
        switch (chatType) {
            case GroupChat:
                return EMConversationType.GroupChat;
            case ChatRoom:
                return EMConversationType.ChatRoom;
            default:
                return EMConversationType.Chat;
        }
    }

    public String conversationId() {
        return id;
    }

    public EMConversationType getType() {
        return type;
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }

    public synchronized int getAllMsgCount() {
        return messages.size();
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        int n = 0;
        for (EMMessage m : messages) if (m.unread && m.direct == EMMessage.Direct.RECEIVE) n++;
        return n;
    }

    public void markAllMessagesAsRead() {
        List<String> ids = new ArrayList<String>();
        synchronized (this) {
            for (EMMessage m : messages) {
                if (m.unread) {
                    m.unread = false;
                    ids.add(m.msgId);
                }
            }
        }
        sendRead(ids);
    }

    public void markMessageAsRead(String msgId) {
        List<String> ids = new ArrayList<String>();
        synchronized (this) {
            EMMessage m = find(msgId);
            if (m != null && m.unread) {
                m.unread = false;
                ids.add(msgId);
            }
        }
        sendRead(ids);
    }

    private void sendRead(List<String> ids) {
        if (!ids.isEmpty()) {
            EMClient.getInstance().enqueue("/im/read", EMJson.of("conversationId", id, "msgIds", new org.json.JSONArray(ids)));
        }
    }

    public void removeMessage(String msgId) {
        if (removeLocal(msgId) != null) {
            EMClient.getInstance().enqueue("/im/remove",
                    EMJson.of("conversationId", id, "msgIds", new org.json.JSONArray().put(msgId)));
        }
    }

    public void clearAllMessages() {
        synchronized (this) {
            messages.clear();
        }
        EMClient.getInstance().enqueue("/im/remove", EMJson.of("conversationId", id, "all", true));
    }

    /**
     * Up to pageSize messages older than startMsgId (the newest ones when startMsgId is null or
     * empty), oldest first.
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = messages.size();
        if (startMsgId != null && !startMsgId.isEmpty()) {
            end = 0;
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).msgId.equals(startMsgId)) {
                    end = i;
                    break;
                }
            }
        }
        int start = Math.max(0, end - Math.max(pageSize, 0));
        return new ArrayList<EMMessage>(messages.subList(start, end));
    }

    // ------------------------------------------------------------------ used by the chat manager

    synchronized EMMessage find(String msgId) {
        for (EMMessage m : messages) if (m.msgId.equals(msgId)) return m;
        return null;
    }

    /** Inserts in time order; a message already present (same id) is replaced. */
    synchronized void add(EMMessage msg) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).msgId.equals(msg.msgId)) {
                messages.set(i, msg);
                return;
            }
        }
        int i = messages.size();
        while (i > 0 && messages.get(i - 1).msgTime > msg.msgTime) i--;
        messages.add(i, msg);
    }

    synchronized EMMessage removeLocal(String msgId) {
        Iterator<EMMessage> it = messages.iterator();
        while (it.hasNext()) {
            EMMessage m = it.next();
            if (m.msgId.equals(msgId)) {
                it.remove();
                return m;
            }
        }
        return null;
    }
}
