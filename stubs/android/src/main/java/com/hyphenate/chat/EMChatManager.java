// Stand-in for the chat SDK's com.hyphenate.chat.EMChatManager: the logged-in user's conversations
// (in memory, loaded from the stub chat server's history at login), sending (attachments are uploaded
// first), saving, recalling and deleting messages, attachment download, unread counts, and the
// message listeners (called on the main thread when the poll brings new messages or events).
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final EMClient client;
    private final Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
    final CopyOnWriteArrayList<EMMessageListener> listeners = new CopyOnWriteArrayList<EMMessageListener>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    // ------------------------------------------------------------------ conversations

    /** Makes sure the logged-in user's conversations are loaded (they come from the server's history). */
    public void loadAllConversations() {
        client.ensureLoaded();
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<String, EMConversation>(conversations);
    }

    synchronized EMConversation getConversation(String id) {
        return id == null ? null : conversations.get(id);
    }

    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type,
                                                       boolean createIfNotExists) {
        if (id == null) return null;
        EMConversation c = conversations.get(id);
        if (c == null && createIfNotExists) {
            c = new EMConversation(id, type == null ? EMConversation.EMConversationType.Chat : type);
            conversations.put(id, c);
        }
        return c;
    }

    /** Removes the conversation from memory; with deleteMessages its history on the server goes too. */
    public boolean deleteConversation(String id, boolean deleteMessages) {
        EMConversation c = dropConversation(id);
        if (deleteMessages && id != null) {
            client.enqueue("/im/remove", EMJson.of("conversationId", id, "all", true));
        }
        return c != null;
    }

    synchronized EMConversation dropConversation(String id) {
        return id == null ? null : conversations.remove(id);
    }

    public EMMessage getMessage(String msgId) {
        if (msgId == null) return null;
        for (EMConversation c : getAllConversations().values()) {
            EMMessage m = c.find(msgId);
            if (m != null) return m;
        }
        return null;
    }

    public int getUnreadMessageCount() {
        int n = 0;
        for (EMConversation c : getAllConversations().values()) n += c.getUnreadMsgCount();
        return n;
    }

    public void markAllConversationsAsRead() {
        for (EMConversation c : getAllConversations().values()) c.markAllMessagesAsRead();
    }

    // ------------------------------------------------------------------ messages

    /**
     * Sends in the background: the message shows in its conversation at once (status INPROGRESS),
     * attachments are uploaded, then the server hands it to the peer or every group member. The
     * message's status callback hears the result (on a background thread).
     */
    public void sendMessage(final EMMessage msg) {
        final EMClient.Session s = client.session();
        if (msg.from == null && s != null) msg.from = s.user;
        msg.direct = EMMessage.Direct.SEND;
        msg.setStatus(EMMessage.Status.INPROGRESS);
        if (msg.type != EMMessage.Type.CMD) conversationOf(msg).add(msg);
        if (s == null || !s.alive) {
            failed(msg, new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in"));
            return;
        }
        boolean queued = s.run(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadAttachments(s, msg);
                    JSONObject answer = (JSONObject) client.rest().post("/im/send", s.token(), EMJson.of("msg", msg.toJson()));
                    if (answer != null && answer.has("time")) msg.msgTime = answer.optLong("time", msg.msgTime);
                    msg.setStatus(EMMessage.Status.SUCCESS);
                    EMCallBack cb = msg.messageStatusCallback;
                    if (cb != null) cb.onSuccess();
                } catch (HyphenateException e) {
                    failed(msg, e);
                } catch (RuntimeException e) {
                    failed(msg, new HyphenateException(EMError.GENERAL_ERROR, e.toString()));
                }
            }
        });
        if (!queued) failed(msg, new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in"));
    }

    private void failed(EMMessage msg, HyphenateException e) {
        msg.setStatus(EMMessage.Status.FAIL);
        EMCallBack cb = msg.messageStatusCallback;
        if (cb != null) cb.onError(e.getErrorCode(), e.getMessage());
    }

    private void uploadAttachments(EMClient.Session s, EMMessage msg) throws HyphenateException {
        if (!(msg.body instanceof EMFileMessageBody)) return;
        EMFileMessageBody fb = (EMFileMessageBody) msg.body;
        if (fb.remoteUrl == null) {
            fb.remoteUrl = client.rest().upload(s.token(), new File(fb.localUrl == null ? "" : fb.localUrl));
            EMCallBack cb = msg.messageStatusCallback;
            if (cb != null) cb.onProgress(100, "uploaded");
        }
        if (fb instanceof EMImageMessageBody) {
            ((EMImageMessageBody) fb).thumbnailUrl = fb.remoteUrl;
        } else if (fb instanceof EMVideoMessageBody) {
            EMVideoMessageBody vb = (EMVideoMessageBody) fb;
            if (vb.thumbnailUrl == null && vb.localThumb != null && new File(vb.localThumb).isFile()) {
                vb.thumbnailUrl = client.rest().upload(s.token(), new File(vb.localThumb));
            }
        }
    }

    /** Puts a message into its conversation (e.g. a local notice) and into the user's history on the server. */
    public void saveMessage(EMMessage msg) {
        if (msg.from == null) msg.from = client.getCurrentUser();
        conversationOf(msg).add(msg);
        client.enqueue("/im/save", EMJson.of("msg", msg.toJson()));
    }

    /**
     * Recalls a message: the server removes it from everyone's history and tells the other side
     * (onMessageRecalled). For a message someone else sent, only this user's copy goes.
     */
    public void recallMessage(EMMessage msg) throws HyphenateException {
        client.call("/im/recall", EMJson.of("msgId", msg.msgId, "conversationId", msg.conversationId()));
        EMConversation c = getConversation(msg.conversationId());
        if (c != null) c.removeLocal(msg.msgId);
    }

    /** Fetches the attachment to the body's local path in the background; the message's status callback hears progress and result. */
    public void downloadAttachment(final EMMessage msg) {
        EMClient.daemon(new Runnable() {
            @Override
            public void run() {
                EMCallBack cb = msg.messageStatusCallback;
                if (!(msg.body instanceof EMFileMessageBody)) {
                    if (cb != null) cb.onError(EMError.MESSAGE_INVALID, "message has no attachment");
                    return;
                }
                EMFileMessageBody fb = (EMFileMessageBody) msg.body;
                if (fb.localUrl == null) fb.localUrl = localFile(msg).getPath();
                try {
                    download(msg, cb);
                    if (cb != null) cb.onSuccess();
                } catch (HyphenateException e) {
                    if (cb != null) cb.onError(e.getErrorCode(), e.getMessage());
                }
            }
        }, "em-download").start();
    }

    private void download(EMMessage msg, final EMCallBack cb) throws HyphenateException {
        EMFileMessageBody fb = (EMFileMessageBody) msg.body;
        client.rest().download(fb.remoteUrl, new File(fb.localUrl), new EMRest.Progress() {
            @Override
            public void onProgress(int percent) {
                if (cb != null) cb.onProgress(percent, "");
            }
        });
        if (fb instanceof EMVideoMessageBody) {
            EMVideoMessageBody vb = (EMVideoMessageBody) fb;
            if (vb.thumbnailUrl != null && vb.localThumb != null && !new File(vb.localThumb).isFile()) {
                client.rest().download(vb.thumbnailUrl, new File(vb.localThumb), null);
            }
        }
    }

    // ------------------------------------------------------------------ used by EMClient

    private EMConversation conversationOf(EMMessage msg) {
        return getConversation(msg.conversationId(), EMConversation.typeOf(msg.chatType), true);
    }

    synchronized void clear() {
        conversations.clear();
    }

    /** The history from the server at login: one entry per conversation with its messages. */
    void loadHistory(JSONArray list, String me) {
        final List<EMMessage> pending = new ArrayList<EMMessage>();
        synchronized (this) {
            conversations.clear();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject c = list.optJSONObject(i);
                if (c == null) continue;
                EMConversation conv = new EMConversation(c.optString("id"),
                        EMConversation.EMConversationType.valueOf(c.optString("type", "Chat")));
                JSONArray msgs = c.optJSONArray("messages");
                for (int k = 0; msgs != null && k < msgs.length(); k++) {
                    JSONObject j = msgs.optJSONObject(k);
                    if (j == null) continue;
                    EMMessage m = EMMessage.fromJson(j, me);
                    if (m.direct == EMMessage.Direct.RECEIVE && placeAttachment(m)) pending.add(m);
                    conv.add(m);
                }
                conversations.put(conv.conversationId(), conv);
            }
        }
        if (pending.isEmpty()) return;
        EMClient.daemon(new Runnable() {
            @Override
            public void run() {
                for (EMMessage m : pending) autoFetch(m);
            }
        }, "em-download").start();
    }

    /** A message the poll brought: attachment paths set, images and voice fetched, stored unless CMD. */
    void received(EMMessage m) {
        m.setStatus(EMMessage.Status.SUCCESS);
        if (m.type == EMMessage.Type.CMD) return;
        m.unread = true;
        if (placeAttachment(m)) autoFetch(m);
        conversationOf(m).add(m);
    }

    /** The recalled message, taken out of its conversation (null when not here). */
    EMMessage recalled(String conversationId, String msgId) {
        EMConversation c = getConversation(conversationId);
        return c == null ? null : c.removeLocal(msgId);
    }

    /** This user's sent messages that the peer has read. */
    List<EMMessage> readByPeer(String conversationId, JSONArray ids) {
        List<EMMessage> out = new ArrayList<EMMessage>();
        EMConversation c = getConversation(conversationId);
        if (c == null || ids == null) return out;
        for (int i = 0; i < ids.length(); i++) {
            EMMessage m = c.find(ids.optString(i));
            if (m != null) out.add(m);
        }
        return out;
    }

    /**
     * Gives a received message's attachment its local paths in this user's folders. True when
     * something should be fetched at once (an image or voice file, a video's thumbnail, not yet here).
     */
    private boolean placeAttachment(EMMessage m) {
        if (!(m.body instanceof EMFileMessageBody)) return false;
        EMFileMessageBody fb = (EMFileMessageBody) m.body;
        File f = localFile(m);
        fb.localUrl = f.getPath();
        boolean here = f.isFile();
        if (fb instanceof EMImageMessageBody) {
            ((EMImageMessageBody) fb).thumbnailLocalPath = fb.localUrl;
            return !here;
        }
        if (fb instanceof EMVoiceMessageBody) return !here;
        if (fb instanceof EMVideoMessageBody) {
            EMVideoMessageBody vb = (EMVideoMessageBody) fb;
            vb.localThumb = new File(PathUtil.getInstance().getImagePath(), "thumb_" + m.msgId + ".jpg").getPath();
            return vb.thumbnailUrl != null && !new File(vb.localThumb).isFile();
        }
        return false;
    }

    /** Fetches what placeAttachment asked for; a failure leaves the attachment to downloadAttachment. */
    private void autoFetch(EMMessage m) {
        try {
            if (m.body instanceof EMVideoMessageBody) {
                EMVideoMessageBody vb = (EMVideoMessageBody) m.body;
                client.rest().download(vb.thumbnailUrl, new File(vb.localThumb), null);
            } else {
                download(m, null);
            }
        } catch (HyphenateException ignored) {
            // the row shows it as not downloaded; downloadAttachment can try again
        }
    }

    private static File localFile(EMMessage m) {
        PathUtil p = PathUtil.getInstance();
        File dir;
        switch (m.type) {
            case IMAGE:
                dir = p.getImagePath();
                break;
            case VOICE:
                dir = p.getVoicePath();
                break;
            case VIDEO:
                dir = p.getVideoPath();
                break;
            default:
                dir = p.getFilePath();
        }
        String name = ((EMFileMessageBody) m.body).fileName;
        if (name == null || name.isEmpty()) name = "file";
        return new File(dir, m.msgId + "_" + name.replace('/', '_'));
    }
}
