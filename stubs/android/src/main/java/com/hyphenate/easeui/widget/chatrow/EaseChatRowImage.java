// Stand-in for the chat UI kit's picture message row.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;

import java.io.File;

/**
 * Stands in for the chat UI kit's picture row: the picture (local file when there is one, else
 * its thumbnail, else the server copy), at most 140dp wide, loaded with Glide.
 */
public class EaseChatRowImage extends EaseChatRow {
    protected ImageView imageView;

    public EaseChatRowImage(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    /** The best source of a picture: a local file if present, else a url. */
    public static String source(String local, String thumbLocal, String thumbUrl, String remote) {
        if (!TextUtils.isEmpty(local) && new File(local).exists()) return local;
        if (!TextUtils.isEmpty(thumbLocal) && new File(thumbLocal).exists()) return thumbLocal;
        if (!TextUtils.isEmpty(thumbUrl)) return thumbUrl;
        return remote;
    }

    static void load(ImageView view, String source) {
        try {
            Glide.with(view.getContext()).load(source).into(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected GradientDrawable bubbleBackground(boolean send) {
        return null;
    }

    @Override
    protected void onCreateContent() {
        bubbleLayout.setPadding(0, 0, 0, 0);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(dp(140));
        imageView.setMaxHeight(dp(180));
        imageView.setMinimumWidth(dp(60));
        imageView.setMinimumHeight(dp(60));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bubbleLayout.addView(imageView);
    }

    @Override
    protected void onSetUpView() {
        EMImageMessageBody body = (EMImageMessageBody) message.getBody();
        load(imageView, source(body.getLocalUrl(), body.thumbnailLocalPath(), body.getThumbnailUrl(), body.getRemoteUrl()));
    }
}
