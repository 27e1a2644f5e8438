// Stand-in for the chat UI kit's location message row.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;

/** Stands in for the chat UI kit's location row: the address. */
public class EaseChatRowLocation extends EaseChatRow {
    protected TextView addressView;

    public EaseChatRowLocation(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onCreateContent() {
        addressView = new TextView(context);
        addressView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addressView.setTextColor(Color.BLACK);
        addressView.setMaxWidth(dp(220));
        bubbleLayout.addView(addressView);
    }

    @Override
    protected void onSetUpView() {
        EMLocationMessageBody body = (EMLocationMessageBody) message.getBody();
        addressView.setText("[位置] " + body.getAddress());
    }
}
