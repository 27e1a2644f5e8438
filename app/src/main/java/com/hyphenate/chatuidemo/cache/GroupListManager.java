/*
 * Keeps a local SQLite table of group records, reached through an ORMLite Dao from SqliteHelper,
 * and refreshes it from the network when entries lapse or are absent. Every write path first looks
 * up the row by its groupId column via getFromCache and reuses that row, so createOrUpdate updates
 * it instead of adding a second row for the same group. Writers other than editGroupUSNName stamp
 * an expiry 20000 ms ahead. getGroupInfo refetches when notGroupUsExpired finds that stamp has
 * passed, and upGroupData refetches when no row exists; both fetch through
 * UserWebManager.getGroupInfoAync, whose callback writes back via saveGroups. All methods catch
 * and print exceptions instead of throwing them.
 */
package com.hyphenate.chatuidemo.cache;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.talnoria.jpzclim.bean.GroupXListBean;

import java.util.List;

/**
 * 群聊列表数据缓存类
 */
public class GroupListManager {

    /**
     * Returns every cached row. On a query error the result is null rather than an empty list, so
     * callers must check for null.
     */
    public static List<GroupListCacheInfo> getAll() {
        List<GroupListCacheInfo> all = null;
        Dao<GroupListCacheInfo, Integer> groupListCacheInfo = SqliteHelper.getInstance().getGroupListCacheInfo();
        try {
            all = groupListCacheInfo.queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return all;
    }


    /**
     * Null or empty input is ignored. Each element goes through save, so two beans with the same
     * group id end up as one row holding the later bean's values.
     */
    public static void saveAll(List<GroupXListBean.DataBean> datas) {
        if (datas != null && datas.size() > 0) {
            for (GroupXListBean.DataBean u : datas) {
                save(u);
            }
        }
    }

    /**
     * 保存数据
     *
     * @param groupid
     * @param groupname
     * @param groupimg
     */
    public static void saveGroups(String groupid, String groupname, String groupimg) {
        // A row is written only for a non-empty groupid. On an existing row the stored group type
        // and administrator id are kept, since this overload does not set them.
        try {
            Dao<GroupListCacheInfo, Integer> groupListCacheInfo = SqliteHelper.getInstance().getGroupListCacheInfo();
            if (!TextUtils.isEmpty(groupid)) {
                GroupListCacheInfo model = getFromCache(groupid);
                if (model == null) model = new GroupListCacheInfo();
                model.setGroupId(groupid);
                model.setGroup_name(groupname);
                model.setGroup_portrait(groupimg);
                // The row counts as fresh for 20 seconds: saved at time t, notGroupUsExpired
                // returns false until t+20000 and true after that.
                model.setExpiredDate(System.currentTimeMillis() + 20000);
                groupListCacheInfo.createOrUpdate(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存数据
     *
     * @param groupid
     * @param groupname
     * @param groupimg
     */
    public static void saveGroups(String groupid, String groupname, String groupimg, String group_type) {
        // Same as the three-argument form but also stores group_type; only the administrator id of
        // an existing row is left as it was.
        try {
            Dao<GroupListCacheInfo, Integer> groupListCacheInfo = SqliteHelper.getInstance().getGroupListCacheInfo();
            if (!TextUtils.isEmpty(groupid)) {
                GroupListCacheInfo model = getFromCache(groupid);
                if (model == null) model = new GroupListCacheInfo();
                model.setGroupId(groupid);
                model.setGroup_name(groupname);
                model.setGroup_portrait(groupimg);
                model.setGroup_type(group_type);
                model.setExpiredDate(System.currentTimeMillis() + 20000);
                groupListCacheInfo.createOrUpdate(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存或更新数据
     */
    public static void save(GroupXListBean.DataBean groupBean) {
        // Unlike saveGroups, no empty-id check is made, and this is the only writer that also
        // copies the administrator id.
        try {
            Dao<GroupListCacheInfo, Integer> groupListCacheInfo = SqliteHelper.getInstance().getGroupListCacheInfo();
            if (groupBean != null) {
                // Looking up the existing row first keeps its primary key on the model, which
                // makes createOrUpdate update that row; a new model has no key yet and is
                // inserted.
                GroupListCacheInfo model = getFromCache(groupBean.getGroup_id());
                if (model == null) model = new GroupListCacheInfo();
                model.setGroupId(groupBean.getGroup_id());
                model.setGroup_name(groupBean.getGroup_name());
                model.setGroup_portrait(groupBean.getGroup_portrait());
                model.setGroup_type(groupBean.getGroup_type());
                model.setAdministrator_id(groupBean.getAdministrator_id());
                model.setExpiredDate(System.currentTimeMillis() + 20000);
                groupListCacheInfo.createOrUpdate(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 缓存过期判断
     *
     * @param groupId
     * @return
     */
    public static boolean notGroupUsExpired(String groupId) {
        // Starts as true, so a failed query reports the entry as lapsed and callers refetch.
        boolean isExpired = true;
        Dao<GroupListCacheInfo, Integer> groupListCacheInfo = SqliteHelper.getInstance().getGroupListCacheInfo();
        try {
            // Counts rows for this id whose expiry lies after now. Zero, whether the row is
            // missing or its stamp has passed, yields true. For example, a row stamped 1000
            // checked at time 1500 gives a count of 1 and returns false.
            long count = groupListCacheInfo.queryBuilder()
                    .where().eq("groupId", groupId).and().gt("expiredDate", System.currentTimeMillis())
                    .countOf();
            isExpired = count > 0 ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExpired;
    }


    /**
     * 查询数据,并异步更新数据
     *
     * @param groupId
     */
    public static GroupListCacheInfo getGroupInfo(String groupId) {
        GroupListCacheInfo cacheInfo = null;
        // The cached row is returned straight away, even when a refresh is started. The refresh
        // runs asynchronously and its result is seen only by later reads, so the first call for an
        // unknown group returns null.
        try {
            // 检查缓存是否过期
            if (notGroupUsExpired(groupId)) {
                // 请求异步数据并更新
                UserWebManager.getGroupInfoAync(groupId, new UserWebManager.GroupCallback() {
                    @Override
                    public void onCompleted(GroupWebBean.DataBean info, String str) {
                        // A null result or an error leaves the cache unchanged, so the next call
                        // sees the entry as lapsed again and requests once more.
                        if (info != null) {
                            // group_type arrives as an int and is stored as text: 1 becomes "1"
                            // and the default -1 becomes "-1".
                            saveGroups(
                                    info.getGroup_id(),
                                    info.getGroup_name(),
                                    info.getGroup_portrait(),
                                    String.valueOf(info.getGroup_type())
                            );
                        }
                    }
                    @Override
                    public void onError() {

                    }
                });
            }
            // 直接从缓存中读取数据
            cacheInfo = getFromCache(groupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cacheInfo;
    }


    /**
     * 数据没有则请求
     *
     * @param groupId
     */
    public static void upGroupData(String groupId, final UserWebManager.GroupCallback cb) {
        try {
            // Unlike getGroupInfo, this decides only on whether a row exists, not on its expiry.
            GroupListCacheInfo group = getFromCache(groupId);
            // 检查缓存是否存在
            if (group == null) {
                // 请求异步数据并更新
                UserWebManager.getGroupInfoAync(groupId, new UserWebManager.GroupCallback() {
                    @Override
                    public void onCompleted(GroupWebBean.DataBean info, String str) {
                        if (info != null) {
                            saveGroups(
                                    info.getGroup_id(),
                                    info.getGroup_name(),
                                    info.getGroup_portrait(),
                                    String.valueOf(info.getGroup_type())
                            );
                            if (cb != null) {
                                // The caller is told of success without the fetched data and must
                                // read it back from the cache.
                                cb.onCompleted(null, "");
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        if (cb != null) {
                            cb.onError();
                        }
                    }
                });
            } else {
                // When a row already exists no request is made and cb receives onError. So onError
                // covers both a failed request and a group that needed no fetch.
                if (cb != null) {
                    cb.onError();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从缓存中拿数据
     *
     * @param groupId
     * @return
     */
    private static GroupListCacheInfo getFromCache(String groupId) {
        // Returns the first row whose groupId column equals the id, or null when none matches or
        // the query fails.
        GroupListCacheInfo info = null;
        try {
            Dao<GroupListCacheInfo, Integer> groupListCacheInfo = SqliteHelper.getInstance().getGroupListCacheInfo();
            info = groupListCacheInfo.queryBuilder()
                    .where().eq("groupId", groupId).queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static String getFromGroupName(String groupId) {
        // Three outcomes: the stored name when a row exists, an empty string when none does, and
        // null when the query throws.
        String name = "";
        try {
            Dao<GroupListCacheInfo, Integer> groupListCacheInfo = SqliteHelper.getInstance().getGroupListCacheInfo();
            GroupListCacheInfo group = groupListCacheInfo.queryBuilder()
                    .where().eq("groupId", groupId).queryForFirst();
            if (group != null) {
                name = group.getGroup_name();
            }
        } catch (Exception e) {
            e.printStackTrace();
            name = null;
        }
        return name;
    }


    /**
     * Behaves like the four-argument saveGroups, except that an empty or null id is not rejected.
     */
    public static void addGroupUSNName(String id, String name, String imgurl, String group_type) {
        Dao<GroupListCacheInfo, Integer> dao = SqliteHelper.getInstance().getGroupListCacheInfo();
        try {
            GroupListCacheInfo model = getFromCache(id);
            if (model == null) model = new GroupListCacheInfo();
            model.setGroupId(id);
            model.setGroup_name(name);
            model.setGroup_portrait(imgurl);
            model.setGroup_type(group_type);
            model.setExpiredDate(System.currentTimeMillis() + 20000);
            dao.createOrUpdate(model);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * 修改群聊名
     *
     * @param id
     * @param name
     */
    public static void editGroupUSNName(String id, String name) {
        // Only an existing row is changed, and its expiry stamp is left as it was, so a rename
        // does not extend the row's freshness.
        Dao<GroupListCacheInfo, Integer> dao = SqliteHelper.getInstance().getGroupListCacheInfo();
        try {
            GroupListCacheInfo model = getFromCache(id);
            if (model != null) {
                model.setGroup_name(name);
                dao.createOrUpdate(model);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * 删群聊
     *
     * @param groupId
     */
    public static void deleGroup(String groupId) {
        try {
            Dao<GroupListCacheInfo, Integer> dao = SqliteHelper.getInstance().getGroupListCacheInfo();
            try {
                // The row is looked up first because the Dao deletes by the model's primary key,
                // not by group id.
                GroupListCacheInfo model = getFromCache(groupId);
                dao.delete(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删全部群聊
     */
    public static void deleAll() {
        try {
            Dao<GroupListCacheInfo, Integer> dao = SqliteHelper.getInstance().getGroupListCacheInfo();
            try {
                List<GroupListCacheInfo> list = dao.queryForAll();
                dao.delete(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
