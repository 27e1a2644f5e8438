// Stand-in for the chat UI kit's EaseCommonUtils: message digests, network check, conversation types, top activity, sticker messages.
package com.hyphenate.easeui.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseConstant;
import com.hyphenate.easeui.EaseUI;

import java.util.List;

/** Helpers shared by the chat screens. */
public class EaseCommonUtils {

    private EaseCommonUtils() {
    }

    /** True when the phone has a connected network. */
    public static boolean isNetWorkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The conversation type of a chat type: 1 single chat, 2 group chat, anything else chat room. */
    public static EMConversation.EMConversationType getConversationType(int chatType) {
        if (chatType == EaseConstant.CHATTYPE_SINGLE) {
            return EMConversation.EMConversationType.Chat;
        } else if (chatType == EaseConstant.CHATTYPE_GROUP) {
            return EMConversation.EMConversationType.GroupChat;
        }
        return EMConversation.EMConversationType.ChatRoom;
    }

    /**
     * The class name of the activity on top of the app's task ("" when none is known): the one
     * EaseUI saw resumed last, else the one the activity manager reports.
     */
    public static String getTopActivity(Context context) {
        Activity top = EaseUI.getInstance().getTopActivity();
        if (top != null) {
            return top.getClass().getName();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                return tasks.get(0).topActivity.getClassName();
            }
        }
        return "";
    }

    /**
     * A one-line summary of a message for conversation lists and notifications: the (decrypted)
     * text, or a bracketed word for stickers, calls, pictures, voice, video, location and files.
     */
    public static String getMessageDigest(EMMessage message, Context context) {
        if (message == null) {
            return "";
        }
        switch (message.getType()) {
            case TXT:
                if (message.getBooleanAttribute(EaseConstant.MESSAGE_ATTR_IS_BIG_EXPRESSION, false)) {
                    return "[动画表情]";
                }
                if (message.getBooleanAttribute(EaseConstant.MESSAGE_ATTR_IS_VOICE_CALL, false)) {
                    return "[语音通话]";
                }
                if (message.getBooleanAttribute(EaseConstant.MESSAGE_ATTR_IS_VIDEO_CALL, false)) {
                    return "[视频通话]";
                }
                EMTextMessageBody txt = (EMTextMessageBody) message.getBody();
                String text = txt == null ? null : txt.getMessage();
                return text == null ? "" : AesUtils.I().decryptI(text);
            case IMAGE:
                return "[图片]";
            case VOICE:
                return "[语音]";
            case VIDEO:
                return "[视频]";
            case LOCATION:
                EMLocationMessageBody loc = (EMLocationMessageBody) message.getBody();
                return loc == null || loc.getAddress() == null ? "[位置]" : "[位置]" + loc.getAddress();
            case FILE:
                return "[文件]";
            default:
                return "";
        }
    }

    /**
     * A text message carrying a sticker from the user's own sticker collection: the body is the
     * sticker's name, the attributes mark it as a big expression and give the picture's path/URL.
     */
    public static EMMessage createExprXMessage(String toChatUsername, String expressioName, String path) {
        EMMessage message = EMMessage.createTxtSendMessage(expressioName, toChatUsername);
        message.setAttribute(EaseConstant.MESSAGE_ATTR_IS_BIG_EXPRESSION, true);
        message.setAttribute(EaseConstant.MESSAGE_ATTR_IS_BIG_EXPR_X, true);
        if (path != null) {
            message.setAttribute(EaseConstant.MESSAGE_ATTR_BIG_EXPR_PATH, path);
        }
        return message;
    }

    /**
     * A text message carrying a built-in sticker: the body is the sticker's name, the attributes
     * mark it as a big expression and give its id.
     */
    public static EMMessage createExpressionMessage(String toChatUsername, String expressioName, String identityCode) {
        EMMessage message = EMMessage.createTxtSendMessage(expressioName, toChatUsername);
        message.setAttribute(EaseConstant.MESSAGE_ATTR_IS_BIG_EXPRESSION, true);
        if (identityCode != null) {
            message.setAttribute(EaseConstant.MESSAGE_ATTR_EXPRESSION_ID, identityCode);
        }
        return message;
    }
}
