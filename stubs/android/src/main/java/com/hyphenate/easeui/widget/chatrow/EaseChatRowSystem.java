// Stand-in for the chat UI kit's notice row (recalls and other system texts).
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;

/**
 * Stands in for the chat UI kit's notice row (recalls, "shake" notices and other system texts):
 * a small grey text in the middle, without avatar or bubble. Shows the message text unless a
 * subclass overrides getNoticeText().
 */
public class EaseChatRowSystem extends EaseChatRow {
    protected TextView noticeView;

    public EaseChatRowSystem(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected boolean showUserInfo() {
        return false;
    }

    protected String getNoticeText() {
        return EaseChatRowText.getText(message);
    }

    @Override
    protected void onCreateContent() {
        noticeView = new TextView(context);
        noticeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        noticeView.setTextColor(Color.WHITE);
        noticeView.setPadding(dp(8), dp(3), dp(8), dp(3));
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(4));
        d.setColor(Color.parseColor("#C8C8C8"));
        noticeView.setBackground(d);
        bubbleLayout.addView(noticeView);
    }

    @Override
    protected void onSetUpView() {
        noticeView.setText(getNoticeText());
    }
}
