/*
 * Caches friend records in a local SQLite table through the ORMLite DAO that the shared helper
 * singleton returns. Writes are upserts keyed by the userId column: getFromCache finds an existing
 * row or a new object is made, fields are copied in and createOrUpdate stores it. The edit methods
 * change one field on an existing row only, and the delete methods find rows the same way.
 * Exceptions are printed and swallowed, so failures appear to callers only as null, an empty
 * string or an unchanged table.
 */
package com.hyphenate.chatuidemo.cache;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.talnoria.jpzclim.bean.ContXBean;

import java.util.List;

public class FriendsCacheManager {

    /**
     * Returns null, not an empty list, when the query throws.
     */
    public static List<FriendsCacheInfo> getAll() {
        List<FriendsCacheInfo> list = null;

        Dao<FriendsCacheInfo, Integer> dao = SqliteHelper.getInstance().getFriendsDao();
        try {
            list = dao.queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Copies each contact bean into its row keyed by user_id. The try inside the loop lets one bad
     * bean be skipped without ending the save.
     */
    public static void save(List<ContXBean.DataBean> list) {

        try {
            Dao<FriendsCacheInfo, Integer> dao = SqliteHelper.getInstance().getFriendsDao();
            if (list != null && list.size() > 0) {
                FriendsCacheInfo user = null;
                for (ContXBean.DataBean data : list) {
                    try {
                        user = getFromCache(data.getUser_id());
                        if (user == null) {
                            user = new FriendsCacheInfo();
                        }
                        user.setUserId(data.getUser_id());
                        user.setId_card(data.getId_card());
                        user.setIs_shield(data.getIs_shield());
                        user.setIs_star(data.getIs_star());

                        // The username column receives the friend_self_name value, kept apart from
                        // the other party's nickname below.
                        user.setUsername(data.getFriend_self_name());
                        //对方呢称
                        user.setTarget_user_nickname(data.getTarget_user_nickname());

                        user.setPortrait(data.getPortrait());

                        // Expiry is set ten seconds after the write, from the current time in
                        // milliseconds.
                        user.setExpiredDate(System.currentTimeMillis() + 10000L);
                        dao.createOrUpdate(user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Skips null or empty ids, since TextUtils.isEmpty covers both. The name goes into the
     * nickname column, not username. On an existing row the card, shield, star and username values
     * stay as they were.
     */
    public static void saveSingle(String userid, String username, String userpic) {

        try {
            Dao<FriendsCacheInfo, Integer> dao = SqliteHelper.getInstance().getFriendsDao();
            if (!TextUtils.isEmpty(userid)) {
                FriendsCacheInfo user = null;

                user = getFromCache(userid);
                if (user == null) {
                    user = new FriendsCacheInfo();
                }
                user.setUserId(userid);
                user.setTarget_user_nickname(username);
                user.setPortrait(userpic);
                user.setExpiredDate(System.currentTimeMillis() + 10000L);
                dao.createOrUpdate(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first row whose userId matches, or null both when none exists and when the query
     * fails.
     */
    public static FriendsCacheInfo getFromCache(final String userId) {
        FriendsCacheInfo user = null;

        try {
            Dao<FriendsCacheInfo, Integer> dao = SqliteHelper.getInstance().getFriendsDao();
            user = dao.queryBuilder().where()
                    .eq("userId", userId).queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return user;
    }


    /**
     * Runs the same query as getFromCache but yields just the nickname. The result is "" when no
     * row matches or the query fails, and null when the stored nickname is null.
     */
    public static String getFromName(final String userId) {
        String username = "";
        try {
            Dao<FriendsCacheInfo, Integer> dao = SqliteHelper.getInstance().getFriendsDao();
            FriendsCacheInfo info = dao.queryBuilder().where()
                    .eq("userId", userId).queryForFirst();
            if (info != null) {
                username = info.getTarget_user_nickname();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return username;
    }


    /**
     * Changes only an existing row; an unknown userid creates nothing.
     */
    public static void editFriend(String userid, String nickname) {
        Dao<FriendsCacheInfo, Integer> dao = SqliteHelper.getInstance().getFriendsDao();
        try {
            FriendsCacheInfo model = getFromCache(userid);
            if (model != null) {
                model.setTarget_user_nickname(nickname);
                dao.createOrUpdate(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the star flag on an existing row only, leaving every other column unchanged.
     */
    public static void editFriendStar(String userid, int is_star) {
        Dao<FriendsCacheInfo, Integer> dao = SqliteHelper.getInstance().getFriendsDao();
        try {
            FriendsCacheInfo model = getFromCache(userid);
            if (model != null) {
                model.setIs_star(is_star);
                dao.createOrUpdate(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the shield flag on an existing row only; a missing row or a failure leaves the table
     * as it was.
     */
    public static void editFriendShield(String userid, int is_shield) {
        Dao<FriendsCacheInfo, Integer> dao = SqliteHelper.getInstance().getFriendsDao();
        try {
            FriendsCacheInfo model = getFromCache(userid);
            if (model != null) {
                model.setIs_shield(is_shield);
                dao.createOrUpdate(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the row by userId and passes it to the DAO's delete; any exception from either step is
     * printed and swallowed.
     */
    public static void deleFriend(String userid) {
        try {
            Dao<FriendsCacheInfo, Integer> dao = SqliteHelper.getInstance().getFriendsDao();
            try {
                FriendsCacheInfo model = getFromCache(userid);
                dao.delete(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every row and deletes that collection, emptying the table in two queries.
     */
    public static void deleAll() {
        try {
            Dao<FriendsCacheInfo, Integer> dao = SqliteHelper.getInstance().getFriendsDao();
            try {
                List<FriendsCacheInfo> models = dao.queryForAll();
                dao.delete(models);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
