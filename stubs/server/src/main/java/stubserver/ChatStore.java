package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The chat service's state (the stand-in for the chat SDK's cloud), beside the backend's Store: the
 * chat sessions, each user's message history (a copy per user and conversation, so a user who logs
 * in again gets it back), the events waiting for each user's poll (new messages and CMD messages,
 * read receipts, recalls, answers to friend requests), blacklists, chat rooms and push nicknames.
 * Users, friends and groups are the Store's: a backend change (friend removed, member kicked,
 * group dissolved) shows in the next poll. Every method locks the Store (one lock for both sides).
 *
 * Messages are the SDK stand-in's JSON: {"id","from","to","type":"TXT|IMAGE|VIDEO|LOCATION|VOICE|FILE|CMD",
 * "chatType":"Chat|GroupChat|ChatRoom","time","body":{…},"attrs":{…}} plus the per-copy flag
 * "unread". Errors are ChatError with the SDK's EMError numbers.
 */
public class ChatStore {

    /** A refused request; code is the chat SDK's error number. */
    public static class ChatError extends RuntimeException {
        public final int code;

        public ChatError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final int GENERAL_ERROR = 1;
    static final int USER_NOT_LOGIN = 201;
    static final int USER_AUTHENTICATION_FAILED = 202;
    static final int USER_ALREADY_EXIST = 203;
    static final int USER_NOT_FOUND = 204;
    static final int USER_ILLEGAL_ARGUMENT = 205;
    static final int USER_LOGIN_ANOTHER_DEVICE = 206;
    static final int USER_REMOVED = 207;
    static final int USER_PERMISSION_DENIED = 210;
    static final int USER_MUTED = 215;
    static final int MESSAGE_INVALID = 500;
    static final int GROUP_NOT_JOINED = 602;
    static final int GROUP_PERMISSION_DENIED = 603;
    static final int GROUP_NOT_EXIST = 605;

    private static final Map<Store, ChatStore> ALL = new WeakHashMap<>();

    /** The chat state that goes with a Store (made on first use): ChatApi and tests share it. */
    public static ChatStore of(Store store) {
        synchronized (ALL) {
            ChatStore c = ALL.get(store);
            if (c == null) {
                c = new ChatStore(store);
                ALL.put(store, c);
            }
            return c;
        }
    }

    private static class Conv {
        final String id;
        final String type;
        final List<JsonObject> messages = new ArrayList<>();

        Conv(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    private final Store store;
    private final Map<String, String> tokens = new HashMap<>();              // token -> user
    private final Map<String, String> currentToken = new HashMap<>();        // user -> newest token
    private final Map<String, String> accounts = new LinkedHashMap<>();      // chat-only accounts (createAccount)
    private final Map<String, Map<String, Conv>> boxes = new HashMap<>();    // user -> conversation id -> copy
    private final Map<String, List<JsonObject>> events = new HashMap<>();    // user -> waiting events
    private final Map<String, Set<String>> blocked = new HashMap<>();        // user -> senders refused
    private final Map<String, Set<String>> rooms = new HashMap<>();          // chat room -> members
    private final Map<String, String> pushNicks = new HashMap<>();
    private final Set<Store.FriendRequest> handedOver = Collections.newSetFromMap(new IdentityHashMap<>()); // told to their receiver

    private ChatStore(Store store) {
        this.store = store;
    }

    // ------------------------------------------------------------------ accounts and sessions

    private boolean exists(String user) {
        return user != null && (store.userByImId(user) != null || accounts.containsKey(user));
    }

    /** Checks the IM credentials the backend issued (or a createAccount account); returns a new token. */
    public String login(String user, String password) {
        synchronized (store) {
            if (user == null || user.isEmpty()) throw new ChatError(USER_ILLEGAL_ARGUMENT, "empty user name");
            if (!exists(user)) throw new ChatError(USER_NOT_FOUND, "user not found");
            boolean ok = store.checkImLogin(user, password)
                    || (accounts.containsKey(user) && accounts.get(user).equals(password));
            if (!ok) throw new ChatError(USER_AUTHENTICATION_FAILED, "wrong user name or password");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, user);
            currentToken.put(user, token);
            return token;
        }
    }

    public void logout(String token) {
        synchronized (store) {
            String user = tokens.remove(token);
            if (user != null && token.equals(currentToken.get(user))) currentToken.remove(user);
        }
    }

