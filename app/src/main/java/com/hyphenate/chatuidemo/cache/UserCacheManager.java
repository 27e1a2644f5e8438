package com.hyphenate.chatuidemo.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.hyphenate.easeui.domain.EaseUser;
import com.j256.ormlite.dao.Dao;
import com.talnoria.jpzclim.MyApplication;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cached user profiles (nickname, avatar) and group names/avatars, read by the chat screens. A
 * missing or stale user or group is fetched from the server in the background (UserWebManager)
 * and the cache is updated; callers get what is cached now.
 */
public class UserCacheManager {
    /** A profile is refetched when it is older than this. */
    private static final long EXPIRE_MS = 5 * 60 * 1000L;
    /** Users whose background refresh is under way (one request per user at a time). */
    private static final Set<String> FETCHING = Collections.synchronizedSet(new HashSet<String>());

    public interface OnUsCallback {
        void onSuccess(String username);
    }

    /** The cached user, refreshed in the background when missing or stale. Null when not cached. */
    public static UserCacheInfo get(final String userId) {
        UserCacheInfo info = getFromCache(userId);
        if ((info == null || info.getExpiredDate() < System.currentTimeMillis()) && userId != null && FETCHING.add(userId)) {
            upUseridData(userId, new UserWebManager.UserCallback() {
                @Override
                public void onCompleted(UserWebBean.DataBean dataBean) {
                    FETCHING.remove(userId);
                }

                @Override
                public void onError() {
                    FETCHING.remove(userId);
                }
            });
        }
        return info;
    }

