// Stand-in for com.vondear.rxtools.RxAppTool (RxTools library): the installed app's version.
package com.vondear.rxtools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class RxAppTool {

    /** versionCode of this app, or -1 when it cannot be read. */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = info(context);
        return info == null ? -1 : info.versionCode;
    }

    /** versionName of this app, or "" when it cannot be read. */
    public static String getAppVersionName(Context context) {
        PackageInfo info = info(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
