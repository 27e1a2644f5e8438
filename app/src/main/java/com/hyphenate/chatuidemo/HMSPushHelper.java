package com.hyphenate.chatuidemo;

import android.app.Activity;
import android.os.Build;

import com.talnoria.jpzclim.utils.LogUtils;

/**
 * Huawei push. The Huawei push service exists only on Huawei devices and its client library is
 * not part of this build, so off a Huawei device there is nothing to register and no token.
 */
public class HMSPushHelper {
    private static HMSPushHelper instance;

    public static synchronized HMSPushHelper getInstance() {
        if (instance == null) {
            instance = new HMSPushHelper();
        }
        return instance;
    }

    public void getHMSToken(Activity activity) {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        if (!maker.equalsIgnoreCase("huawei") && !maker.equalsIgnoreCase("honor")) {
            return;
        }
        // A Huawei device without the push client: the chat service's own connection delivers messages.
        LogUtils.e("HMSPushHelper", "Huawei push client not available, using the chat connection");
    }
}
