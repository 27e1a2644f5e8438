/*
 * Keeps pending system notices, such as friend requests, in an ORMLite table reached through
 * SqliteHelper, and offers counts, lookups and deletions over it. Every method is static
 * synchronized, so all calls share the class lock and run one at a time. Nested calls, such as
 * saveNewFriendMsg calling getFromUserId, re-enter that same lock. Rows carry a type: friend
 * notices are saved as 1, and the group delete methods target 2. Group notices are never written
 * here, because saveGroupIdMsg has an empty body and getGroupMsgAll always returns 0.
 */
package com.hyphenate.chatuidemo.cache;

import com.j256.ormlite.dao.Dao;

import java.util.List;

/*
 * 系统消息 缓存 （未接受好友提醒 和 群组提醒）
 *
 * */

public class SysMsgCacheManager {

    // 获取未接收信息的总数
    public synchronized static int getAll(){
        int num = 0;
        Dao<SysMsgCacheInfo, Integer> dao = SqliteHelper.getInstance().getmSysMsgCacheInfo();
        try {
            // Counts by loading every row of any type and taking the list size; a failed query
            // leaves 0.
            List<SysMsgCacheInfo> list1 = dao.queryForAll();
            num = list1.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    // 获取未接受的好友申请信息的总数
    public synchronized static int getNewFriendMsgAll(){
        int num = 0;
        try {
            // If the query fails, getFromCache returns null and the size call then throws inside
            // this try, so the count stays 0.
            List<SysMsgCacheInfo> list1 = getFromCache(1);
            num = list1.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    // 获取未接受的群通知信息的总数（固定返回0）
    public synchronized static int getGroupMsgAll(){
        int num = 0;
        return num;
    }

    // 存储新的通知
    public synchronized static void saveNewFriendMsg(final String username, String reason, final int status){
        Dao<SysMsgCacheInfo, Integer> dao = SqliteHelper.getInstance().getmSysMsgCacheInfo();
        SysMsgCacheInfo msg = null;
        try {
            // A user already stored keeps one row, updated in place; a new user gets a new row.
            msg = getFromUserId(username);
            if (msg == null) {
                msg = new SysMsgCacheInfo();
            }
            msg.setType(1);
            msg.setUserId(username);
            msg.setReason(reason);
            msg.setStatus(status);
            msg.setTime(System.currentTimeMillis());
            // The expiry is the save time plus 10 * 1000 ms, so a notice saved at 5,000 ms expires
            // at 15,000 ms. time and expiredDate read the clock separately and can differ by a few
            // ms. Nothing in this file reads expiredDate.
            msg.setExpiredDate(System.currentTimeMillis() + (10 * 1000));

            // Reason and status are overwritten on each save, so only the latest notice per user
            // is kept.
            dao.createOrUpdate(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 存储新的群通知（不做任何处理）
    public synchronized static void saveGroupIdMsg(String groupId, String groupName, String reason, final int status){
    }

    // 根据用户获取通知
    public static synchronized SysMsgCacheInfo getFromUserId(String username) {
        SysMsgCacheInfo msg = null;
        try {
            Dao<SysMsgCacheInfo, Integer> dao = SqliteHelper.getInstance().getmSysMsgCacheInfo();
            // Matches on userId alone, whatever the type, and gives the first row or null.
            msg = dao.queryBuilder()
                    .where().eq("userId", username)
                    .queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    // 根据群id获取通知
    public static synchronized SysMsgCacheInfo getFromGroupId(String groupId) {
        SysMsgCacheInfo msg = null;
        try {
            Dao<SysMsgCacheInfo, Integer> dao = SqliteHelper.getInstance().getmSysMsgCacheInfo();
            msg = dao.queryBuilder()
                    .where().eq("groupId", groupId)
                    .queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    // 根据type获取通知
    public static synchronized List<SysMsgCacheInfo> getFromCache(int type){
        List<SysMsgCacheInfo> list = null;
        try {
            Dao<SysMsgCacheInfo, Integer> dao = SqliteHelper.getInstance().getmSysMsgCacheInfo();
            // An empty list means there are no rows of that type; null means the query threw.
            list = dao.queryBuilder()
                    .where().eq("type", type)
                    .query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    // 删除用户通知
    public static synchronized void deleFriendMsg(String userid){
        try {
            Dao<SysMsgCacheInfo, Integer> dao = SqliteHelper.getInstance().getmSysMsgCacheInfo();
            try {
                // Removes the user's row; saving again for the same user updates that row.
                SysMsgCacheInfo model = getFromUserId(userid);
                dao.delete(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 删除群通知
    public static synchronized void deleGroupMsg(String groupid){
        try {
            Dao<SysMsgCacheInfo, Integer> dao = SqliteHelper.getInstance().getmSysMsgCacheInfo();
            try {
                // Only the first row found for the group is removed.
                SysMsgCacheInfo model = getFromGroupId(groupid);
                dao.delete(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 删除用户通知消息
    public static synchronized void deleNewFriendMsg(){
        try {
            Dao<SysMsgCacheInfo, Integer> dao = SqliteHelper.getInstance().getmSysMsgCacheInfo();
            try {
                // Every type 1 row is removed in one delete call on the loaded list.
                List<SysMsgCacheInfo> model = getFromCache(1);
                dao.delete(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 删除群通知
    public static synchronized void deleGroupMsg(){
        try {
            Dao<SysMsgCacheInfo, Integer> dao = SqliteHelper.getInstance().getmSysMsgCacheInfo();
            try {
                // Every type 2 row is removed, using the same list-then-delete pattern as the
                // friend notices.
                List<SysMsgCacheInfo> model = getFromCache(2);
                dao.delete(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 删除全部通知
    public static synchronized void deleAll(){
        try {
            Dao<SysMsgCacheInfo, Integer> dao = SqliteHelper.getInstance().getmSysMsgCacheInfo();
            try {
                // Loads all rows regardless of type and deletes them together.
                List<SysMsgCacheInfo> list = dao.queryForAll();
                dao.delete(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
