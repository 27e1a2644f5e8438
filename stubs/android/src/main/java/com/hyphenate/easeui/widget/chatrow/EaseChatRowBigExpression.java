// Stand-in for the chat UI kit's big-expression (sticker) message row.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.hyphenate.chat.EMMessage;

/**
 * Stands in for the chat UI kit's big-expression row: a sticker message (attribute
 * jpzim_is_big_expression, picture url in jpzim_big_expression_path) shown as the picture alone.
 */
public class EaseChatRowBigExpression extends EaseChatRow {
    protected ImageView imageView;

    public EaseChatRowBigExpression(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected GradientDrawable bubbleBackground(boolean send) {
        return null;
    }

    @Override
    protected void onCreateContent() {
        bubbleLayout.setPadding(0, 0, 0, 0);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bubbleLayout.addView(imageView, new LayoutParams(dp(110), dp(110)));
    }

    @Override
    protected void onSetUpView() {
        EaseChatRowImage.load(imageView, message.getStringAttribute("jpzim_big_expression_path", null));
    }
}
