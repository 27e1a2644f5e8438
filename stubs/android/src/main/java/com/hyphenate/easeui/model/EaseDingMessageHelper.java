// Stand-in for the chat UI kit's EaseDingMessageHelper: "ding" (must-read) group messages and the local record of them.
package com.hyphenate.easeui.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseUI;

/**
 * A ding message is a group text message marked with the attribute ATTR_DING, which asks every
 * member to take note of it. The helper makes such messages and keeps a record, in the app's
 * preferences, of the ding messages sent from here (message id -> group id); delete(message)
 * drops a message's record when the message is deleted or recalled.
 */
public class EaseDingMessageHelper {
    public static final String ATTR_DING = "ease_ding_message";
    private static final String PREFS = "ease_ding_messages";

    private static EaseDingMessageHelper instance;

    private final SharedPreferences prefs;

    private EaseDingMessageHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The helper; EaseUI must have been initialised. */
    public static synchronized EaseDingMessageHelper get() {
        if (instance == null) {
            Context context = EaseUI.getInstance().getContext();
            if (context == null) {
                throw new IllegalStateException("EaseUI.init has not been called");
            }
            instance = new EaseDingMessageHelper(context);
        }
        return instance;
    }

    /** A ding message with the given (already encrypted) text to the group, recorded as sent. */
    public EMMessage createDingMessage(String groupId, String text) {
        EMMessage message = EMMessage.createTxtSendMessage(text, groupId);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setAttribute(ATTR_DING, true);
        prefs.edit().putString(message.getMsgId(), groupId).apply();
        return message;
    }

    /** True for a message marked as ding, or one recorded here as a sent ding message. */
    public boolean isDingMessage(EMMessage message) {
        return message != null
                && (message.getBooleanAttribute(ATTR_DING, false) || prefs.contains(message.getMsgId()));
    }

    /** Drops the record of this message (nothing happens for a message that has none). */
    public void delete(EMMessage message) {
        if (message == null || message.getMsgId() == null) {
            return;
        }
        if (prefs.contains(message.getMsgId())) {
            prefs.edit().remove(message.getMsgId()).apply();
        }
    }
}
