package com.hyphenate.chatuidemo.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowSystem;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;

/**
 * A notice in the middle of the chat for a recalled message ("message_recall") or a local notice
 * ("em_recall", e.g. "我们是好友了" or a shake notice).
 */
public class EaseChatRecallPresenter extends EaseChatRowPresenter {

    @Override
    protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        return new EaseChatRowSystem(cxt, message, position, adapter);
    }
}
