// Stand-in for the chat UI kit's text message row (shows the AES-decrypted text).
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.utils.AesUtils;

/**
 * Stands in for the chat UI kit's text row. Chat text travels encrypted (AesUtils); the row shows
 * it decrypted. Messages of a kind the list does not know are shown here as "[不支持的消息]".
 */
public class EaseChatRowText extends EaseChatRow {
    protected TextView contentView;

    public EaseChatRowText(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    /** The readable text of a text message (decrypted), or "" for other messages. */
    public static String getText(EMMessage message) {
        if (message.getBody() instanceof EMTextMessageBody) {
            String s = ((EMTextMessageBody) message.getBody()).getMessage();
            return s == null ? "" : AesUtils.I().decryptI(s);
        }
        return "";
    }

    @Override
    protected void onCreateContent() {
        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        contentView.setTextColor(Color.BLACK);
        contentView.setMaxWidth(dp(230));
        bubbleLayout.addView(contentView);
    }

    @Override
    protected void onSetUpView() {
        if (message.getBody() instanceof EMTextMessageBody) {
            contentView.setText(getText(message));
        } else {
            contentView.setText("[不支持的消息]");
        }
    }
}
