/*
 * Chat settings and the chat user name are read from and written to one private SharedPreferences
 * file on every call, with nothing cached in memory, so a change is seen by the next read anywhere
 * in the app. Notification, sound and vibration default to on, while roaming and typing indicators
 * default to off.
 */
package com.hyphenate.chatuidemo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat settings and the logged-in chat user, kept in SharedPreferences so they survive a
 * restart.
 */
public class DemoModel {
    private static final String PREFS = "demo_settings";
    private static final String KEY_NOTIFICATION = "setting_msg_notification";
    private static final String KEY_SOUND = "setting_msg_sound";
    private static final String KEY_VIBRATE = "setting_msg_vibrate";
    private static final String KEY_ROAMING = "setting_msg_roaming";
    private static final String KEY_TYPING = "setting_show_msg_typing";
    private static final String KEY_USER = "current_username";

    private final SharedPreferences prefs;

    public DemoModel(Context context) {
        // The application context is used so the model can outlive the context passed in.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void put(String key, boolean value) {
        // apply writes to disk in the background, but the in-memory value is updated at once, so a
        // read right after a set already returns the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getSettingMsgNotification() {
        return prefs.getBoolean(KEY_NOTIFICATION, true);
    }

    public void setSettingMsgNotification(boolean on) {
        put(KEY_NOTIFICATION, on);
    }

    public boolean getSettingMsgSound() {
        return prefs.getBoolean(KEY_SOUND, true);
    }

    public void setSettingMsgSound(boolean on) {
        put(KEY_SOUND, on);
    }

    public boolean getSettingMsgVibrate() {
        return prefs.getBoolean(KEY_VIBRATE, true);
    }

    public void setSettingMsgVibrate(boolean on) {
        put(KEY_VIBRATE, on);
    }

    public boolean isMsgRoaming() {
        // Off unless it has been set.
        return prefs.getBoolean(KEY_ROAMING, false);
    }

    public void setMsgRoaming(boolean on) {
        put(KEY_ROAMING, on);
    }

    public boolean isShowMsgTyping() {
        return prefs.getBoolean(KEY_TYPING, false);
    }

    public void showMsgTyping(boolean on) {
        put(KEY_TYPING, on);
    }

    String getCurrentUsername() {
        // Package-private: outside classes go through DemoHelper.getCurrentUserName, which falls
        // back to the SDK's user when this is null.
        return prefs.getString(KEY_USER, null);
    }

    void setCurrentUsername(String username) {
        // A null name removes the key, so the next read returns the default null.
        prefs.edit().putString(KEY_USER, username).apply();
    }
}