    /** The user of a session token; a token replaced by a newer login is refused with 206. */
    public String userOf(String token) {
        synchronized (store) {
            String user = token == null ? null : tokens.get(token);
            if (user == null) throw new ChatError(USER_NOT_LOGIN, "not logged in");
            if (!exists(user)) throw new ChatError(USER_REMOVED, "user removed");
            if (!token.equals(currentToken.get(user))) throw new ChatError(USER_LOGIN_ANOTHER_DEVICE, "logged in on another device");
            return user;
        }
    }

    public void createAccount(String user, String password) {
        synchronized (store) {
            if (user == null || !user.matches("[A-Za-z0-9_.-]+")) throw new ChatError(USER_ILLEGAL_ARGUMENT, "illegal user name");
            if (password == null || password.isEmpty()) throw new ChatError(USER_ILLEGAL_ARGUMENT, "empty password");
            if (exists(user)) throw new ChatError(USER_ALREADY_EXIST, "user already exists");
            accounts.put(user, password);
        }
    }

    public void setPushNick(String user, String nick) {
        synchronized (store) {
            pushNicks.put(user, nick);
        }
    }

    /** The nickname the user's push notifications show (null when never set). */
    public String pushNick(String user) {
        synchronized (store) {
            return pushNicks.get(user);
        }
    }

    // ------------------------------------------------------------------ state: history, contacts, groups

    /**
     * Everything a client loads at login: its history plus the contact / group state, and as
     * "invites" who asked the user to be friends while no client of the user was told of it.
     */
    public JsonObject sync(String user) {
        synchronized (store) {
            JsonArray invites = new JsonArray();
            for (Store.FriendRequest r : store.requestsTo(user)) if (!handedOver.contains(r)) invites.add(r.from);
            JsonArray convs = new JsonArray();
            for (Conv c : box(user).values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id);
                o.addProperty("type", c.type);
                JsonArray msgs = new JsonArray();
                for (JsonObject m : c.messages) msgs.add(m.deepCopy());
                o.add("messages", msgs);
                convs.add(o);
            }
            JsonObject out = new JsonObject();
            out.add("conversations", convs);
            out.add("invites", invites);
            JsonObject state = state(user);
            out.add("state", state);
            out.addProperty("sig", sig(state));
            return out;
        }
    }

    /** The waiting events (then gone), and the contact / group state when it differs from sig. */
    public JsonObject poll(String user, long sig) {
        synchronized (store) {
            JsonObject out = new JsonObject();
            JsonArray evs = new JsonArray();
            List<JsonObject> waiting = events.remove(user);
            if (waiting != null) for (JsonObject e : waiting) evs.add(e);
            out.add("events", evs);
            JsonObject state = state(user);
            long now = sig(state);
            if (now != sig) {
                out.add("state", state);
                out.addProperty("sig", now);
            }
            return out;
        }
    }

    private static long sig(JsonObject state) {
        long h = 1125899906842597L;
        String s = state.toString();
        for (int i = 0; i < s.length(); i++) h = 31 * h + s.charAt(i);
        return h == 0 ? 1 : h;
    }

    private JsonObject state(String user) {
        JsonObject st = new JsonObject();
        JsonArray contacts = new JsonArray();
        for (String f : store.friendIds(user)) contacts.add(f);
        st.add("contacts", contacts);
        JsonArray requests = new JsonArray();
        for (Store.FriendRequest r : store.requestsTo(user)) {
            handedOver.add(r);
            JsonObject o = new JsonObject();
            o.addProperty("from", r.from);
            o.addProperty("reason", r.reason);
            requests.add(o);
        }
        st.add("requests", requests);
        JsonArray groups = new JsonArray();
        for (String gid : store.groupIdsOf(user)) groups.add(groupJson(store.group(gid)));
        st.add("groups", groups);
        return st;
    }

    private static JsonObject groupJson(Store.Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name);
        o.addProperty("owner", g.ownerId);
        o.add("admins", strings(g.managers));
        o.add("members", strings(g.members.keySet()));
        o.addProperty("muteAll", g.muteAll);
        o.add("muted", strings(g.muted));
        return o;
    }

