// Stand-in for com.vondear.rxtools.RxTool (RxTools library): keeps the application context for
// the other Rx* helpers that take none (e.g. RxImageTool.dp2px).
package com.vondear.rxtools;

import android.content.Context;

public class RxTool {

    private static Context context;

    public static void init(Context context) {
        RxTool.context = context.getApplicationContext();
    }

    /** The context given to init; fails clearly when init was not called. */
    static Context getContext() {
        if (context == null) throw new IllegalStateException("RxTool.init(context) was not called");
        return context;
    }

    static boolean isInitialized() {
        return context != null;
    }
}
