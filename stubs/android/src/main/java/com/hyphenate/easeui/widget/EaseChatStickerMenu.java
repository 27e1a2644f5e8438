// Stand-in for the chat UI kit's expression panel, here the user's own stickers, built in code.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the chat UI kit's expression panel, here holding the user's own stickers
 * ("big expressions"): the first tile "+" opens the sticker manager, each other tile sends its
 * sticker. Built in code; thumbnails are loaded with Glide.
 */
public class EaseChatStickerMenu extends ScrollView {

    /** One sticker: its id, thumbnail url and full-size url. */
    public static class Sticker {
        public final String id;
        public final String thumbUrl;
        public final String bigUrl;

        public Sticker(String id, String thumbUrl, String bigUrl) {
            this.id = id;
            this.thumbUrl = thumbUrl;
            this.bigUrl = bigUrl;
        }
    }

    public interface StickerListener {
        void onStickerClicked(Sticker sticker);

        void onAddStickerClicked();
    }

    private static final int COLUMNS = 4;
    private final LinearLayout grid;
    private final List<Sticker> stickers = new ArrayList<>();
    private StickerListener listener;

    public EaseChatStickerMenu(Context context) {
        this(context, null);
    }

    public EaseChatStickerMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dp(4), dp(4), dp(4), dp(4));
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rebuild();
    }

    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setStickerListener(StickerListener listener) {
        this.listener = listener;
    }

    public void setStickers(List<Sticker> list) {
        stickers.clear();
        if (list != null) stickers.addAll(list);
        rebuild();
    }

    private void rebuild() {
        grid.removeAllViews();
        int total = stickers.size() + 1;
        LinearLayout row = null;
        for (int i = 0; i < total; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            View cell = i == 0 ? addTile() : stickerTile(stickers.get(i - 1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(72), 1f);
            lp.setMargins(dp(3), dp(3), dp(3), dp(3));
            row.addView(cell, lp);
        }
        for (int i = total % COLUMNS; i > 0 && i < COLUMNS; i++) {
            row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1f));
        }
    }

    private View addTile() {
        TextView add = new TextView(getContext());
        add.setText("+");
        add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        add.setTextColor(Color.GRAY);
        add.setGravity(Gravity.CENTER);
        add.setBackgroundColor(Color.parseColor("#EEEEEE"));
        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAddStickerClicked();
            }
        });
        return add;
    }

    private View stickerTile(final Sticker sticker) {
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            Glide.with(getContext()).load(sticker.thumbUrl).into(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onStickerClicked(sticker);
            }
        });
        return image;
    }
}