    private static JsonArray strings(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    // ------------------------------------------------------------------ messages

    /**
     * Sends msg from user: to the peer, to every other group member or to the chat room's members.
     * Non-CMD messages go into the sender's and each receiver's history. Returns the message time.
     */
    public long send(String user, JsonObject msg) {
        synchronized (store) {
            String id = str(msg, "id");
            String to = str(msg, "to");
            String type = str(msg, "type");
            String chatType = msg.has("chatType") ? str(msg, "chatType") : "Chat";
            if (id.isEmpty() || to.isEmpty() || type.isEmpty()) throw new ChatError(MESSAGE_INVALID, "message without id, receiver or type");
            msg.addProperty("from", user);
            msg.addProperty("chatType", chatType);
            if (!msg.has("time")) msg.addProperty("time", System.currentTimeMillis());
            boolean cmd = "CMD".equals(type);
            List<String> receivers = new ArrayList<>();
            if ("GroupChat".equals(chatType)) {
                Store.Group g = store.group(to);
                if (g == null) throw new ChatError(GROUP_NOT_EXIST, "group does not exist");
                if (!g.members.containsKey(user)) throw new ChatError(GROUP_NOT_JOINED, "not a member of this group");
                if (!cmd && store.isMutedIn(to, user)) throw new ChatError(USER_MUTED, "muted in this group");
                for (String m : store.groupMemberIds(to)) if (!m.equals(user) && !isBlocked(m, user)) receivers.add(m);
            } else if ("ChatRoom".equals(chatType)) {
                Set<String> room = rooms.get(to);
                if (room == null) {
                    room = new LinkedHashSet<>();
                    rooms.put(to, room);
                }
                room.add(user);
                for (String m : room) if (!m.equals(user)) receivers.add(m);
            } else {
                if (!exists(to)) throw new ChatError(USER_NOT_FOUND, "receiver not found");
                if (isBlocked(to, user)) throw new ChatError(USER_PERMISSION_DENIED, "the receiver has blocked you");
                receivers.add(to);
            }
            boolean keep = !cmd && !"ChatRoom".equals(chatType);
            if (keep) {
                JsonObject mine = copy(msg, false);
                put(user, to, chatType, mine);
            }
            for (String r : receivers) {
                JsonObject theirs = copy(msg, true);
                JsonObject body = theirs.getAsJsonObject("body");
                if (body != null) {
                    body.remove("local");
                    body.remove("thumbLocal");
                }
                if (keep) put(r, "Chat".equals(chatType) ? user : to, chatType, theirs);
                JsonObject ev = new JsonObject();
                ev.addProperty("kind", "message");
                ev.add("msg", theirs.deepCopy());
                event(r, ev);
            }
            return msg.get("time").getAsLong();
        }
    }

    /** The system account the group notices come from (the app's ApiConstValue.userAdminid). */
    public static final String SYSTEM = "系统管理员";

    /**
     * Sends user a group notice from the system account: a TXT message whose text is the JSON the
     * app reads as GroupNotifyBean {group_id, group_name, group_portrait, msg}, encrypted as the
     * app's AesUtils encrypts chat text. It goes into user's history and his next poll.
     */
    public void groupNotice(String user, Store.Group g, String text) {
        synchronized (store) {
            JsonObject notice = new JsonObject();
            notice.addProperty("group_id", g.id);
            notice.addProperty("group_name", g.name);
            notice.addProperty("group_portrait", store.fileUrl(g.portrait));
            notice.addProperty("msg", text);
            JsonObject body = new JsonObject();
            body.addProperty("text", ChatText.encrypt(notice.toString()));
            JsonObject msg = new JsonObject();
            msg.addProperty("id", UUID.randomUUID().toString());
            msg.addProperty("from", SYSTEM);
            msg.addProperty("to", user);
            msg.addProperty("type", "TXT");
            msg.addProperty("chatType", "Chat");
            msg.addProperty("time", System.currentTimeMillis());
            msg.add("body", body);
            msg.add("attrs", new JsonObject());
            JsonObject theirs = copy(msg, true);
            put(user, SYSTEM, "Chat", theirs);
            JsonObject ev = new JsonObject();
            ev.addProperty("kind", "message");
            ev.add("msg", theirs.deepCopy());
            event(user, ev);
        }
    }

    /** Keeps a message (a local notice) in user's history only. */
    public void save(String user, JsonObject msg) {
        synchronized (store) {
            String from = str(msg, "from");
            String to = str(msg, "to");
            String chatType = msg.has("chatType") ? str(msg, "chatType") : "Chat";
            if (str(msg, "id").isEmpty() || to.isEmpty()) throw new ChatError(MESSAGE_INVALID, "message without id or receiver");
            if (from.isEmpty()) msg.addProperty("from", from = user);
            String conv = !"Chat".equals(chatType) || user.equals(from) ? to : from;
            put(user, conv, chatType, msg.deepCopy());
        }
    }

    /** Marks messages of user's conversation read; the senders of one-to-one messages get a read receipt. */
    public void read(String user, String conversationId, List<String> msgIds) {
        synchronized (store) {
            Conv c = box(user).get(conversationId);
            if (c == null) return;
            Map<String, List<String>> receipts = new LinkedHashMap<>();
            for (JsonObject m : c.messages) {
                String id = str(m, "id");
                if (msgIds != null && !msgIds.contains(id)) continue;
                if (m.has("unread") && m.get("unread").getAsBoolean()) {
                    m.addProperty("unread", false);
                    String from = str(m, "from");
                    if ("Chat".equals(c.type) && !from.equals(user)) {
                        List<String> l = receipts.get(from);
                        if (l == null) receipts.put(from, l = new ArrayList<>());
                        l.add(id);
                    }
                }
            }
            for (Map.Entry<String, List<String>> e : receipts.entrySet()) {
                JsonObject ev = new JsonObject();
                ev.addProperty("kind", "read");
                ev.addProperty("conversationId", user);
                ev.add("msgIds", strings(e.getValue()));
                event(e.getKey(), ev);
            }
        }
    }

    /** Deletes messages (or, with msgIds null, the whole conversation) from user's history. */
    public void remove(String user, String conversationId, List<String> msgIds) {
        synchronized (store) {
            Map<String, Conv> box = box(user);
            if (msgIds == null) {
                box.remove(conversationId);
                return;
            }
            Conv c = box.get(conversationId);
            if (c == null) return;
            Iterator<JsonObject> it = c.messages.iterator();
            while (it.hasNext()) if (msgIds.contains(str(it.next(), "id"))) it.remove();
        }
    }

    /**
     * Recalls a message: its sender takes it out of every history and the others get a recall
     * event; anyone else only drops it from their own history.
     */
    public void recall(String user, String msgId) {
        synchronized (store) {
            JsonObject found = null;
            for (Conv c : box(user).values()) {
                for (JsonObject m : c.messages) if (str(m, "id").equals(msgId)) found = m;
            }
            if (found == null) throw new ChatError(MESSAGE_INVALID, "no such message");
            boolean mine = str(found, "from").equals(user);
            for (Map.Entry<String, Map<String, Conv>> b : boxes.entrySet()) {
                if (!mine && !b.getKey().equals(user)) continue;
                for (Conv c : b.getValue().values()) {
                    Iterator<JsonObject> it = c.messages.iterator();
                    while (it.hasNext()) {
                        if (!str(it.next(), "id").equals(msgId)) continue;
                        it.remove();
                        if (!b.getKey().equals(user)) {
                            JsonObject ev = new JsonObject();
                            ev.addProperty("kind", "recall");
                            ev.addProperty("conversationId", c.id);
                            ev.addProperty("msgId", msgId);
                            event(b.getKey(), ev);
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ contacts

    /** user asks other to become friends (other's poll shows the request). */
    public void addContact(String user, String other, String reason) {
        synchronized (store) {
            if (!exists(other)) throw new ChatError(USER_NOT_FOUND, "user not found");
            if (other.equals(user)) throw new ChatError(USER_ILLEGAL_ARGUMENT, "cannot add yourself");
            if (store.areFriends(user, other)) throw new ChatError(GENERAL_ERROR, "already friends");
            store.addFriendRequest(user, other, reason);
        }
    }

    /** user accepts from's friend request (the backend may already have made them friends). */
    public void acceptContact(String user, String from) {
        synchronized (store) {
            if (!exists(from)) throw new ChatError(USER_NOT_FOUND, "user not found");
            if (!store.acceptFriendRequest(user, from)) throw new ChatError(GENERAL_ERROR, "no friend request from this user");
            contactEvent(from, "accepted", user);
        }
    }

    public void declineContact(String user, String from) {
        synchronized (store) {
            if (!exists(from)) throw new ChatError(USER_NOT_FOUND, "user not found");
            store.declineFriendRequest(user, from);
            contactEvent(from, "declined", user);
        }
    }

    /** Ends the friendship and drops user's conversation with other. */
    public void deleteContact(String user, String other) {
        synchronized (store) {
            if (!exists(other)) throw new ChatError(USER_NOT_FOUND, "user not found");
            store.removeFriend(user, other);
            box(user).remove(other);
        }
    }

    /** user refuses other's messages; with both, other refuses user's too. */
    public void block(String user, String other, boolean both) {
        synchronized (store) {
            if (!exists(other)) throw new ChatError(USER_NOT_FOUND, "user not found");
            blockedBy(user).add(other);
            if (both) blockedBy(other).add(user);
        }
    }

    private boolean isBlocked(String receiver, String sender) {
        Set<String> s = blocked.get(receiver);
        return s != null && s.contains(sender);
    }

    private Set<String> blockedBy(String user) {
        Set<String> s = blocked.get(user);
        if (s == null) blocked.put(user, s = new LinkedHashSet<>());
        return s;
    }

    private void contactEvent(String to, String what, String user) {
        JsonObject ev = new JsonObject();
        ev.addProperty("kind", "contact");
        ev.addProperty("event", what);
        ev.addProperty("username", user);
        event(to, ev);
    }

    // ------------------------------------------------------------------ groups and rooms

    /** The owner makes target a group admin (or takes it back); returns the group. */
    public JsonObject setAdmin(String user, String groupId, String target, boolean add) {
        synchronized (store) {
            Store.Group g = group(groupId);
            if (!user.equals(g.ownerId)) throw new ChatError(GROUP_PERMISSION_DENIED, "only the owner may change admins");
            if (!g.members.containsKey(target)) throw new ChatError(GROUP_NOT_JOINED, "not a member of this group");
            if (add) g.managers.add(target);
            else g.managers.remove(target);
            return groupJson(g);
        }
    }

    /** The owner or an admin answers applicant's application to join; returns the group. */
    public JsonObject answerApplication(String user, String groupId, String applicant, boolean accept) {
        synchronized (store) {
            Store.Group g = group(groupId);
            if (!user.equals(g.ownerId) && !g.managers.contains(user)) throw new ChatError(GROUP_PERMISSION_DENIED, "only the owner or an admin may answer");
            if (!exists(applicant)) throw new ChatError(USER_NOT_FOUND, "user not found");
            if (accept) store.addMember(g, applicant, user);
            return groupJson(g);
        }
    }

    /** user answers inviter's invitation into groupId; returns the group. */
    public JsonObject answerInvitation(String user, String groupId, String inviter, boolean accept) {
        synchronized (store) {
            Store.Group g = group(groupId);
            if (!g.members.containsKey(inviter)) throw new ChatError(GROUP_PERMISSION_DENIED, "the inviter is not in this group");
            if (accept) store.addMember(g, user, inviter);
            return groupJson(g);
        }
    }

    public void leaveRoom(String user, String roomId) {
        synchronized (store) {
            Set<String> room = rooms.get(roomId);
            if (room != null) room.remove(user);
        }
    }

    private Store.Group group(String groupId) {
        Store.Group g = store.group(groupId);
        if (g == null) throw new ChatError(GROUP_NOT_EXIST, "group does not exist");
        return g;
    }

    // ------------------------------------------------------------------ helpers

    private Map<String, Conv> box(String user) {
        Map<String, Conv> b = boxes.get(user);
        if (b == null) boxes.put(user, b = new LinkedHashMap<>());
        return b;
    }

    private void put(String user, String convId, String chatType, JsonObject msg) {
        Map<String, Conv> b = box(user);
        Conv c = b.get(convId);
        if (c == null) b.put(convId, c = new Conv(convId, chatType));
        String id = str(msg, "id");
        for (int i = 0; i < c.messages.size(); i++) {
            if (str(c.messages.get(i), "id").equals(id)) {
                c.messages.set(i, msg);
                return;
            }
        }
        c.messages.add(msg);
    }

    private void event(String user, JsonObject ev) {
        List<JsonObject> l = events.get(user);
        if (l == null) events.put(user, l = new ArrayList<>());
        l.add(ev);
    }

    private static JsonObject copy(JsonObject msg, boolean forReceiver) {
        JsonObject c = msg.deepCopy();
        c.addProperty("status", "SUCCESS");
        c.addProperty("unread", forReceiver);
        c.remove("direct");
        return c;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
