// Stand-in for the chat UI kit's extend menu (the "+" panel of the chat input), built in code.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the chat UI kit's extend menu (the "+" panel): a grid of icon-and-name items,
 * four to a row, each reporting its item id when clicked. Built in code.
 */
public class EaseChatExtendMenu extends LinearLayout {

    /** Receives the id of the clicked item. */
    public interface EaseChatExtendMenuItemClickListener {
        void onClick(int itemId, View view);
    }

    private static final int COLUMNS = 4;

    private static class Item {
        int nameRes;
        int drawableRes;
        int id;
        EaseChatExtendMenuItemClickListener listener;
    }

    private final List<Item> items = new ArrayList<>();

    public EaseChatExtendMenu(Context context) {
        this(context, null);
    }

    public EaseChatExtendMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setPadding(0, dp(8), 0, dp(8));
    }

    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Appends an item; a name and an icon resource of the app. */
    public void registerMenuItem(int nameRes, int drawableRes, int itemId, EaseChatExtendMenuItemClickListener listener) {
        Item item = new Item();
        item.nameRes = nameRes;
        item.drawableRes = drawableRes;
        item.id = itemId;
        item.listener = listener;
        items.add(item);
        rebuild();
    }

    public boolean hasItem(int itemId) {
        for (Item item : items) {
            if (item.id == itemId) return true;
        }
        return false;
    }

    private void rebuild() {
        removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            row.addView(cell(items.get(i)), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        if (row != null) {
            for (int i = items.size() % COLUMNS; i > 0 && i < COLUMNS; i++) {
                row.addView(new View(getContext()), new LayoutParams(0, 1, 1f));
            }
        }
    }

    private View cell(final Item item) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(0, dp(6), 0, dp(6));
        ImageView icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageResource(item.drawableRes);
        cell.addView(icon, new LayoutParams(dp(48), dp(48)));
        TextView name = new TextView(getContext());
        name.setText(item.nameRes);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        name.setTextColor(Color.DKGRAY);
        name.setGravity(Gravity.CENTER);
        cell.addView(name);
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.listener != null) item.listener.onClick(item.id, v);
            }
        });
        return cell;
    }
}
