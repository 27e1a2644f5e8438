// Stand-in for the chat SDK's com.hyphenate.util.EMLog: the SDK's log, written to android.util.Log.
package com.hyphenate.util;

import android.util.Log;

public class EMLog {
    private EMLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
