/*
 * Caches group members in a local SQLite table through an ORMLite DAO from SqliteHelper, with one
 * row per group and user pair. The writers (saveAll, save, addGroupUsS and the edit methods) first
 * load the existing row with getFromCache(groupid, userId), so that createOrUpdate overwrites it
 * instead of adding a second row. The three full-save paths also stamp a ten second expiry.
 * getGroupUs reads that expiry through notGroupUsExpired to decide whether to ask UserWebManager
 * for fresh data, and the success callback feeds the result back into save. Most methods catch and
 * print their own exceptions, so callers get null, an unchanged table or a skipped write instead
 * of an error.
 */
package com.hyphenate.chatuidemo.cache;

import com.j256.ormlite.dao.Dao;
import com.talnoria.jpzclim.bean.GroupUserBean;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.utils.ThreadTool;

import java.util.List;

/*
 * 群组成员缓存
 *
 * */

public class GusNCacheManager {

    // 获取所有
    public static List<GroupUsNCacheInfo> getAll() {
        // Stays null only when the query throws; otherwise it holds the rows of every group, which
        // can be an empty list.
        List<GroupUsNCacheInfo> list = null;
        Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
        try {
            list = dao.queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    // 根据group_id从缓存拿成员list
    public static List<GroupUsNCacheInfo> getAll(String groupid){
        List<GroupUsNCacheInfo> list = null;
        try {
            // The list overload of getFromCache already catches its own errors and returns null,
            // so a failed query also gives null here.
            list = getFromCache(groupid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The existing row is found by the groupid argument plus the bean's user_id, but the stored
     * group_id comes from the bean. Both must name the same group, or a new row is created instead
     * of the old one being updated. A null or empty list writes nothing.
     */
    public static void saveAll(String groupid, List<GroupUserListBean.DataBean> list) {
        try {
            Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
            if (list != null && list.size() > 0) {
                for (GroupUserListBean.DataBean g_u_info : list) {
                    // This inner try lets one failing member be skipped while the rest of the list
                    // is still written.
                    try {
                        GroupUsNCacheInfo g_u_model = getFromCache(groupid, g_u_info.getUser_id());
                        if (g_u_model == null) {
                            g_u_model = new GroupUsNCacheInfo();
                        }
                        g_u_model.setGroup_id(g_u_info.getGroup_id());                              // 群id
                        g_u_model.setUser_id(g_u_info.getUser_id());                                // 用户id
                        g_u_model.setId_card(g_u_info.getId_card());                                // 用户通讯号
                        g_u_model.setGroup_user_nickname(g_u_info.getGroup_user_nickname());        // 群内用户名
                        g_u_model.setFriend_name(g_u_info.getFriend_name());                        // 好友备注名
                        g_u_model.setUser_name(g_u_info.getUser_name());                            // 用户昵称
                        g_u_model.setIs_shield(g_u_info.getIs_shield());                            // 是否被禁言
                        g_u_model.setIs_administrator(g_u_info.getIs_administrator());              // 是否为管理员
                        g_u_model.setIs_manager(g_u_info.getIs_manager());                          // 是否为群主
                        g_u_model.setPortrait(g_u_info.getPortrait());                              // 群内用户头像
                        // The expiry is the write time plus 10 * 1000 ms: a row written at
                        // 1,000,000 ms expires at 1,010,000 ms, and from then on notGroupUsExpired
                        // treats it as stale.
                        g_u_model.setExpiredDate(System.currentTimeMillis() + ( 10 * 1000));       // 缓存过期时间
                        // Updates in place when the model is the row loaded above, which carries
                        // its id, and inserts when the model was newly constructed.
                        dao.createOrUpdate(g_u_model);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 存一条
    public static void save(String groupid, GroupUserListBean.DataBean g_u_info) {
        try {
            Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
            // A null bean is ignored; otherwise this is the single-member form of the saveAll
            // upsert, including the 10 second expiry.
            if (g_u_info != null) {
                GroupUsNCacheInfo g_u_model = getFromCache(groupid, g_u_info.getUser_id());
                if (g_u_model == null) {
                    g_u_model = new GroupUsNCacheInfo();
                }
                g_u_model.setGroup_id(g_u_info.getGroup_id());                              // 群id
                g_u_model.setUser_id(g_u_info.getUser_id());                                // 用户id
                g_u_model.setId_card(g_u_info.getId_card());                                // 用户通讯号
                g_u_model.setGroup_user_nickname(g_u_info.getGroup_user_nickname());        // 群内用户名
                g_u_model.setFriend_name(g_u_info.getFriend_name());                        // 好友备注名
                g_u_model.setUser_name(g_u_info.getUser_name());                            // 用户昵称
                g_u_model.setIs_shield(g_u_info.getIs_shield());                            // 是否被禁言
                g_u_model.setIs_administrator(g_u_info.getIs_administrator());              // 是否为管理员
                g_u_model.setIs_manager(g_u_info.getIs_manager());                          // 是否为群主
                g_u_model.setPortrait(g_u_info.getPortrait());                              // 群内用户头像
                g_u_model.setExpiredDate(System.currentTimeMillis() + ( 10 * 1000));       // 缓存过期时间
                dao.createOrUpdate(g_u_model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取群成员信息
    public static GroupUsNCacheInfo getGroupUs(final String groupid, final String userid) {
        // When no unexpired row exists, a request is started and this method then returns whatever
        // the table holds once getGroupUsAync returns. If onSuccess runs later, only later calls
        // see the new data, so a first lookup can return null.
        if (notGroupUsExpired(groupid, userid)) {
            // 获取网络数据更新到缓存中
            UserWebManager.getGroupUsAync(groupid, userid, new UserWebManager.OnGroupUsCallback() {
                @Override
                public void onSuccess(String gid, GroupUserBean.DataBean g_u_info) {
                    // Copies the single-member response field by field into the list bean type, so
                    // that the shared save path and its expiry apply.
                    GroupUserListBean.DataBean dataBean = new GroupUserListBean.DataBean();
                    dataBean.setGroup_user_nickname(g_u_info.getGroup_user_nickname());
                    dataBean.setGroup_id(g_u_info.getGroup_id());
                    dataBean.setUser_id(g_u_info.getUser_id());
                    dataBean.setFriend_name(g_u_info.getFriend_name());
                    dataBean.setUser_name(g_u_info.getUser_name());
                    dataBean.setId_card(g_u_info.getId_card());
                    dataBean.setIs_administrator(g_u_info.getIs_administrator());
                    dataBean.setIs_manager(g_u_info.getIs_manager());
                    dataBean.setIs_shield(g_u_info.getIs_shield());
                    dataBean.setPortrait(g_u_info.getPortrait());

                    // Saved under the gid handed to the callback; the row's stored group_id still
                    // comes from the response bean.
                    save(gid, dataBean);
                }

                @Override
                public void onError() {

                }
            });
        }
        // 返回缓存中的拿到的数据
        return getGroupUsInfo(groupid, userid);
    }

    // 根据名字从缓存获取群成员信息
    public static GroupUsNCacheInfo getGroupUsName(String groupid, String username) {
        GroupUsNCacheInfo g_u_info = null;

        // Returns null when no name field in the group matches exactly.
        g_u_info = getFromNameCache(groupid, username);

        return g_u_info;
    }

    // 根据缓存过期时间判断是否需要更新（无未过期缓存时返回true）
    public static boolean notGroupUsExpired(String groupid, String userid) {
        Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
        boolean result = true;
        try {
            // Counts rows for the pair whose expiredDate is later than now, so a count above zero
            // means a fresh row exists.
            long count = dao.queryBuilder()
                    .where().eq("group_id", groupid).and()
                    .eq("user_id", userid).and()
                    .gt("expiredDate", System.currentTimeMillis()).countOf();
            if (count > 0) {
                result = false;
            }
        } catch (Exception e) {
            // If the query throws, result stays true, so callers treat the cache as stale and
            // fetch again.
            e.printStackTrace();
        }
        return result;
    }

    // 在数据库中找具体的群成员信息
    public static GroupUsNCacheInfo getGroupUsInfo(String groupId, String userId) {
        GroupUsNCacheInfo g_u_info = null;
        try {
            // Expiry is ignored here: an expired row is still returned.
            g_u_info = getFromCache(groupId, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return g_u_info;
    }

    // 根据groupid & userid 找群成员
    private static GroupUsNCacheInfo getFromCache(String groupId, String userId) {
        GroupUsNCacheInfo g_u_info = null;
        try {
            Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
            // queryForFirst gives the first matching row, or null when there is none.
            g_u_info = dao.queryBuilder()
                    .where().eq("group_id", groupId).and()
                    .eq("user_id", userId).queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return g_u_info;
    }

    // 根据groupid & 名字 找群成员（依次按好友备注名、群内用户名、用户昵称）
    private static GroupUsNCacheInfo getFromNameCache(String groupId, String userName) {
        try {
            Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
            // The first hit wins. If one member's friend remark equals the name and another
            // member's group nickname equals it too, the friend-remark match is returned.
            GroupUsNCacheInfo g_u_info = dao.queryBuilder()
                    .where().eq("group_id", groupId).and()
                    .eq("friend_name", userName).queryForFirst();  // 找用户好友备注名
            if (g_u_info != null) {
                return g_u_info;
            } else {
                g_u_info = dao.queryBuilder()
                        .where().eq("group_id", groupId).and()
                        .eq("group_user_nickname", userName).queryForFirst();  // 找用户群名
                if (g_u_info != null) {
                    return g_u_info;
                } else {
                    g_u_info = dao.queryBuilder()
                            .where().eq("group_id", groupId).and()
                            .eq("user_name", userName).queryForFirst();  // 找用户昵称
                    if (g_u_info != null) {
                        return g_u_info;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when none of the three fields matches or a query throws.
        return null;
    }

    // 找群成员列表
    public static List<GroupUsNCacheInfo> getFromCache(String groupId){
        List<GroupUsNCacheInfo> list = null;
        try {
            Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
            // A group with no cached rows gives an empty list; null comes only from a thrown
            // query.
            list = dao.queryBuilder()
                    .where().eq("group_id", groupId)
                    .query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    // 编修群成员本地昵称
    public static void editGroupUSNName(String groupid, String user_id, String group_user_nickname){
        Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
        GroupUsNCacheInfo model = null;
        try {
            // Only an existing row is changed: an uncached member stays absent, and the expiry is
            // not refreshed.
            model = getFromCache(groupid, user_id);
            if (model != null){
                model.setGroup_user_nickname(group_user_nickname);
                dao.createOrUpdate(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置管理员
    public static void editGroupUSNAdmin(String groupid, String me_user_id, String other_user_id){
        Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
        GroupUsNCacheInfo me_model = null;
        GroupUsNCacheInfo other_model = null;
        try {
            me_model = getFromCache(groupid, me_user_id);
            other_model = getFromCache(groupid, other_user_id);
            // Both rows must be cached; if either is missing, neither is changed.
            if (other_model != null && me_model != null){
                other_model.setIs_administrator("1");
                other_model.setIs_manager("2");
                me_model.setIs_administrator("2");
                me_model.setIs_manager("2");
                // The two rows are written one after the other with no transaction, so if the
                // second write throws, the first is already stored.
                dao.createOrUpdate(other_model);
                dao.createOrUpdate(me_model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置群主标记
    public static void editGroupUSNManager(String groupid, String other_user_id, String is_manager){
        Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
        GroupUsNCacheInfo other_model = null;
        try {
            // is_manager is stored exactly as passed, with no check on its value; a member that is
            // not cached is left untouched.
            other_model = getFromCache(groupid, other_user_id);
            if (other_model != null){
                other_model.setIs_manager(is_manager);
                dao.createOrUpdate(other_model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 禁言
    public static void editGroupUSNShield(String groupid, String other_user_id, String is_shield){
        Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
        GroupUsNCacheInfo other_model = null;
        try {
            // Same pattern as the manager flag: the value is stored unchecked, and only a cached
            // member changes.
            other_model = getFromCache(groupid, other_user_id);
            if (other_model != null){
                other_model.setIs_shield(is_shield); // 是否禁言
                dao.createOrUpdate(other_model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 添加成员
    public static void addGroupUsS(String groupid, List<GroupUserListBean.DataBean> users){
        try {
            Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();

            if (users != null && users.size() > 0) {
                for (GroupUserListBean.DataBean g_u_info : users) {
                    try {
                        // Same upsert as saveAll, so adding a member who is already cached
                        // overwrites that row and restarts its 10 second expiry.
                        GroupUsNCacheInfo g_u_model = getFromCache(groupid, g_u_info.getUser_id());
                        if (g_u_model == null) {
                            g_u_model = new GroupUsNCacheInfo();
                        }
                        g_u_model.setGroup_id(g_u_info.getGroup_id());                              // 群id
                        g_u_model.setUser_id(g_u_info.getUser_id());                                // 用户id
                        g_u_model.setId_card(g_u_info.getId_card());                                // 用户通讯号
                        g_u_model.setGroup_user_nickname(g_u_info.getGroup_user_nickname());        // 群内用户名
                        g_u_model.setFriend_name(g_u_info.getFriend_name());                        // 好友备注名
                        g_u_model.setUser_name(g_u_info.getUser_name());                            // 用户昵称
                        g_u_model.setIs_shield(g_u_info.getIs_shield());                            // 是否被禁言
                        g_u_model.setIs_administrator(g_u_info.getIs_administrator());              // 是否为管理员
                        g_u_model.setIs_manager(g_u_info.getIs_manager());                          // 是否为群主
                        g_u_model.setPortrait(g_u_info.getPortrait());                              // 群内用户头像
                        g_u_model.setExpiredDate(System.currentTimeMillis() + ( 10 * 1000));       // 缓存过期时间
                        dao.createOrUpdate(g_u_model);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 删除群成员（user_id 可用逗号分隔多个）
    public static void deleGroupUsSS(final String groupid, final String user_id){
        // The deletion is wrapped in a Runnable for ThreadTool; if that runs off the calling
        // thread, a read made right after this call can still see the rows.
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: "u1,u2" splits into two ids and each row is deleted, while "u1"
                    // gives one element and is deleted as passed.
                    String[] strings= user_id.split(",");
                    if (strings.length == 1) {
                        deleGroupUSN(groupid, user_id);
                    } else {
                        for (int i = 0; i < strings.length; i++) {
                            deleGroupUSN(groupid, strings[i]);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 删除群成员
    private static void deleGroupUSN(String groupid, String user_id){
        try {
            Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
            try {
                // The row is looked up by group and user first, because the DAO deletes by the
                // loaded model.
                GroupUsNCacheInfo model = getFromCache(groupid, user_id);
                dao.delete(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 删除群成员全部
    public static void deleAll(String groupid){
        try {
            Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
            try {
                // All cached members of the group are loaded and removed in one delete call on
                // that list.
                List<GroupUsNCacheInfo> list = getFromCache(groupid);
                dao.delete(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 删除本地
    public static void deleAll(){
        try {
            Dao<GroupUsNCacheInfo, Integer> dao = SqliteHelper.getInstance().getGusNDao();
            try {
                // Loads every row of every group and deletes them as one collection.
                List<GroupUsNCacheInfo> list = dao.queryForAll();
                dao.delete(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
