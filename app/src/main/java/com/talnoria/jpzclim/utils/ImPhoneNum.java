/*
 * Pushes an unread count to the launcher icon badge through three independent setters. The Huawei
 * and vivo setters first resolve the app's launcher activity through launcher() and send its class
 * name with the count. The OPPO setter sends only the count. Each one catches any Exception and
 * logs it through LogUtils, so a caller can invoke all three on any device.
 */
package com.talnoria.jpzclim.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Unread count on the launcher icon, through the badge interfaces the Huawei, vivo and OPPO
 * launchers publish. Elsewhere (no such launcher) the calls fail quietly and nothing changes.
 */
public class ImPhoneNum {

    /**
     * Resolves the activity the launcher starts for this package; a null result makes the Huawei
     * and vivo setters return without sending anything.
     */
    private static ComponentName launcher(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return intent == null ? null : intent.getComponent();
    }

    public static void setHUAWEIIconBadgeNum(Context context, int count) {
        try {
            ComponentName c = launcher(context);
            if (c == null) {
                return;
            }
            // The bundle names package, launcher class and count for the Huawei launcher
            // provider's "change_badge" method; where that provider is absent, the call throws and
            // the catch below logs it.
            Bundle extra = new Bundle();
            extra.putString("package", context.getPackageName());
            extra.putString("class", c.getClassName());
            extra.putInt("badgenumber", count);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, extra);
        } catch (Exception e) {
            LogUtils.e("ImPhoneNum", "huawei badge: " + e);
        }
    }

    public static void vivoShortCut(Context context, int count) {
        try {
            ComponentName c = launcher(context);
            if (c == null) {
                return;
            }
            // vivo takes the count as a broadcast rather than a provider call, so on other devices
            // nothing receives it and no exception is raised.
            Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("packageName", context.getPackageName());
            intent.putExtra("className", c.getClassName());
            intent.putExtra("notificationNum", count);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            LogUtils.e("ImPhoneNum", "vivo badge: " + e);
        }
    }

    public static void setoppoNum(Context context, int count) {
        try {
            // Unlike the other two setters, no package or class is passed, so this call does not
            // depend on launcher() and runs even without a launch intent.
            Bundle extras = new Bundle();
            extras.putInt("app_badge_count", count);
            context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extras);
        } catch (Exception e) {
            LogUtils.e("ImPhoneNum", "oppo badge: " + e);
        }
    }
}
