// Stand-in for the chat UI kit's message row presenter (com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter).
package com.hyphenate.easeui.widget.presenter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.EaseChatMessageList;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

/**
 * Stands in for the chat UI kit's row presenter: it makes the row view of one kind of message
 * (onCreateChatRow, once per reused view) and fills it for each message shown in it (setup).
 * A click on the bubble goes first to the list's MessageListItemClickListener; when that does not
 * handle it, to onBubbleClick here. Subclasses return a chatrow.EaseChatRow subclass, e.g.
 * {@code new EaseChatRowSystem(cxt, message, position, adapter)} for a centred notice row.
 */
public abstract class EaseChatRowPresenter implements EaseChatRow.EaseChatRowActionCallback {
    private EaseChatRow chatRow;
    private Context context;
    private EMMessage message;

    /** Makes the row; the list keeps this presenter as the row's tag. */
    public EaseChatRow createChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        this.context = cxt;
        this.message = message;
        chatRow = onCreateChatRow(cxt, message, position, adapter);
        return chatRow;
    }

    /** Fills the row with a message. */
    public void setup(EMMessage message, int position, EaseChatMessageList.MessageListItemClickListener itemClickListener) {
        this.message = message;
        chatRow.setUpView(message, position, itemClickListener, this);
    }

    protected abstract EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter);

    /** Default bubble action, run when the list's click listener did not handle the click. */
    @Override
    public void onBubbleClick(EMMessage message) {
    }

    public EaseChatRow getChatRow() {
        return chatRow;
    }

    public Context getContext() {
        return context;
    }

    public EMMessage getMessage() {
        return message;
    }
}
