/*
 * Wraps RxSPTool preference storage for a handful of values: status bar, navigation bar and
 * keyboard heights, the login token, a per-chat mute flag, a user key and a user id. Each setter
 * and getter catches and prints its own exceptions, so a failed read returns the method's initial
 * local value and a failed write is lost. The height getters return 0 below Android 6.0 (API 23)
 * whatever was stored.
 */
package com.talnoria.jpzclim.utils;

import android.content.Context;
import android.os.Build;

import com.vondear.rxtools.RxBarTool;
import com.vondear.rxtools.RxSPTool;

public class ShareTokenUtils {
    /**
     * Suffix for the mute-flag and user-id keys and, on its own, the key of the user-key entry;
     * e.g. chatKey "abc" is stored under "abcjpzim" and the user id under "userjpzim", so a
     * chatKey of "user" would share the user-id entry.
     */
    private static final String key = "jpzim";

    public static void setBarHeight(Context context) {
        try {
            int height = RxBarTool.getStatusBarHeight(context);
            RxSPTool.putInt(context, "height", height);
            LogUtils.e("height", "height:" + height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getBarHeight(Context context) {
        int height = 0;
        try {
            height = RxSPTool.getInt(context, "height");
            LogUtils.e("height", "height:" + height);
            // The stored value is read and logged first, then replaced on versions below API 23,
            // so callers get 0 there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                height = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    /*
    设置虚拟按键
     */
    public static void setNvBarHeight(Context context) {
        int height = 0;
        try {
            // With no navigation bar 0 is stored, overwriting any earlier height.
            if (ToolsUtils.hasNavBar(context))
                height = ToolsUtils.getNavigationBarHeight(context);
            RxSPTool.putInt(context, "navbarheight", height);
            LogUtils.e("navbarheight", "navbarheight:" + height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getNvBarHeight(Context context) {
        int height = 0;
        try {
            height = RxSPTool.getInt(context, "navbarheight");
            LogUtils.e("navbarheight", "navbarheight:" + height);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                height = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    /**
     * 键盘高度存储获得
     *
     * @param context
     * @param height
     */
    public static void setKeyboardHeight(Context context, int height) {

        try {
            // Stores the pixel height as given, with no range check.
            RxSPTool.putInt(context, "keyboardheight", height);
            LogUtils.e("键盘", "keyboard height(单位像素) = " + height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getKeyboardHeight(Context context) {

        int height = 0;
        try {
            height = RxSPTool.getInt(context, "keyboardheight");
            LogUtils.e("键盘", "keyboard height(单位像素) = " + height);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                height = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    /*
    存储获得
     */
    public static String getToken(Context context) {

        String token = "";
        try {
            token = RxSPTool.getString(context, "token");
        } catch (Exception e) {
            e.printStackTrace();
            token = "";
        }
        return token;
    }

    public static void putToken(Context context, String token) {

        try {
            RxSPTool.putString(context, "token", token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the token entry with a blank string instead of removing the key, so later
     * getToken calls return that blank string.
     */
    public static void setCleanToken(Context context) {
        try {
            RxSPTool.putString(context, "token", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 聊天免打扰
     *
     * @param context
     * @param chatKey
     */
    public static void setUserShield(Context context, String chatKey, boolean isChecked) {

        try {
            // The composite key chatKey + key keeps one flag per chat; getUserShield must build
            // the same key to read it back.
            RxSPTool.putBoolean(context, chatKey + key, isChecked);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getUserShield(Context context, String chatKey) {

        boolean isChecked = false;
        try {
            isChecked = RxSPTool.getBoolean(context, chatKey + key);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isChecked;
    }

    public static void setUserKey(Context context, String key) {

        try {

            // The parameter named key shadows the field, so the class name is needed to use the
            // field as the storage key.
            RxSPTool.putString(context, ShareTokenUtils.key, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getUserKey(Context context) {

        String key = "";
        try {
            key = RxSPTool.getString(context, ShareTokenUtils.key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    public static String getUserId(Context context) {

        String user = "";
        try {
            user = RxSPTool.getString(context, "user" + key);
            LogUtils.e("userId", user);
        } catch (Exception e) {
            e.printStackTrace();
            user = "";
        }
        return user;
    }

    public static void putUserId(Context context, String user) {

        try {
            RxSPTool.putString(context, "user" + key, user);
            LogUtils.e("userId", user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
