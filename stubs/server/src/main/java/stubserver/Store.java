package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * In-memory state of the stub server, shared by the app backend (AppApi, /api/) and the chat service
 * (ChatApi, /im/). Every public method is synchronized; callers may read the returned objects' fields.
 *
 * For ChatApi:
 *   User userByImId(String imId)                   the user whose IM id (= user id) this is, or null
 *   boolean checkImLogin(String imId, String pwd)  IM credentials handed out at login
 *   List<String> friendIds(String userId)          ids of the user's friends
 *   boolean areFriends(String a, String b)
 *   void addFriendRequest(String from, String to, String reason)  (contactManager().addContact)
 *   void acceptFriendRequest(String me, String from) / declineFriendRequest(String me, String from)
 *   void removeFriend(String a, String b)
 *   Group group(String groupId)                    or null
 *   List<String> groupMemberIds(String groupId)    owner first; empty when no such group
 *   List<String> groupIdsOf(String userId)
 *   boolean isMember(String groupId, String userId)
 *   boolean isMutedIn(String groupId, String userId)  muted one by one, or mute-all and not owner/manager
 *   String saveUpload(byte[] bytes, String contentType, String ext) / String fileUrl(String name)
 *                                                  keep a file and get the URL /files/ serves it under
 */
public class Store {

    public static class User {
        public String id;          // user id = IM id
        public String phone;
        public String password;    // app password ("" until set)
        public String imPassword;  // IM password issued at login
        public String nick;
        public String portrait;    // URL
        public String accountId;   // "id_card", the account number shown in the app
        public long created = System.currentTimeMillis();
    }

    public static class Friend {
        public String remark = "";
        public int star = 2;       // 1 = starred
        public int shield = 2;     // 1 = notifications muted
    }

    public static class FriendRequest {
        public String from;
        public String to;
        public String reason;
    }

    public static class Member {
        public String userId;
        public String nickname = "";
        public String inviter = "";
        public String memberId;    // groupuser_id
        public long joined = System.currentTimeMillis();
    }

    public static class Group {
        public String id;
        public String name;
        public String portrait;
        public int type;           // 1 public, 2 private
        public String ownerId;
        public Set<String> managers = new LinkedHashSet<>();
        public Map<String, Member> members = new LinkedHashMap<>();
        public boolean muteAll;
        public Set<String> muted = new LinkedHashSet<>();
        public String notice = "";
        public long created = System.currentTimeMillis();
        public Map<String, Set<String>> focus = new LinkedHashMap<>();  // user -> members followed
        public Set<String> pingbi = new LinkedHashSet<>();             // users who muted this group
    }

    public static class Phiz {
        public String id;
        public String url;
        public String size;
    }

    public static class SmsSession {
        public String phone;
        public String code;
        public boolean verified;
    }

    public static class Upload {
        public byte[] bytes;
        public String contentType;
        public String ext = "";
    }

    private final SecureRandom random = new SecureRandom();
    private long seq = 1000;

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();           // token -> user id
    public final Map<String, SmsSession> sms = new LinkedHashMap<>();          // session id -> session
    public final Map<String, String> lastSms = new LinkedHashMap<>();          // phone -> last code
    public final Map<String, Map<String, Friend>> friends = new LinkedHashMap<>();
    public final List<FriendRequest> requests = new ArrayList<>();
    public final Map<String, Set<String>> pinned = new LinkedHashMap<>();      // user -> "kind:id"
    public final List<String[]> reports = new ArrayList<>();                  // reporter, target, reasons, text, kind
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Map<String, List<Phiz>> phiz = new LinkedHashMap<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    public final List<String> adverts = new ArrayList<>();                    // upload names of advert pictures
    public int appVersionCode = 1;                                             // newest app build offered
    public String appVersionName = "1.0";
    public String appUrl;                                                      // upload name of that build's APK
    public String appContent = "";
    public String baseUrl = "http://127.0.0.1:8765";                          // set by StubServer.start()

    public synchronized String nextId() {
        return String.valueOf(++seq);
    }

    // ---------------------------------------------------------------- users, tokens, SMS

