// Stand-in for the chat UI kit's contact-card message row (type=person).
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseUserUtils;

/**
 * Stands in for the chat UI kit's contact-card row: a message with attribute type=person whose
 * attribute id is the user on the card, shown with that user's avatar and nick.
 */
public class EaseChatRowCard extends EaseChatRow {
    protected ImageView cardAvatarView;
    protected TextView cardNickView;

    public EaseChatRowCard(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onCreateContent() {
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        cardAvatarView = new ImageView(context);
        cardAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        top.addView(cardAvatarView, new LayoutParams(dp(40), dp(40)));
        cardNickView = new TextView(context);
        cardNickView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        cardNickView.setTextColor(Color.BLACK);
        cardNickView.setPadding(dp(8), 0, 0, 0);
        cardNickView.setMinWidth(dp(120));
        top.addView(cardNickView);
        bubbleLayout.addView(top);
        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#DDDDDD"));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lp.topMargin = dp(6);
        bubbleLayout.addView(line, lp);
        TextView label = new TextView(context);
        label.setText("个人名片");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        label.setTextColor(Color.GRAY);
        bubbleLayout.addView(label);
    }

    @Override
    protected void onSetUpView() {
        String id = message.getStringAttribute("id", "");
        EaseUserUtils.setUserAvatar(context, id, cardAvatarView);
        EaseUserUtils.setUserNick(id, cardNickView);
    }
}
