// Stand-in for com.superrtc.ContextUtils (the audio/video part of the Hyphenate chat SDK):
// hands out the application context of the running process.
package com.superrtc;

import android.content.Context;

public class ContextUtils {

    private static Context applicationContext;

    /** The context of the running application, found through the process' ActivityThread. */
    public static Context getApplicationContext() {
        if (applicationContext == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app != null) {
                    applicationContext = ((Context) app).getApplicationContext();
                }
            } catch (Exception e) {
                throw new IllegalStateException("no application is running", e);
            }
        }
        return applicationContext;
    }
}