    public synchronized String sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        String session = UUID.randomUUID().toString();
        SmsSession s = new SmsSession();
        s.phone = phone;
        s.code = code;
        sms.put(session, s);
        lastSms.put(phone, code);
        System.out.println("[stub-server] SMS to " + phone + ": code " + code);
        return session;
    }

    public synchronized String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    /** True when the code matches; the session is then marked verified. */
    public synchronized boolean verifySms(String session, String code) {
        SmsSession s = sms.get(session);
        if (s == null || code == null || !s.code.equals(code.trim())) return false;
        s.verified = true;
        return true;
    }

    /** True once (then the verification is used up) when the phone passed an SMS check. */
    public synchronized boolean takeVerified(String phone) {
        for (Map.Entry<String, SmsSession> e : sms.entrySet()) {
            if (e.getValue().verified && e.getValue().phone.equals(phone)) {
                sms.remove(e.getKey());
                return true;
            }
        }
        return false;
    }

    public synchronized User createUser(String phone, String password) {
        User u = new User();
        u.id = UUID.randomUUID().toString().replace("-", "");
        u.phone = phone;
        u.password = password == null ? "" : password;
        u.imPassword = UUID.randomUUID().toString().replace("-", "");
        u.nick = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        u.portrait = "";
        String acc;
        do {
            acc = String.valueOf(10000000 + random.nextInt(90000000));
        } while (userByAccount(acc) != null);
        u.accountId = acc;
        users.put(u.id, u);
        friends.put(u.id, new LinkedHashMap<String, Friend>());
        return u;
    }

    public synchronized User userByPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    public synchronized User userByAccount(String acc) {
        for (User u : users.values()) if (u.accountId.equalsIgnoreCase(acc)) return u;
        return null;
    }

    public synchronized User user(String id) {
        return id == null ? null : users.get(id);
    }

    public synchronized User userByImId(String imId) {
        return user(imId);
    }

    public synchronized boolean checkImLogin(String imId, String password) {
        User u = user(imId);
        return u != null && u.imPassword.equals(password);
    }

    public synchronized String newToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.id);
        return t;
    }

    public synchronized User userByToken(String token) {
        return token == null ? null : user(tokens.get(token));
    }

    // ---------------------------------------------------------------- friends

    public synchronized List<String> friendIds(String userId) {
        Map<String, Friend> m = friends.get(userId);
        return m == null ? new ArrayList<String>() : new ArrayList<>(m.keySet());
    }

    public synchronized boolean areFriends(String a, String b) {
        Map<String, Friend> m = friends.get(a);
        return m != null && m.containsKey(b);
    }

    public synchronized Friend friend(String me, String other) {
        Map<String, Friend> m = friends.get(me);
        return m == null ? null : m.get(other);
    }

    public synchronized void addFriendRequest(String from, String to, String reason) {
        if (user(from) == null || user(to) == null || from.equals(to) || areFriends(from, to)) return;
        for (FriendRequest r : requests) {
            if (r.from.equals(from) && r.to.equals(to)) {
                r.reason = reason == null ? "" : reason;
                return;
            }
        }
        FriendRequest r = new FriendRequest();
        r.from = from;
        r.to = to;
        r.reason = reason == null ? "" : reason;
        requests.add(r);
    }

    public synchronized List<FriendRequest> requestsTo(String me) {
        List<FriendRequest> out = new ArrayList<>();
        for (FriendRequest r : requests) if (r.to.equals(me)) out.add(r);
        return out;
    }

    /** Makes the two friends when "from" asked "me"; false when there was no such request. */
    public synchronized boolean acceptFriendRequest(String me, String from) {
        if (!removeRequest(from, me)) return areFriends(me, from);
        removeRequest(me, from);
        friends.get(me).put(from, new Friend());
        friends.get(from).put(me, new Friend());
        return true;
    }

    public synchronized boolean declineFriendRequest(String me, String from) {
        return removeRequest(from, me);
    }

    private boolean removeRequest(String from, String to) {
        for (int i = 0; i < requests.size(); i++) {
            FriendRequest r = requests.get(i);
            if (r.from.equals(from) && r.to.equals(to)) {
                requests.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized void removeFriend(String a, String b) {
        if (friends.containsKey(a)) friends.get(a).remove(b);
        if (friends.containsKey(b)) friends.get(b).remove(a);
    }

    public synchronized Set<String> pins(String userId) {
        Set<String> s = pinned.get(userId);
        if (s == null) {
            s = new LinkedHashSet<>();
            pinned.put(userId, s);
        }
        return s;
    }

    // ---------------------------------------------------------------- groups

    public synchronized Group group(String groupId) {
        return groupId == null ? null : groups.get(groupId);
    }

    public synchronized Group createGroup(String ownerId, String name, String portrait, int type) {
        Group g = new Group();
        g.id = String.valueOf(100000000000L + random.nextInt(900000000)) + nextId();
        g.name = name;
        g.portrait = portrait;
        g.type = type;
        g.ownerId = ownerId;
        groups.put(g.id, g);
        addMember(g, ownerId, "");
        return g;
    }

    public synchronized void addMember(Group g, String userId, String inviter) {
        if (g.members.containsKey(userId)) return;
        Member m = new Member();
        m.userId = userId;
        m.inviter = inviter;
        m.memberId = nextId();
        g.members.put(userId, m);
    }

    public synchronized void removeMember(Group g, String userId) {
        g.members.remove(userId);
        g.managers.remove(userId);
        g.muted.remove(userId);
        g.focus.remove(userId);
        g.pingbi.remove(userId);
        for (Set<String> f : g.focus.values()) f.remove(userId);
    }

    public synchronized List<String> groupMemberIds(String groupId) {
        Group g = group(groupId);
        return g == null ? new ArrayList<String>() : new ArrayList<>(g.members.keySet());
    }

    public synchronized List<String> groupIdsOf(String userId) {
        List<String> out = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.containsKey(userId)) out.add(g.id);
        return out;
    }

    public synchronized boolean isMember(String groupId, String userId) {
        Group g = group(groupId);
        return g != null && g.members.containsKey(userId);
    }

    public synchronized boolean isMutedIn(String groupId, String userId) {
        Group g = group(groupId);
        if (g == null) return false;
        if (g.muted.contains(userId)) return true;
        return g.muteAll && !userId.equals(g.ownerId) && !g.managers.contains(userId);
    }

    // ---------------------------------------------------------------- stickers, uploads

    public synchronized List<Phiz> phizOf(String userId) {
        List<Phiz> l = phiz.get(userId);
        if (l == null) {
            l = new ArrayList<>();
            phiz.put(userId, l);
        }
        return l;
    }

    public synchronized String saveUpload(byte[] bytes, String contentType, String ext) {
        Upload u = new Upload();
        u.bytes = bytes;
        u.contentType = contentType;
        u.ext = ext == null ? "" : ext;
        String name = UUID.randomUUID().toString().replace("-", "") + (ext == null ? "" : ext);
        uploads.put(name, u);
        return name;
    }

    /** URL under which /files/ serves an upload ("" for no name). */
    public synchronized String fileUrl(String name) {
        return name == null || name.isEmpty() ? "" : baseUrl + "/files/" + name;
    }

    public synchronized Upload upload(String name) {
        return uploads.get(name);
    }
}
