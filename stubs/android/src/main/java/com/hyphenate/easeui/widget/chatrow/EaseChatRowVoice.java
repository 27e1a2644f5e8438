// Stand-in for the chat UI kit's voice message row.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;

/** Stands in for the chat UI kit's voice row: a speaker mark and the length; wider when longer. */
public class EaseChatRowVoice extends EaseChatRow {
    protected TextView voiceView;

    public EaseChatRowVoice(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onCreateContent() {
        voiceView = new TextView(context);
        voiceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        voiceView.setTextColor(Color.BLACK);
        bubbleLayout.addView(voiceView);
    }

    @Override
    protected void onSetUpView() {
        int len = ((EMVoiceMessageBody) message.getBody()).getLength();
        voiceView.setText("\uD83D\uDD0A " + len + "\"");
        voiceView.setMinWidth(dp(40 + Math.min(len, 60) * 2));
    }
}
