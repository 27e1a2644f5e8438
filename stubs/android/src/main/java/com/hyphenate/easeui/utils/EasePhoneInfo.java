// Stand-in for the chat UI kit's EasePhoneInfo (a fork addition): tells the phone maker, for badge/settings quirks.
package com.hyphenate.easeui.utils;

import android.os.Build;

/** Which maker built this phone, read from Build.MANUFACTURER and Build.BRAND. */
public class EasePhoneInfo {

    private EasePhoneInfo() {
    }

    /** Huawei, including its Honor brand. */
    public static boolean isHuaWei() {
        return madeBy("huawei") || madeBy("honor");
    }

    public static boolean isOppo() {
        return madeBy("oppo");
    }

    public static boolean isVivo() {
        return madeBy("vivo");
    }

    private static boolean madeBy(String maker) {
        return maker.equalsIgnoreCase(Build.MANUFACTURER) || maker.equalsIgnoreCase(Build.BRAND);
    }
}
