/*
 * A singleton ORMLite open-helper owns one SQLite file holding every cache table; each cache
 * manager gets its DAO from here. The instance is tied to the running MyApplication: getInstance
 * swaps in a new helper when that instance changes. Tables are created on first open and again on
 * each version change, and the DAO getters turn ORMLite's checked errors into unchecked ones.
 */
package com.hyphenate.chatuidemo.cache;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.talnoria.jpzclim.MyApplication;

import java.sql.SQLException;

/**
 * The ORMLite database of the local caches (stickers, friends, groups, group members, system
 * notices, user and group profiles). The DAO getters throw no checked exception: callers use them
 * outside a try.
 */
public class SqliteHelper extends OrmLiteSqliteOpenHelper {
    private static final String DB_NAME = "jpzim_cache.db";
    /**
     * Raising this makes Android call onUpgrade once on the next open.
     */
    private static final int DB_VERSION = 1;
    /**
     * Each entity listed here gets a table; an entity left off the list gets no table.
     */
    private static final Class<?>[] TABLES = {ExprCacheInfo.class, FriendsCacheInfo.class, GroupListCacheInfo.class,
            GroupUsNCacheInfo.class, SysMsgCacheInfo.class, UserCacheInfo.class, GroupCacheInfo.class};

    private static SqliteHelper instance;
    /**
     * Remembers which application instance opened the database, so getInstance can tell when it
     * has changed.
     */
    private final MyApplication owner;

    private SqliteHelper(MyApplication app) {
        super(app, DB_NAME, null, DB_VERSION);
        owner = app;
    }

    /** The helper of the running application (a new application instance gets a new helper). */
    public static synchronized SqliteHelper getInstance() {
        MyApplication app = MyApplication.getInstance();
        // The old helper is closed before its replacement is built, so one process never keeps two
        // open helpers.
        if (instance == null || instance.owner != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new SqliteHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // createTableIfNotExists skips tables that already exist, so running this again
                // creates only the missing tables.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // Rethrown unchecked, so opening the database fails instead of continuing without
            // tables.
            throw new IllegalStateException("cannot create the cache tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Only creates tables that are missing; existing tables and their rows stay as they are.
        onCreate(database, connectionSource);
    }

    /**
     * Wraps getDao so the public getters can declare no SQLException; a failure comes out as
     * IllegalStateException naming the entity.
     */
    private <T> Dao<T, Integer> dao(Class<T> type) {
        try {
            return getDao(type);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the table of " + type.getSimpleName(), e);
        }
    }

    public Dao<ExprCacheInfo, Integer> getExprCacheInfo() {
        return dao(ExprCacheInfo.class);
    }

    public Dao<FriendsCacheInfo, Integer> getFriendsDao() {
        return dao(FriendsCacheInfo.class);
    }

    public Dao<GroupListCacheInfo, Integer> getGroupListCacheInfo() {
        return dao(GroupListCacheInfo.class);
    }

    public Dao<GroupUsNCacheInfo, Integer> getGusNDao() {
        return dao(GroupUsNCacheInfo.class);
    }

    public Dao<SysMsgCacheInfo, Integer> getmSysMsgCacheInfo() {
        return dao(SysMsgCacheInfo.class);
    }

    /**
     * Package-private, like getGroupDao, so only the cache package can open the user and group
     * profile tables.
     */
    Dao<UserCacheInfo, Integer> getUserDao() {
        return dao(UserCacheInfo.class);
    }

    Dao<GroupCacheInfo, Integer> getGroupDao() {
        return dao(GroupCacheInfo.class);
    }
}
