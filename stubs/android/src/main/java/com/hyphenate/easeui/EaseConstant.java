// Stand-in for the chat UI kit's EaseConstant: intent extra keys, chat types and message attribute names the code uses.
package com.hyphenate.easeui;

/** Names shared by the chat screens; the values are the literals the app's code reads and writes. */
public class EaseConstant {
    /** Intent extras of the chat screen. */
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_CHAT_TYPE = "chatType";

    /** Chat types (the "chatType" extra). */
    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;
    public static final int CHATTYPE_CHATROOM = 3;

    /** A text message that is a sticker ("big expression"); its body is the sticker's name. */
    public static final String MESSAGE_ATTR_IS_BIG_EXPRESSION = "em_is_big_expression";
    /** Id of a built-in sticker. */
    public static final String MESSAGE_ATTR_EXPRESSION_ID = "em_expression_id";
    /** A sticker from the user's own collection, given by picture path/URL. */
    public static final String MESSAGE_ATTR_IS_BIG_EXPR_X = "jpzim_is_big_expression";
    public static final String MESSAGE_ATTR_BIG_EXPR_PATH = "jpzim_big_expression_path";

    /** A text message that records a voice or video call. */
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";

    /** A notice shown in the middle of the chat (a recalled message, "we are friends now"). */
    public static final String MESSAGE_ATTR_RECALL = "em_recall";
    public static final String MESSAGE_ATTR_MESSAGE_RECALL = "message_recall";

    /** A message from the robot account. */
    public static final String MESSAGE_ATTR_ROBOT_MESSAGE = "em_robot_message";

    private EaseConstant() {
    }
}
