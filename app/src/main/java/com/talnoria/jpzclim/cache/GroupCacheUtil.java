/*
 * A process-wide singleton that caches, for the current group chat, member display names and the
 * @-mention state. groupUser maps the group id and user id joined together to a display name. It
 * is filled from GusNCacheManager either in bulk on a background thread (getGroupsName) or per
 * member (getGroupName), and updated by editGroupName. toAtUserList holds the members picked for
 * mention; getAtUsers and getGroupAtID match message text against their names. addGroupUsers
 * builds the lookup that addAtUser reads, so it must run first. groupAdminBean and groupdataBean
 * give the user's role and the shield flag used by isAdmin, isShield and getGroupAdminBean.
 */
package com.talnoria.jpzclim.cache;

import android.text.TextUtils;

import com.hyphenate.chatuidemo.cache.GroupUsNCacheInfo;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.hyphenate.chatuidemo.cache.GusNCacheManager;
import com.hyphenate.chatuidemo.cache.UserCacheInfo;
import com.talnoria.jpzclim.bean.GroupAtBean;
import com.talnoria.jpzclim.bean.GroupUserBean;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.utils.ThreadTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GroupCacheUtil {
    private static GroupCacheUtil instance = null;
    private static final Object OBJ = new Object();


    /**
     * Read by getGroupsName's background task and addGroupUsers; it is not the groupid parameter
     * some methods take.
     */
    private String groupid = "";
    private GroupUserBean.DataBean groupdataBean = null;
    private GroupWebBean.DataBean groupAdminBean = null;
    /**
     * Keys are the group id and user id joined with no separator; for example, group "g1" and user
     * "u7" give "g1u7".
     */
    private HashMap<String, String> groupUser = new HashMap<>();
    private HashMap<String, String> groupUserId = new HashMap<>();
    /**
     * Group id to that group's mention candidates, filled by addGroupUsers.
     */
    private HashMap<String, List<GroupAtBean>> groupUserNames = new HashMap<>();
    /**
     * User id to mention bean, holding only the members from the latest non-empty addGroupUsers
     * call.
     */
    private HashMap<String, GroupAtBean> groupOnlyUserId = new HashMap<>();
    private HashMap<String, UserCacheInfo> myUser = new HashMap<>();
    /**
     * Members picked for mention in the message being composed; it is cleared whenever
     * setGroupAdminBean runs.
     */
    private List<GroupAtBean> toAtUserList = new ArrayList<>();


    private GroupCacheUtil() {
    }

    public static GroupCacheUtil I() {
        synchronized (OBJ) {
            if (instance == null) {
                instance = new GroupCacheUtil();
            }

        }
        return instance;
    }

    public void setGroupdataBean(GroupUserBean.DataBean groupdataBean) {
        this.groupdataBean = groupdataBean;
    }

    /**
     * True only when the user is a manager or admin and the content, with spaces removed, equals
     * the fixed all-members mention text.
     */
    public boolean getGroupAdminBean(String content) {
        boolean isAdmin = false;
        if (groupAdminBean != null && (groupAdminBean.getIsmanager() || groupAdminBean.getIsadmin())) {
            if (getGroupAll(content)) {
                isAdmin = true;
            }
        }
        return isAdmin;
    }

    private boolean getGroupAll(String content) {
        boolean isAdmin = false;
        if (!TextUtils.isEmpty(content)) {
            // Only plain space characters are removed; other whitespace still prevents a match.
            if ("@所有成员".equals(content.replace(" ", ""))) {
                isAdmin = true;
            }
        }
        return isAdmin;
    }

    public void setGroupAdminBean(GroupWebBean.DataBean groupAdminBean) {
        // Pending mentions are dropped whenever new role data arrives.
        if (toAtUserList != null) {
            toAtUserList.clear();
        }
        this.groupAdminBean = groupAdminBean;
    }

    public boolean getIsGroupBean() {
        boolean isAdmin = false;
        if (groupAdminBean != null) {
            isAdmin = true;
        }
        return isAdmin;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    /**
     * Clears the name cache at once, then reloads every stored entry on a worker thread. Each
     * entry is keyed with the groupid field as it is when the task runs, so lookups may miss until
     * the task finishes.
     */
    public synchronized void getGroupsName() {
        deletGroupUs();
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                List<GroupUsNCacheInfo> list = GusNCacheManager.getAll();
                // Takes the same OBJ lock as getGroupName, editGroupName and deletGroupUs, so the
                // bulk fill does not interleave with them.
                synchronized (OBJ) {
                    if (list != null && list.size() > 0) {
                        for (GroupUsNCacheInfo info : list) {
                            groupUser.put(groupid + info.getUser_id(), info.getGroup_user_nickname());
                        }
                    }
                }
            }
        });

    }

    /**
     * Picks the friend name first, then the group nickname, then the user name, and caches the
     * choice. For example, with an empty friend name and group nickname "Ann", it returns "Ann"
     * and stores it under the joined key.
     */
    public synchronized String getGroupName(String groupid, String userid) {
        String name = "";
        synchronized (OBJ) {
            if (groupUser == null) {
                groupUser = new HashMap<>();
            }
            if (groupUserNames == null) {
                groupUserNames = new HashMap<>();
            }
                GroupUsNCacheInfo info = GusNCacheManager.getGroupUs(groupid, userid);

                 if (info != null) {
                    String friendname = "";
                    if (!TextUtils.isEmpty(info.getFriend_name())) {
                        friendname = info.getFriend_name();
                    }
                    if (TextUtils.isEmpty(friendname)) {
                        if (!TextUtils.isEmpty(info.getGroup_user_nickname())) {
                            friendname = info.getGroup_user_nickname();
                        }
                    }
                    if (TextUtils.isEmpty(friendname)) {
                        if (!TextUtils.isEmpty(info.getUser_name())) {
                            friendname = info.getUser_name();
                        }
                    }
                    name = friendname;
                    // This is stored even when all three names are empty, which overwrites an
                    // earlier cached name with an empty string.
                    groupUser.put(groupid + userid, name);
                }

            // The cached name is used only when the store has no record for this member; that
            // value is null if nothing was ever cached.
            if (TextUtils.isEmpty(name)) {
                name = groupUser.get(groupid + userid);
            }
        }
        return name;
    }

    /**
     * Unlike getGroupName, this skips the friend name and uses the group nickname, then the user
     * name. It also queues the member for mention unless an equal bean is already listed.
     */
    public synchronized String getGroupUserAtInfo(String groupid, String userid) {
        String friendname = "";
        GroupUsNCacheInfo info = GusNCacheManager.getGroupUs(groupid, userid);
        if (info != null) {
            if (TextUtils.isEmpty(friendname)) {
                if (!TextUtils.isEmpty(info.getGroup_user_nickname())) {
                    friendname = info.getGroup_user_nickname();
                }
            }
            if (TextUtils.isEmpty(friendname)) {
                if (!TextUtils.isEmpty(info.getUser_name())) {
                    friendname = info.getUser_name();
                }
            }
            GroupAtBean groupAtBean = new GroupAtBean(groupid, userid, friendname);
            if (!toAtUserList.contains(groupAtBean)) {
                toAtUserList.add(groupAtBean);
            }
        }
        return friendname;
    }

    /**
     * Does nothing for a null or empty list. Otherwise it replaces the user-id lookup with this
     * list's members and stores the list under gorupid, while each bean carries the groupid field.
     */
    public synchronized void addGroupUsers(String gorupid, List<GroupUserListBean.DataBean> dataBeans) {
        if (groupUserNames == null) {
            groupUserNames = new HashMap<>();
        }
        if (groupOnlyUserId == null) {
            groupOnlyUserId = new HashMap<>();
        }
        if (dataBeans != null && dataBeans.size() > 0) {
            groupOnlyUserId.clear();
            List<GroupAtBean> listname = new ArrayList<>();
            for (GroupUserListBean.DataBean dataBean : dataBeans) {
                GroupAtBean groupAtBean = new GroupAtBean(groupid, dataBean.getUser_id(), dataBean.getGroupAtname());
                listname.add(groupAtBean);
                groupOnlyUserId.put(dataBean.getUser_id(), groupAtBean);

            }
            groupUserNames.put(gorupid, listname);
        }

    }

    /**
     * Returns null for empty content or when no mentions are pending; otherwise it returns the ids
     * of pending members whose names occur anywhere in content, which may be an empty list.
     */
    public List<String> getAtUsers(String content) {
        List<String> strings = null;
        if (!TextUtils.isEmpty(content)) {
            // Locks on the list object itself, the same lock used by getGroupAtID and addAtUser.
            synchronized (toAtUserList) {
                if (toAtUserList != null && toAtUserList.size() > 0) {
                    strings = new ArrayList<>();
                    for (GroupAtBean groupAtBean : toAtUserList) {
                        String nick = groupAtBean.getUsername();
                        if (content.contains(nick)) {
                            strings.add(groupAtBean.getUserid());
                        }
                    }
                }
            }
        }
        return strings;
    }

    public List<GroupAtBean> getAtUsersList() {
        return toAtUserList;
    }

    /**
     * Stops at the first pending member whose name occurs in content.
     */
    public boolean getGroupAtID(String content) {
        boolean isAt = false;
        if (!TextUtils.isEmpty(content)) {
            synchronized (toAtUserList) {
                Iterator<GroupAtBean> iterator = toAtUserList.iterator();
                while (iterator.hasNext()) {
                    GroupAtBean groupAtBean = iterator.next();
                    String nick = groupAtBean.getUsername();
                    if (content.contains(nick)) {
                        isAt = true;
                        break;
                    }
                }
            }
        }
        return isAt;
    }

    public void addAtUser(String userid) {
        synchronized (toAtUserList) {
            if (groupOnlyUserId == null) {
                groupOnlyUserId = new HashMap<>();
            }
            // The bean comes from the latest addGroupUsers call, so ids outside that call have no
            // entry here.
            GroupAtBean groupAtBean = groupOnlyUserId.get(userid);

            if (!toAtUserList.contains(groupAtBean)) {
                toAtUserList.add(groupAtBean);
            }
        }
    }


    /**
     * Keeps every pending member except those with this user id. It refills the same list object,
     * so a list obtained earlier from getAtUsersList sees the change.
     */
    public void deleToAtUserList(String userid) {
        List<GroupAtBean> atBeanList = new ArrayList<>();
        if (toAtUserList != null && toAtUserList.size() > 0) {
            for (GroupAtBean groupAtBean : toAtUserList) {
                if (!groupAtBean.getUserid().equals(userid)) {
                    atBeanList.add(groupAtBean);
                }
            }
            toAtUserList.clear();
            toAtUserList.addAll(atBeanList);
        }
    }

    public void editGroupName(String groupid, String userid, String name) {
        synchronized (OBJ) {
            if (groupUser == null) {
                groupUser = new HashMap<>();
            }
            // An empty name is ignored; a non-empty one updates both the in-memory cache and the
            // persistent store.
            if (!TextUtils.isEmpty(name)) {
                groupUser.put(groupid + userid, name);
                GusNCacheManager.editGroupUSNName(groupid, userid, name);
            }
        }
    }

    /**
     * True only for a plain member (not manager or admin) when the group is not all-banned and the
     * group data has its shield flag set; false if either bean is missing.
     */
    public boolean isShield() {
        boolean isShield = false;
        if (groupAdminBean != null && groupdataBean != null) {
            if (!groupAdminBean.getIsmanager() && !groupAdminBean.getIsadmin() && !groupAdminBean.getIsallbanned() && groupdataBean.getIsshield()) {
                isShield = true;
            }
        }
        return isShield;
    }


    public boolean isAdmin() {
        boolean isadmin = false;
        if (groupAdminBean != null) {
            if (groupAdminBean.getIsmanager() || groupAdminBean.getIsadmin()) {
                isadmin = true;
            }
        }
        return isadmin;
    }


    /**
     * Has the same effect on groupUser as deletGroupUs, but without taking the OBJ lock.
     */
    public void deleteAllGroupUsers() {
        if (groupUser != null) {
            groupUser.clear();
        } else {
            groupUser = new HashMap<>();
        }
    }

    public void deletGroupUs() {
        synchronized (OBJ) {
            if (groupUser != null) {
                groupUser.clear();
            } else {
                groupUser = new HashMap<>();
            }
        }
    }

    /**
     * Empties the myUser map, creating it if it is null.
     */
    public void deletUser() {
        if (myUser != null) {
            myUser.clear();
        } else {
            myUser = new HashMap<>();
        }
    }
}
