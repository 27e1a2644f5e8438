// Stand-in for the chat UI kit's video message row.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVideoMessageBody;

import java.util.Locale;

/** Stands in for the chat UI kit's video row: the first frame with a play mark and the length. */
public class EaseChatRowVideo extends EaseChatRow {
    protected ImageView thumbView;
    protected TextView lengthView;

    public EaseChatRowVideo(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected GradientDrawable bubbleBackground(boolean send) {
        return null;
    }

    @Override
    protected void onCreateContent() {
        bubbleLayout.setPadding(0, 0, 0, 0);
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.DKGRAY);
        thumbView = new ImageView(context);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(thumbView, new FrameLayout.LayoutParams(dp(140), dp(100)));
        lengthView = new TextView(context);
        lengthView.setTextColor(Color.WHITE);
        lengthView.setPadding(dp(6), dp(4), dp(6), dp(4));
        frame.addView(lengthView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        bubbleLayout.addView(frame);
    }

    @Override
    protected void onSetUpView() {
        EMVideoMessageBody body = (EMVideoMessageBody) message.getBody();
        EaseChatRowImage.load(thumbView, EaseChatRowImage.source(null, body.getLocalThumb(), body.getThumbnailUrl(), null));
        int s = body.getDuration();
        lengthView.setText(String.format(Locale.US, "\u25B6 %d:%02d", s / 60, s % 60));
    }
}