    public static UserCacheInfo getFromCache(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        try {
            return SqliteHelper.getInstance().getUserDao().queryBuilder().where().eq("userId", userId).queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static EaseUser getEaseUser(String userId) {
        UserCacheInfo info = get(userId);
        if (info == null) {
            return null;
        }
        EaseUser user = new EaseUser(userId);
        user.setNickname(info.getNickName());
        user.setAvatar(info.getAvatarUrl());
        return user;
    }

    /** Tells the user's nickname: from the cache, else after fetching it (the id when that fails). */
    public static void getUser(final String userId, final OnUsCallback callback) {
        UserCacheInfo info = getFromCache(userId);
        if (info != null && !TextUtils.isEmpty(info.getNickName())) {
            callback.onSuccess(info.getNickName());
            return;
        }
        upUseridData(userId, new UserWebManager.UserCallback() {
            @Override
            public void onCompleted(UserWebBean.DataBean dataBean) {
                callback.onSuccess(TextUtils.isEmpty(dataBean.getUser_name()) ? userId : dataBean.getUser_name());
            }

            @Override
            public void onError() {
                callback.onSuccess(userId);
            }
        });
    }

    /** Fetches the user's profile from the server, caches it and passes it on. */
    public static void upUseridData(final String userId, final UserWebManager.UserCallback callback) {
        UserWebManager.getUserInfoAync(userId, new UserWebManager.UserCallback() {
            @Override
            public void onCompleted(UserWebBean.DataBean dataBean) {
                if (dataBean != null) {
                    saveUser(userId, dataBean.getUser_name(), dataBean.getPortrait(), null);
                }
                if (callback != null) {
                    callback.onCompleted(dataBean);
                }
            }

            @Override
            public void onError() {
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    /** The logged-in user's own profile. */
    public static void saveLogin(String userId, String userName, String portrait) {
        if (!TextUtils.isEmpty(userName)) {
            MyApplication.currentUserNick = userName;
        }
        saveUser(userId, userName, portrait, null);
    }

    public static void saveNum(String userId, String nickName, String portrait, String idCard) {
        saveUser(userId, nickName, portrait, idCard);
    }

    private static synchronized void saveUser(String userId, String nickName, String portrait, String idCard) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        try {
            Dao<UserCacheInfo, Integer> dao = SqliteHelper.getInstance().getUserDao();
            UserCacheInfo info = getFromCache(userId);
            if (info == null) {
                info = new UserCacheInfo();
                info.setUserId(userId);
            }
            info.setNickName(nickName);
            info.setAvatarUrl(portrait);
            if (idCard != null) {
                info.setIdCard(idCard);
            }
            info.setExpiredDate(System.currentTimeMillis() + EXPIRE_MS);
            dao.createOrUpdate(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The cached group; when not cached, what the group list knows of it, else its details are fetched in the background. */
    public static GroupCacheInfo getGroup(final String groupId) {
        GroupCacheInfo info = getGroupFromCache(groupId);
        GroupListCacheInfo listed = info == null && !TextUtils.isEmpty(groupId) ? GroupListManager.getGroupInfo(groupId) : null;
        if (listed != null) {
            // A group known from the group list (e.g. a chat just opened from it) shows its name at once.
            saveGroupInfo(groupId, listed.getGroup_name(), listed.getGroup_portrait(), null);
            info = getGroupFromCache(groupId);
        } else if (info == null && !TextUtils.isEmpty(groupId)) {
            UserWebManager.getGroupInfoAync(groupId, new UserWebManager.GroupCallback() {
                @Override
                public void onCompleted(GroupWebBean.DataBean dataBean, String result) {
                    saveGroupInfo(groupId, dataBean.getGroup_name(), dataBean.getGroup_portrait(), result);
                }

                @Override
                public void onError() {
                }
            });
        }
        return info;
    }

    private static GroupCacheInfo getGroupFromCache(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        try {
            return SqliteHelper.getInstance().getGroupDao().queryBuilder().where().eq("groupId", groupId).queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Changes the group's name, keeping its avatar. */
    public static void saveGroup(String groupId, String name) {
        GroupCacheInfo info = getGroupFromCache(groupId);
        saveGroupInfo(groupId, name, info == null ? null : info.getAvatarUrl(), null);
    }

    public static void saveGroupNameimg(String groupId, String name, String portrait) {
        saveGroupInfo(groupId, name, portrait, null);
    }

    public static void saveGroupAdmin(String groupId, String groupName, String groupPortrait, String json) {
        saveGroupInfo(groupId, groupName, groupPortrait, json);
    }

    /** Stores a full group-detail reply (GroupWebBean JSON) as the group's cache. */
    public static void saveGroupsinfo(String groupId, String json) {
        try {
            GroupWebBean bean = new Gson().fromJson(json, GroupWebBean.class);
            if (bean != null && bean.getData() != null) {
                saveGroupInfo(groupId, bean.getData().getGroup_name(), bean.getData().getGroup_portrait(), json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static synchronized void saveGroupInfo(String groupId, String name, String portrait, String json) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        try {
            Dao<GroupCacheInfo, Integer> dao = SqliteHelper.getInstance().getGroupDao();
            GroupCacheInfo info = getGroupFromCache(groupId);
            if (info == null) {
                info = new GroupCacheInfo();
                info.setGroupId(groupId);
            }
            info.setNickName(name);
            info.setAvatarUrl(portrait);
            if (json != null) {
                info.setGroupJson(json);
            }
            info.setExpiredDate(System.currentTimeMillis() + EXPIRE_MS);
            dao.createOrUpdate(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Removes the cached group (after leaving or disbanding it). */
    public static void getDeleGroup(String groupId) {
        try {
            GroupCacheInfo info = getGroupFromCache(groupId);
            if (info != null) {
                SqliteHelper.getInstance().getGroupDao().delete(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Wipes the cached user profiles (logout). */
    public static void getDeleAll() {
        try {
            Dao<UserCacheInfo, Integer> dao = SqliteHelper.getInstance().getUserDao();
            List<UserCacheInfo> all = dao.queryForAll();
            dao.delete(all);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Wipes the cached groups (logout). */
    public static void getDeleGroupUsers() {
        try {
            Dao<GroupCacheInfo, Integer> dao = SqliteHelper.getInstance().getGroupDao();
            List<GroupCacheInfo> all = dao.queryForAll();
            dao.delete(all);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
