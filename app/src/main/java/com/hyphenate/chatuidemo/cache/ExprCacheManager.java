/*
 * Keeps the expression-image cache in SQLite through the ORMLite DAO from the shared helper
 * singleton. Save methods upsert by emojId: they look a row up with getFromCache, create a new
 * object when none is found, copy in the bean fields and call createOrUpdate. Delete methods
 * locate rows the same way. Every method catches and prints its exceptions, so callers learn of
 * failure only through a null result or a missing change.
 */
package com.hyphenate.chatuidemo.cache;

import com.j256.ormlite.dao.Dao;
import com.talnoria.jpzclim.bean.ExprBean;
import com.talnoria.jpzclim.bean.ExprBigBean;

import java.util.List;

public class ExprCacheManager {

    /**
     * Returns null, not an empty list, when the query throws.
     */
    public static List<ExprCacheInfo> getAll() {
        List<ExprCacheInfo> list = null;

        Dao<ExprCacheInfo, Integer> dao = SqliteHelper.getInstance().getExprCacheInfo();
        try {
            list = dao.queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Upserts one expression bean; a null bean writes nothing.
     */
    public static void savesingle(ExprBigBean.DataBean data) {

        try {
            Dao<ExprCacheInfo, Integer> dao = SqliteHelper.getInstance().getExprCacheInfo();
            if (data != null) {
                ExprCacheInfo expr = null;
                try {
                    expr = getFromCache(data.getPhiz_id());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (expr == null) {
                    expr = new ExprCacheInfo();
                }
                expr.setEmojId(data.getPhiz_id());
                // The small URL is the bean's URL with its size string appended, for example "u"
                // and "s" give "us", while the big URL keeps the bare URL; a null size appends the
                // text "null".
                expr.setImghttp(data.getPhiz_url() + data.getPhiz_size());
                expr.setImgbighttp(data.getPhiz_url());
                // Expiry is set ten seconds after the write, from the current time in
                // milliseconds.
                expr.setExpiredDate(System.currentTimeMillis() + 10000L);
                dao.createOrUpdate(expr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Upserts each bean in the list. The per-item try lets one failing bean be skipped while the
     * rest are still written, and a null or empty list writes nothing.
     */
    public static void save(List<ExprBean.DataBean> list) {

        try {
            Dao<ExprCacheInfo, Integer> dao = SqliteHelper.getInstance().getExprCacheInfo();
            if (list != null && list.size() > 0) {
                ExprCacheInfo expr = null;
                for (ExprBean.DataBean data : list) {
                    try {

                        try {
                            expr = getFromCache(data.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (expr == null) {
                            expr = new ExprCacheInfo();
                        }
                        expr.setEmojId(data.getId());
                        expr.setImghttp(data.getImghttp() + data.getPhiz_size());
                        expr.setImgbighttp(data.getImghttp());
                        expr.setExpiredDate(System.currentTimeMillis() + 10000L);
                        dao.createOrUpdate(expr);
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
     * Returns the first row whose emojId matches, or null both when none exists and when the query
     * fails.
     */
    public static ExprCacheInfo getFromCache(final String emojId) {
        ExprCacheInfo expr = null;

        try {
            Dao<ExprCacheInfo, Integer> dao = SqliteHelper.getInstance().getExprCacheInfo();
            expr = dao.queryBuilder().where()
                    .eq("emojId", emojId).queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return expr;
    }

    /**
     * Writes the found row back with no field changed; nothing happens when no row matches.
     */
    public static void editExpr(String phiz_id) {
        Dao<ExprCacheInfo, Integer> dao = SqliteHelper.getInstance().getExprCacheInfo();
        try {
            ExprCacheInfo model = getFromCache(phiz_id);
            if (model != null) {
                dao.createOrUpdate(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on commas, so "3,7" deletes ids "3" and "7" one by one, and "3" deletes just that id.
     * A null argument throws inside the try and is only printed.
     */
    public static void delesExpr(String emoj_id) {
        try {
            String[] ids = emoj_id.split(",");
            if (ids.length == 1) {
                deleExpr(emoj_id);
            } else {
                for (int i = 0; i < ids.length; i++) {
                    deleExpr(ids[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleExpr(String emoj_id) {
        try {
            Dao<ExprCacheInfo, Integer> dao = SqliteHelper.getInstance().getExprCacheInfo();
            try {
                ExprCacheInfo model = getFromCache(emoj_id);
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
            Dao<ExprCacheInfo, Integer> dao = SqliteHelper.getInstance().getExprCacheInfo();
            try {
                List<ExprCacheInfo> models = dao.queryForAll();
                dao.delete(models);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
