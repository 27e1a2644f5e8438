// Stand-in for the chat UI kit's file message row.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;

import java.io.File;
import java.util.Locale;

/** Stands in for the chat UI kit's file row: the file name and size. */
public class EaseChatRowFile extends EaseChatRow {
    protected TextView nameView;
    protected TextView sizeView;

    public EaseChatRowFile(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onCreateContent() {
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        nameView.setTextColor(Color.BLACK);
        nameView.setMaxWidth(dp(200));
        sizeView = new TextView(context);
        sizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        sizeView.setTextColor(Color.GRAY);
        bubbleLayout.addView(nameView);
        bubbleLayout.addView(sizeView);
    }

    private static String sizeText(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", size / 1024f);
        return String.format(Locale.US, "%.1f MB", size / 1024f / 1024f);
    }

    @Override
    protected void onSetUpView() {
        EMNormalFileMessageBody body = (EMNormalFileMessageBody) message.getBody();
        String name = body.getFileName();
        if (TextUtils.isEmpty(name) && body.getLocalUrl() != null) name = new File(body.getLocalUrl()).getName();
        nameView.setText("[文件] " + (name == null ? "" : name));
        sizeView.setText(sizeText(body.getFileSize()));
    }
}
