package com.talnoria.jpzclim.utils;

import android.util.Log;

/**
 * Log wrapper. A null message is logged as "null" instead of making android.util.Log throw.
 */
public class LogUtils {

    public static void e(String tag, String msg) {
        Log.e(tag == null ? "LogUtils" : tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }
}
