// Stand-in for the chat UI kit's EaseCustomChatRowProvider (a chat screen's own message rows).
package com.hyphenate.easeui.widget.chatrow;

import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;

/**
 * Stands in for the chat UI kit's hook through which a chat screen adds its own message rows to
 * the message list. getCustomChatRowType returns 0 for messages the list shows itself and a
 * number from 1 to getCustomChatRowTypeCount() for the screen's own rows; for those,
 * getCustomChatRow supplies the presenter (or null to let the list show the message itself).
 */
public interface EaseCustomChatRowProvider {
    int getCustomChatRowTypeCount();

    int getCustomChatRowType(EMMessage message);

    EaseChatRowPresenter getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);
}
