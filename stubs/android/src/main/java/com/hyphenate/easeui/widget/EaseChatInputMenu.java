// Stand-in for the chat UI kit's chat input menu (primary bar + extend/sticker panel), built in code.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Stands in for the chat UI kit's input menu: the primary bar on top and, below it, a panel that
 * shows either the extend menu ("+") or the sticker panel. Built in code.
 */
public class EaseChatInputMenu extends LinearLayout {

    /** What the chat screen is told. */
    public interface ChatInputMenuListener {
        void onSendMessage(String content);

        void onStickerClicked(EaseChatStickerMenu.Sticker sticker);

        void onAddStickerClicked();

        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);
    }

    private final EaseChatPrimaryMenu primaryMenu;
    private final FrameLayout extendContainer;
    private final EaseChatExtendMenu extendMenu;
    private final EaseChatStickerMenu stickerMenu;
    private ChatInputMenuListener listener;

    public EaseChatInputMenu(Context context) {
        this(context, null);
    }

    /**
     * This stub builds every part in the constructor, so it is usable at once. The kit's input
     * menu is set up by a separate init() call that receives its emoji groups.
     */
    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#DDDDDD"));
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        primaryMenu = new EaseChatPrimaryMenu(context);
        addView(primaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        extendContainer = new FrameLayout(context);
        extendContainer.setBackgroundColor(Color.parseColor("#F6F6F6"));
        extendContainer.setVisibility(GONE);
        extendMenu = new EaseChatExtendMenu(context);
        stickerMenu = new EaseChatStickerMenu(context);
        extendContainer.addView(extendMenu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        extendContainer.addView(stickerMenu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (200 * getResources().getDisplayMetrics().density)));
        addView(extendContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        primaryMenu.setChatPrimaryMenuListener(new EaseChatPrimaryMenu.EaseChatPrimaryMenuListener() {
            @Override
            public void onSendBtnClicked(String content) {
                if (listener != null) listener.onSendMessage(content);
            }

            @Override
            public void onToggleExtendClicked() {
                togglePanel(extendMenu);
            }

            @Override
            public void onToggleStickerClicked() {
                togglePanel(stickerMenu);
            }

            @Override
            public void onEditTextClicked() {
                hideExtendMenuContainer();
            }

            @Override
            public boolean onPressToSpeakBtnTouch(View v, MotionEvent event) {
                return listener != null && listener.onPressToSpeakBtnTouch(v, event);
            }
        });
        stickerMenu.setStickerListener(new EaseChatStickerMenu.StickerListener() {
            @Override
            public void onStickerClicked(EaseChatStickerMenu.Sticker sticker) {
                if (listener != null) listener.onStickerClicked(sticker);
            }

            @Override
            public void onAddStickerClicked() {
                if (listener != null) listener.onAddStickerClicked();
            }
        });
    }

    private void togglePanel(View panel) {
        if (extendContainer.getVisibility() == VISIBLE && panel.getVisibility() == VISIBLE) {
            hideExtendMenuContainer();
            return;
        }
        hideKeyboard();
        extendMenu.setVisibility(panel == extendMenu ? VISIBLE : GONE);
        stickerMenu.setVisibility(panel == stickerMenu ? VISIBLE : GONE);
        extendContainer.setVisibility(VISIBLE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(primaryMenu.getEditText().getWindowToken(), 0);
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    public EaseChatPrimaryMenu getPrimaryMenu() {
        return primaryMenu;
    }

    /** Adds an item to the "+" panel. */
    public void registerExtendMenuItem(int nameRes, int drawableRes, int itemId,
                                       EaseChatExtendMenu.EaseChatExtendMenuItemClickListener listener) {
        extendMenu.registerMenuItem(nameRes, drawableRes, itemId, listener);
    }

    /** Adds an item that may become available later (e.g. once the member turns out to be an
     * admin); an item already there is not added twice. */
    public void registerNewMenuItem(int nameRes, int drawableRes, int itemId,
                                    EaseChatExtendMenu.EaseChatExtendMenuItemClickListener listener) {
        if (!extendMenu.hasItem(itemId)) {
            extendMenu.registerMenuItem(nameRes, drawableRes, itemId, listener);
        }
    }

    public void setStickers(List<EaseChatStickerMenu.Sticker> stickers) {
        stickerMenu.setStickers(stickers);
    }

    public void hideExtendMenuContainer() {
        extendContainer.setVisibility(GONE);
    }

    /** Closes the open panel first; returns true when there was nothing to close. */
    public boolean onBackPressed() {
        if (extendContainer.getVisibility() == VISIBLE) {
            hideExtendMenuContainer();
            return false;
        }
        return true;
    }
}
