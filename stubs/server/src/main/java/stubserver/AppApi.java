package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app backend: every endpoint of the app's RequestBuilderUtil under /api/&lt;name&gt; (name = the
 * factory's name without "request"), the image upload /api/upload and the uploaded files under
 * /files/&lt;name&gt;. Parameters come as query string, url-encoded form or multipart form (xUtils
 * RequestParams). Every answer is {"code":…,"message":…,"data":…} as the app's callers read it.
 * Members added by someone else, kicked members and the members of a disbanded group get a group
 * notice from the system account (ChatStore.groupNotice).
 */
public class AppApi implements HttpHandler {

    static final int PAGE_SIZE = 20;

    private final Store store;
    private final Gson gson = new Gson();

    public AppApi(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                Store.Upload u = store.upload(path.substring("/files/".length()));
                if (u == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, u.contentType, u.bytes);
                }
                return;
            }
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, Store.Upload> files = new LinkedHashMap<>();
            readParams(ex, p, files);
            Map<String, Object> out;
            synchronized (store) {
                out = call(path.substring(path.lastIndexOf('/') + 1), p, files);
            }
            System.out.println("[stub-server] " + ex.getRequestMethod() + " " + path + " " + p.keySet() + " -> " + out.get("code"));
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(err(500, "服务器错误")).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------------------ dispatch

    Map<String, Object> call(String name, Map<String, String> p, Map<String, Store.Upload> files) {
        switch (name) {
            case "sendSms": return sendSms(p.get("mobile"), p.get("country_code"));
            case "VerifySms": return store.verifySms(p.get("session_id"), p.get("code")) ? ok("") : err(500, "验证码错误");
            case "Login": return smsLogin(p.get("mobile"));
            case "NewLogin": return "1".equals(p.get("type")) ? passwordLogin(p.get("account"), p.get("password")) : err(500, "登录方式不正确");
            case "RegisterNew": return register(p.get("mobile"), p.get("password"));
            case "App": return app();
            case "Advert": return advert();
        }
        Store.User me = store.userByToken(p.get("token"));
        if (me == null) return err(401, "登录已失效,请重新登录");
        switch (name) {
            case "upload": return upload(files);
            case "UserInfo": return ok(m("db", m("user_id", me.id, "user_name", me.nick, "portrait", url(me.portrait),
                    "id_card", me.accountId, "mobile", me.phone)));
            case "upPortrait": return upPortrait(me, p.get("portrait"));
            case "UpName": return upName(me, p.get("nickname"));
            case "UpMobile": return upMobile(me, p.get("mobile"));
            case "SetPass": return setPass(me, p.get("password"));
            case "getUserInfo": return findUser(me, p.get("keyword"));
            case "getUserIdInfo": return userById(me, p.get("user_id"));
            case "FriendList": return friendList(me);
            case "InviteList": return inviteList(me);
            case "Agree": return store.acceptFriendRequest(me.id, p.get("user_id")) ? ok("") : err(500, "没有该好友申请");
            case "Refuse": return store.declineFriendRequest(me.id, p.get("user_id")) ? ok("") : err(500, "没有该好友申请");
            case "DelFriend": return delFriend(me, p.get("user_id"));
            case "EditFriendName": return editFriendName(me, p.get("user_id"), p.get("remark"));
            case "ChangStar": return toggleFriend(me, p.get("user_id"), true);
            case "ChangShield": return toggleFriend(me, p.get("user_id"), false);
            case "CheckZhiDing": return checkPin(me, p.get("id"), p.get("type"));
            case "ZhiDing": return pin(me, p.get("id"), p.get("type"), true);
            case "DelZhiDing": return pin(me, p.get("id"), p.get("type"), false);
            case "InfoRm": return report(me, p);
            case "MyGroup": return myGroups(me);
            case "GroupSlist": return groupPingList(me);
            case "Forward": return forwardRights(me);
            case "CreateGroup": return createGroup(me, p.get("group_name"), p.get("group_portrait"), p.get("group_type"));
            case "PhizList": return phizList(me);
            case "AddPhiz": return addPhiz(me, p.get("image"), p.get("type"));
            case "DelePhiz": return delPhiz(me, p.get("phiz_ids"));
        }
        Store.Group g = store.group(p.get("group_id"));
        if ("GroupDetail".equals(name)) {
            // 501 makes the app drop the conversation: the group is gone, or gone for me.
            if (g == null) return err(501, "该群不存在");
            return g.members.containsKey(me.id) ? groupDetail(me, g) : err(501, "你已不在该群中");
        }
        if (g == null) return err(500, "该群不存在");
        if ("AddGroupUser".equals(name)) return addMembers(me, g, p.get("user_ids"));
        if (!g.members.containsKey(me.id)) return err(500, "你不是该群成员");
        String user = p.get("user_id");
        switch (name) {
            case "GroupUser": return groupUser(me, g, user);
            case "GroupUList": return ok(memberRows(me, g, new ArrayList<>(g.members.values())));
            case "GroupUserList": return memberPage(me, g, p.get("page"));
            case "delGroup": return kick(me, g, p.get("user_ids"));
            case "GroupUserExit": return exit(me, g);
            case "GroupDel": return disband(me, g);
            case "GroupEdit": return editGroup(me, g, p.get("group_name"), p.get("group_portrait"));
            case "EditMyGroup": return setNickname(me, g, me.id, p.get("nickname"));
            case "EditGroupName": return setNickname(me, g, user, p.get("nickname"));
            case "GetNotice": return m("code", 200, "message", "成功", "notice", g.notice);
            case "EditNotice": return editNotice(me, g, p.get("notice"));
            case "SetPing": g.pingbi.add(me.id); return ok("");
            case "CancelPing": g.pingbi.remove(me.id); return ok("");
            case "GroupSheild": return muteAll(me, g, true);
            case "CancelGroupSheild": return muteAll(me, g, false);
            case "setShield": return muteMember(me, g, user, true);
            case "cancelShield": return muteMember(me, g, user, false);
            case "setFocus": return focus(me, g, user, true);
            case "cancelFocus": return focus(me, g, user, false);
            case "AddManager": return manager(me, g, user, true);
            case "OldManager": return manager(me, g, user, false);
            case "ChatGroup": return transfer(me, g, user);
        }
        return err(404, "没有该接口");
    }

    // ------------------------------------------------------------------------------ account

    private Map<String, Object> sendSms(String mobile, String countryCode) {
        if (empty(mobile) || !mobile.matches("\\d{5,15}")) return err(500, "手机号格式不正确");
        if ((empty(countryCode) || "86".equals(countryCode)) && !mobile.matches("1\\d{10}")) return err(500, "手机号格式不正确");
        return ok(store.sendSms(mobile));
    }

    private Map<String, Object> loginAnswer(Store.User u) {
        return ok(m("token", store.newToken(u), "username", u.id, "password", u.imPassword));
    }

    /** SMS login: the phone must have just passed requestVerifySms; a new phone gets an account. */
    private Map<String, Object> smsLogin(String mobile) {
        if (empty(mobile) || !store.takeVerified(mobile)) return err(500, "请先验证手机号");
        Store.User u = store.userByPhone(mobile);
        return loginAnswer(u != null ? u : store.createUser(mobile, ""));
    }

    private Map<String, Object> passwordLogin(String account, String password) {
        if (empty(account) || empty(password)) return err(500, "请填写账号和密码");
        Store.User u = store.userByPhone(account.trim());
        if (u == null) u = store.userByAccount(account.trim());
        if (u == null) return err(500, "该账号不存在");
        if (empty(u.password) || !u.password.equals(password)) return err(500, "账号或密码错误");
        return loginAnswer(u);
    }

    private Map<String, Object> register(String mobile, String password) {
        if (empty(mobile)) return err(500, "请输入手机号");
        if (password == null || password.length() < 6 || password.length() > 20) return err(500, "密码长度为6-20位");
        if (store.userByPhone(mobile) != null) return err(500, "该手机号已注册");
        if (!store.takeVerified(mobile)) return err(500, "请先验证手机号");
        return loginAnswer(store.createUser(mobile, password));
    }

    private Map<String, Object> app() {
        return ok(m("android_code", store.appVersionCode, "android_name", store.appVersionName,
                "android_url", store.appUrl == null ? "" : url(store.appUrl), "android_content", store.appContent));
    }

    private Map<String, Object> advert() {
        List<Object> l = new ArrayList<>();
        for (String a : store.adverts) l.add(m("picture_url", url(a)));
        return ok(l);
    }

    private Map<String, Object> upload(Map<String, Store.Upload> files) {
        if (files.isEmpty()) return err(500, "没有收到文件");
        Store.Upload f = files.values().iterator().next();
        if (f.bytes.length == 0) return err(500, "文件为空");
        return ok(store.saveUpload(f.bytes, f.contentType, f.ext));
    }

    private Map<String, Object> upPortrait(Store.User me, String portrait) {
        String name = uploaded(portrait);
        if (name == null) return err(500, "请先上传头像");
        me.portrait = name;
        return ok(url(name));
    }

    private Map<String, Object> upName(Store.User me, String nick) {
        if (empty(nick) || nick.trim().length() > 20) return err(500, "昵称长度为1-20个字");
        me.nick = nick.trim();
        return ok("");
    }

    private Map<String, Object> upMobile(Store.User me, String mobile) {
        if (empty(mobile)) return err(500, "请输入手机号");
        Store.User other = store.userByPhone(mobile);
        if (other != null && other != me) return err(500, "该手机号已被使用");
        if (!store.takeVerified(mobile)) return err(500, "请先验证手机号");
        me.phone = mobile;
        return ok("");
    }

    private Map<String, Object> setPass(Store.User me, String password) {
        if (password == null || password.length() < 6 || password.length() > 20) return err(500, "密码长度为6-20位");
        me.password = password;
        return ok("");
    }

    // ------------------------------------------------------------------------------ users, friends

    private Map<String, Object> userData(Store.User me, Store.User u) {
        Store.Friend f = store.friend(me.id, u.id);
        return m("user_id", u.id, "user_name", u.nick, "portrait", url(u.portrait), "id_card", u.accountId,
                "is_friend", f == null ? 2 : 1, "is_star", f == null ? 2 : f.star);
    }

    private Map<String, Object> findUser(Store.User me, String keyword) {
        if (empty(keyword)) return err(500, "请输入手机号或畅撩号");
        Store.User u = store.userByPhone(keyword.trim());
        if (u == null) u = store.userByAccount(keyword.trim());
        return u == null ? err(500, "该用户不存在") : ok(userData(me, u));
    }

    private Map<String, Object> userById(Store.User me, String id) {
        Store.User u = store.user(id);
        return u == null ? err(500, "该用户不存在") : ok(userData(me, u));
    }

    private Map<String, Object> friendList(Store.User me) {
        List<Object> l = new ArrayList<>();
        for (String id : store.friendIds(me.id)) {
            Store.User u = store.user(id);
            Store.Friend f = store.friend(me.id, id);
            l.add(m("user_id", u.id, "target_user_nickname", u.nick, "friend_self_name", f.remark, "is_star", f.star,
                    "is_shield", f.shield, "portrait", url(u.portrait), "id_card", u.accountId));
        }
        return ok(l);
    }

    private Map<String, Object> inviteList(Store.User me) {
        List<Object> l = new ArrayList<>();
        for (Store.FriendRequest r : store.requestsTo(me.id)) {
            Store.User u = store.user(r.from);
            l.add(m("user_id", u.id, "user_name", u.nick, "portrait", url(u.portrait), "id_card", u.accountId, "remark", r.reason));
        }
        return ok(l);
    }

    /** The app deletes the contact on the chat side first, so "not friends any more" is success too. */
    private Map<String, Object> delFriend(Store.User me, String id) {
        if (store.user(id) == null) return err(500, "该用户不存在");
        store.removeFriend(me.id, id);
        store.pins(me.id).remove("1:" + id);
        return ok("");
    }

    private Map<String, Object> editFriendName(Store.User me, String id, String remark) {
        Store.Friend f = store.friend(me.id, id);
        if (f == null) return err(500, "对方不是你的好友");
        if (remark == null || remark.trim().length() > 20) return err(500, "备注长度不能超过20个字");
        f.remark = remark.trim();
        return ok("");
    }

    private Map<String, Object> toggleFriend(Store.User me, String id, boolean star) {
        Store.Friend f = store.friend(me.id, id);
        if (f == null) return err(500, "对方不是你的好友");
        if (star) f.star = f.star == 1 ? 2 : 1;
        else f.shield = f.shield == 1 ? 2 : 1;
        return ok(m("type", star ? f.star : f.shield));
    }

    /** Pinned chats: kind "1" a friend, "2" a group I am in. */
    private String pinKey(Store.User me, String id, String kind) {
        if ("1".equals(kind) && store.areFriends(me.id, id)) return "1:" + id;
        if ("2".equals(kind) && store.isMember(id, me.id)) return "2:" + id;
        return null;
    }

    private Map<String, Object> checkPin(Store.User me, String id, String kind) {
        String key = pinKey(me, id, kind);
        if (key == null) return err(500, "1".equals(kind) ? "对方不是你的好友" : "你不是该群成员");
        return ok(m("type", store.pins(me.id).contains(key) ? "1" : "2"));
    }

    private Map<String, Object> pin(Store.User me, String id, String kind, boolean on) {
        String key = pinKey(me, id, kind);
        if (key == null) return err(500, "1".equals(kind) ? "对方不是你的好友" : "你不是该群成员");
        if (on) store.pins(me.id).add(key);
        else store.pins(me.id).remove(key);
        return ok("");
    }

    /** Report: reasons "1".."5" comma-joined and/or a text; failures carry "msg" (the caller reads it). */
    private Map<String, Object> report(Store.User me, Map<String, String> p) {
        String target = p.get("id"), reasons = p.get("reasons"), text = p.get("content"), kind = p.get("type");
        String problem = null;
        if ("1".equals(kind) ? store.user(target) == null : "2".equals(kind) ? store.group(target) == null : true) {
            problem = "举报对象不存在";
        } else if (empty(reasons) && empty(text)) {
            problem = "请选择举报原因或填写内容";
        } else if (!empty(reasons) && !reasons.matches("[1-5](,[1-5])*")) {
            problem = "举报原因不正确";
        }
        if (problem != null) {
            Map<String, Object> e = err(500, problem);
            e.put("msg", problem);
            return e;
        }
        store.reports.add(new String[]{me.id, target, reasons == null ? "" : reasons, text == null ? "" : text, kind});
        Map<String, Object> r = ok("");
        r.put("msg", "举报成功");
        return r;
    }

    // ------------------------------------------------------------------------------ groups

    private boolean isAdmin(Store.Group g, String userId) {
        return userId.equals(g.ownerId) || g.managers.contains(userId);
    }

    private Map<String, Object> myGroups(Store.User me) {
        List<Object> l = new ArrayList<>();
        for (String id : store.groupIdsOf(me.id)) {
            Store.Group g = store.group(id);
            l.add(m("group_id", g.id, "group_name", g.name, "group_portrait", url(g.portrait),
                    "group_type", String.valueOf(g.type), "administrator_id", g.ownerId));
        }
        return ok(l);
    }

    private Map<String, Object> groupPingList(Store.User me) {
        List<Object> l = new ArrayList<>();
        for (String id : store.groupIdsOf(me.id)) {
            l.add(m("group_id", id, "is_pingbi", store.group(id).pingbi.contains(me.id) ? 1 : 2));
        }
        return ok(l);
    }

    private Map<String, Object> forwardRights(Store.User me) {
        List<Object> l = new ArrayList<>();
        for (String id : store.groupIdsOf(me.id)) {
            Store.Group g = store.group(id);
            l.add(m("group_id", id, "admin", isAdmin(g, me.id), "isSpeak", store.isMutedIn(id, me.id)));
        }
        return ok(l);
    }

    private Map<String, Object> createGroup(Store.User me, String name, String portrait, String type) {
        if (empty(name) || name.trim().length() > 30) return err(500, "群名称长度为1-30个字");
        if (!"1".equals(type) && !"2".equals(type)) return err(500, "群类型不正确");
        String img = uploaded(portrait);
        if (img == null) return err(500, "请先上传群头像");
        return ok(store.createGroup(me.id, name.trim(), img, Integer.parseInt(type)).id);
    }

    private Map<String, Object> groupDetail(Store.User me, Store.Group g) {
        List<Object> focus = new ArrayList<>();
        Set<String> mine = g.focus.get(me.id);
        if (mine != null) {
            for (String t : mine) {
                focus.add(m("create_time", time(g.created), "group_id", g.id, "user_id", me.id, "target_user_id", t,
                        "groupuserfocus_id", g.id + t));
            }
        }
        return ok(m("create_time", time(g.created), "group_id", g.id, "group_name", g.name, "group_type", g.type,
                "group_portrait", url(g.portrait), "administrator_id", g.ownerId, "is_all_banned", g.muteAll ? 1 : 2,
                "is_pingbi", g.pingbi.contains(me.id) ? 1 : 2, "is_manager", g.managers.contains(me.id) ? "1" : "2",
                "is_admin", me.id.equals(g.ownerId) ? "1" : "2", "focusList", focus,
                "groupUserSum", String.valueOf(g.members.size()), "myName", g.members.get(me.id).nickname,
                "is_top", store.pins(me.id).contains("2:" + g.id) ? 1 : 2));
    }

    private Map<String, Object> memberRow(Store.User me, Store.Group g, Store.Member mb) {
        Store.User u = store.user(mb.userId);
        Store.Friend f = store.friend(me.id, mb.userId);
        return m("create_time", time(mb.joined), "group_id", g.id, "user_id", u.id,
                "is_administrator", u.id.equals(g.ownerId) ? "1" : "2", "is_manager", g.managers.contains(u.id) ? "1" : "2",
                "portrait", url(u.portrait), "groupuser_id", mb.memberId, "group_user_nickname", mb.nickname,
                "id_card", u.accountId, "user_name", u.nick, "friend_name", f == null ? "" : f.remark,
                "is_shield", g.muted.contains(u.id) ? "1" : "2");
    }

    private List<Object> memberRows(Store.User me, Store.Group g, List<Store.Member> members) {
        List<Object> l = new ArrayList<>();
        for (Store.Member mb : members) l.add(memberRow(me, g, mb));
        return l;
    }

    private Map<String, Object> memberPage(Store.User me, Store.Group g, String page) {
        int n;
        try {
            n = Integer.parseInt(page);
        } catch (Exception e) {
            return err(500, "页码不正确");
        }
        if (n < 1) return err(500, "页码不正确");
        List<Store.Member> all = new ArrayList<>(g.members.values());
        int from = Math.min(all.size(), (n - 1) * PAGE_SIZE);
        return ok(memberRows(me, g, all.subList(from, Math.min(all.size(), from + PAGE_SIZE))));
    }

    private Map<String, Object> groupUser(Store.User me, Store.Group g, String userId) {
        Store.Member mb = g.members.get(userId);
        if (mb == null) return err(500, "没有发现该用户信息");
        Map<String, Object> row = memberRow(me, g, mb);
        Store.User inv = store.user(mb.inviter);
        row.put("inv_name", inv == null ? "" : inv.nick);
        row.put("is_friend", store.areFriends(me.id, userId) ? 1 : 2);
        return ok(row);
    }

    /** Owner and managers add others; anyone may add only themselves, and only to a public group. */
    private Map<String, Object> addMembers(Store.User me, Store.Group g, String csv) {
        List<String> ids = ids(csv);
        if (ids.isEmpty()) return err(500, "请选择成员");
        boolean inside = isAdmin(g, me.id);
        if (!inside && !(ids.size() == 1 && ids.get(0).equals(me.id) && g.type == 1)) {
            return err(500, g.members.containsKey(me.id) ? "只有群主和管理员可以邀请成员" : "该群不允许加入");
        }
        for (String id : ids) if (store.user(id) == null) return err(500, "用户不存在");
        for (String id : ids) {
            boolean added = !g.members.containsKey(id);
            store.addMember(g, id, inside ? me.id : "");
            if (added && !id.equals(me.id)) ChatStore.of(store).groupNotice(id, g, me.nick + "邀请你加入了群聊");
        }
        return ok("");
    }

    private Map<String, Object> kick(Store.User me, Store.Group g, String csv) {
        List<String> ids = ids(csv);
        if (ids.isEmpty()) return err(500, "请选择成员");
        if (!isAdmin(g, me.id)) return err(500, "只有群主和管理员可以移除成员");
        for (String id : ids) {
            if (!g.members.containsKey(id)) return err(500, "该用户不是群成员");
            if (id.equals(g.ownerId) || id.equals(me.id)) return err(500, "不能移除群主或自己");
            if (g.managers.contains(id) && !me.id.equals(g.ownerId)) return err(500, "管理员不能移除管理员");
        }
        for (String id : ids) {
            store.removeMember(g, id);
            ChatStore.of(store).groupNotice(id, g, "你已被" + me.nick + "移出群聊");
        }
        return ok("");
    }

    private Map<String, Object> exit(Store.User me, Store.Group g) {
        if (me.id.equals(g.ownerId)) return err(500, "群主不能退出群,请先转让群主或解散该群");
        store.removeMember(g, me.id);
        store.pins(me.id).remove("2:" + g.id);
        return ok("");
    }

    private Map<String, Object> disband(Store.User me, Store.Group g) {
        if (!me.id.equals(g.ownerId)) return err(500, "只有群主可以解散该群");
        store.groups.remove(g.id);
        for (Set<String> s : store.pinned.values()) s.remove("2:" + g.id);
        for (String id : g.members.keySet()) if (!id.equals(me.id)) ChatStore.of(store).groupNotice(id, g, "群主已解散该群");
        return ok("");
    }

    private Map<String, Object> editGroup(Store.User me, Store.Group g, String name, String portrait) {
        if (!isAdmin(g, me.id) || (!empty(name) && !me.id.equals(g.ownerId))) return err(500, "只有群主可以修改群名称,群主和管理员可以修改群头像");
        if (empty(name) && empty(portrait)) return err(500, "请填写群名称");
        if (!empty(name) && name.trim().length() > 30) return err(500, "群名称长度为1-30个字");
        String img = empty(portrait) ? null : uploaded(portrait);
        if (!empty(portrait) && img == null) return err(500, "请先上传群头像");
        if (!empty(name)) g.name = name.trim();
        if (img != null) g.portrait = img;
        return ok(url(g.portrait));
    }

    private Map<String, Object> setNickname(Store.User me, Store.Group g, String userId, String nick) {
        Store.Member mb = g.members.get(userId);
        if (mb == null) return err(500, "该用户不是群成员");
        if (!userId.equals(me.id) && !isAdmin(g, me.id)) return err(500, "只有群主和管理员可以修改");
        if (nick == null || nick.trim().length() > 20) return err(500, "群昵称不能超过20个字");
        mb.nickname = nick.trim();
        return ok("");
    }

    private Map<String, Object> editNotice(Store.User me, Store.Group g, String text) {
        if (!isAdmin(g, me.id)) return err(500, "只有群主和管理员可以发布公告");
        if (text == null || text.length() > 500) return err(500, "公告不能超过500个字");
        g.notice = text;
        return ok("");
    }

    private Map<String, Object> muteAll(Store.User me, Store.Group g, boolean on) {
        if (!isAdmin(g, me.id)) return err(500, "只有群主和管理员可以设置");
        if (g.muteAll == on) return state(on ? "已经开启全员禁言" : "已经关闭全员禁言", on);
        g.muteAll = on;
        return ok("");
    }

    private Map<String, Object> muteMember(Store.User me, Store.Group g, String userId, boolean on) {
        if (!isAdmin(g, me.id)) return err(500, "只有群主和管理员可以禁言");
        if (userId == null || !g.members.containsKey(userId)) return err(500, "该用户不是群成员");
        if (userId.equals(g.ownerId) || userId.equals(me.id) || (g.managers.contains(userId) && !me.id.equals(g.ownerId))) {
            return err(500, "不能禁言该成员");
        }
        if (on) g.muted.add(userId);
        else g.muted.remove(userId);
        return ok("");
    }

    private Map<String, Object> focus(Store.User me, Store.Group g, String userId, boolean on) {
        if (userId == null || !g.members.containsKey(userId) || userId.equals(me.id)) return err(500, "该用户不是群成员");
        Set<String> mine = g.focus.get(me.id);
        if (mine == null) {
            mine = new LinkedHashSet<>();
            g.focus.put(me.id, mine);
        }
        if (mine.contains(userId) == on) return state(on ? "已经关注" : "已经取消关注", on);
        if (on) mine.add(userId);
        else mine.remove(userId);
        return ok("");
    }

    private Map<String, Object> manager(Store.User me, Store.Group g, String userId, boolean on) {
        if (!me.id.equals(g.ownerId)) return err(500, "只有群主可以设置管理员");
        if (userId == null || !g.members.containsKey(userId) || userId.equals(g.ownerId)) return err(500, "该用户不是群成员");
        if (on) g.managers.add(userId);
        else g.managers.remove(userId);
        return ok("");
    }

    private Map<String, Object> transfer(Store.User me, Store.Group g, String userId) {
        if (!me.id.equals(g.ownerId)) return err(500, "只有群主可以转让");
        if (userId == null || !g.members.containsKey(userId) || userId.equals(me.id)) return err(500, "该用户不是群成员");
        g.ownerId = userId;
        g.managers.remove(userId);
        g.muted.remove(userId);
        return ok("");
    }

    // ------------------------------------------------------------------------------ stickers

    private Map<String, Object> phizRow(Store.Phiz x) {
        return m("phiz_id", x.id, "phiz_url", x.url, "phiz_size", x.size);
    }

    private Map<String, Object> phizList(Store.User me) {
        List<Object> l = new ArrayList<>();
        for (Store.Phiz x : store.phizOf(me.id)) l.add(phizRow(x));
        return ok(l);
    }

    /** type "1": an image just uploaded (its name); "2": a sticker seen in a chat (its URL). */
    private Map<String, Object> addPhiz(Store.User me, String image, String type) {
        String name = uploaded(image);
        if (name == null) return err(500, "表情图片不存在");
        if (!"1".equals(type) && !"2".equals(type)) return err(500, "类型不正确");
        List<Store.Phiz> mine = store.phizOf(me.id);
        for (Store.Phiz x : mine) if (x.url.equals(url(name))) return "2".equals(type) ? err(500, "已经添加过该表情") : ok(phizRow(x));
        Store.Phiz x = new Store.Phiz();
        x.id = store.nextId();
        x.url = url(name);
        x.size = "";
        mine.add(x);
        return ok(phizRow(x));
    }

    private Map<String, Object> delPhiz(Store.User me, String csv) {
        List<String> ids = ids(csv);
        if (ids.isEmpty()) return err(500, "请选择表情");
        List<Store.Phiz> mine = store.phizOf(me.id);
        int before = mine.size();
        for (int i = mine.size() - 1; i >= 0; i--) if (ids.contains(mine.get(i).id)) mine.remove(i);
        return before == mine.size() ? err(500, "表情不存在") : ok("");
    }

    // ------------------------------------------------------------------------------ helpers

    /** The stored upload name behind a name or one of our /files/ URLs, or null when unknown. */
    private String uploaded(String nameOrUrl) {
        if (empty(nameOrUrl)) return null;
        String name = nameOrUrl.substring(nameOrUrl.lastIndexOf('/') + 1);
        return store.upload(name) == null ? null : name;
    }

    private String url(String name) {
        return store.fileUrl(name);
    }

    private static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    private static List<String> ids(String csv) {
        List<String> l = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.trim().isEmpty() && !l.contains(s.trim())) l.add(s.trim());
        return l;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> ok(Object data) {
        return m("code", 200, "message", "成功", "data", data);
    }

    static Map<String, Object> err(int code, String message) {
        return m("code", code, "message", message, "data", "");
    }

    /** 501: already in that state; data tells the state (1 on, 2 off). */
    private static Map<String, Object> state(String message, boolean on) {
        return m("code", 501, "message", message, "data", on ? 1 : 2);
    }

    // ------------------------------------------------------------------------------ HTTP

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static void readParams(HttpExchange ex, Map<String, String> p, Map<String, Store.Upload> files) throws IOException {
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim(), p, files);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, Store.Upload> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (filename != null) {
                Store.Upload u = new Store.Upload();
                u.bytes = content;
                String ct = null;
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) ct = line.substring(13).trim();
                }
                int dot = filename.lastIndexOf('.');
                u.ext = dot >= 0 && filename.length() - dot <= 6 ? filename.substring(dot).toLowerCase() : "";
                u.contentType = ct == null || ct.startsWith("application/octet") ? guessType(u.ext) : ct;
                files.put(name, u);
            } else if (name != null) {
                p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static String guessType(String ext) {
        switch (ext) {
            case ".jpg": case ".jpeg": return "image/jpeg";
            case ".png": return "image/png";
            case ".gif": return "image/gif";
            case ".webp": return "image/webp";
            case ".mp4": return "video/mp4";
            case ".amr": return "audio/amr";
            default: return "application/octet-stream";
        }
    }

    private static String attr(String head, String key) {
        String k = " " + key + "=\"";
        int i = head.indexOf(k);
        if (i < 0) k = ";" + key + "=\"";
        i = head.indexOf(k);
        if (i < 0) return null;
        int e = head.indexOf('"', i + k.length());
        return e < 0 ? null : head.substring(i + k.length(), e);
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
