// Stand-in for the chat UI kit's chat message list (ListView of message rows), built in code.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.easeui.widget.presenter.EaseChatDefaultPresenter;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the chat UI kit's message list: the messages of one conversation (CMD messages
 * left out, optionally only those a MessageFilter accepts) in a ListView under a pull-down
 * "load older" SwipeRefreshLayout. Rows come from the screen's EaseCustomChatRowProvider first,
 * else from the built-in presenters. refresh() may be called from any thread. Built in code.
 */
public class EaseChatMessageList extends RelativeLayout {

    /** What the rows report. */
    public interface MessageListItemClickListener {
        /** True when handled; else the row's presenter gets the click. */
        boolean onBubbleClick(EMMessage message);

        void onBubbleLongClick(EMMessage message);

        void onUserAvatarClick(EMMessage message);

        void onUserAvatarLongClick(String username);

        void onResendClick(EMMessage message);
    }

    /** Picks the messages a list shows. */
    public interface MessageFilter {
        boolean accept(EMMessage message);
    }

    private static final int SEEK_NONE = -2;
    private static final int SEEK_LAST = -1;

    private final SwipeRefreshLayout swipeRefreshLayout;
    private final ListView listView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MessageAdapter adapter;
    private EMConversation conversation;
    private EaseCustomChatRowProvider customChatRowProvider;
    private MessageListItemClickListener itemClickListener;
    private MessageFilter filter;
    private int pendingSeek = SEEK_NONE;
    private boolean refreshPosted;

    public EaseChatMessageList(Context context) {
        this(context, null);
    }

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        listView = new ListView(context);
        listView.setDivider(null);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        swipeRefreshLayout.addView(listView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Binds the list to a conversation; chatType 1 single, 2 group, 3 chat room. */
    public void init(String toChatUsername, int chatType, EaseCustomChatRowProvider provider) {
        EMConversation.EMConversationType type = chatType == 2 ? EMConversation.EMConversationType.GroupChat
                : chatType == 3 ? EMConversation.EMConversationType.ChatRoom : EMConversation.EMConversationType.Chat;
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername, type, true);
        customChatRowProvider = provider;
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        refreshSelectLast();
    }

    public void setMessageFilter(MessageFilter filter) {
        this.filter = filter;
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        this.itemClickListener = listener;
        if (adapter != null) refresh();
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /** Reloads the rows from the conversation. */
    public void refresh() {
        post(SEEK_NONE);
    }

    /** Reloads and scrolls to the newest message. */
    public void refreshSelectLast() {
        post(SEEK_LAST);
    }

    /** Reloads and scrolls to a position. */
    public void refreshSeekTo(int position) {
        post(Math.max(0, position));
    }

    private void post(int seek) {
        synchronized (this) {
            if (seek != SEEK_NONE) pendingSeek = seek;
            if (refreshPosted) return;
            refreshPosted = true;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                int seekTo;
                synchronized (EaseChatMessageList.this) {
                    refreshPosted = false;
                    seekTo = pendingSeek;
                    pendingSeek = SEEK_NONE;
                }
                if (adapter == null) return;
                adapter.reload();
                if (seekTo == SEEK_LAST && adapter.getCount() > 0) {
                    listView.setSelection(adapter.getCount() - 1);
                } else if (seekTo >= 0 && seekTo < adapter.getCount()) {
                    listView.setSelection(seekTo);
                }
            }
        });
    }

    private class MessageAdapter extends BaseAdapter {
        private List<EMMessage> messages = new ArrayList<>();

        void reload() {
            List<EMMessage> all = conversation == null ? null : conversation.getAllMessages();
            List<EMMessage> shown = new ArrayList<>();
            if (all != null) {
                for (EMMessage m : new ArrayList<>(all)) {
                    if (m.getType() == EMMessage.Type.CMD) continue;
                    if (filter != null && !filter.accept(m)) continue;
                    shown.add(m);
                }
            }
            messages = shown;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return position >= 0 && position < messages.size() ? messages.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private int customCount() {
            return customChatRowProvider == null ? 0 : customChatRowProvider.getCustomChatRowTypeCount();
        }

        @Override
        public int getViewTypeCount() {
            return EaseChatDefaultPresenter.KIND_COUNT + customCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            EMMessage m = getItem(position);
            if (customChatRowProvider != null) {
                int t = customChatRowProvider.getCustomChatRowType(m);
                if (t > 0 && t <= customCount()) return EaseChatDefaultPresenter.KIND_COUNT + t;
            }
            return EaseChatDefaultPresenter.kindOf(m);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage m = getItem(position);
            EaseChatRowPresenter presenter;
            Object tag = convertView == null ? null : convertView.getTag();
            boolean stale = tag instanceof EaseChatDefaultPresenter
                    && ((EaseChatDefaultPresenter) tag).getKind() != EaseChatDefaultPresenter.kindOf(m);
            if (!(tag instanceof EaseChatRowPresenter) || stale) {
                presenter = null;
                if (customChatRowProvider != null && getItemViewType(position) >= EaseChatDefaultPresenter.KIND_COUNT) {
                    presenter = customChatRowProvider.getCustomChatRow(m, position, this);
                }
                if (presenter == null) presenter = new EaseChatDefaultPresenter(EaseChatDefaultPresenter.kindOf(m));
                convertView = presenter.createChatRow(getContext(), m, position, this);
                convertView.setTag(presenter);
            } else {
                presenter = (EaseChatRowPresenter) tag;
            }
            presenter.setup(m, position, itemClickListener);
            return convertView;
        }
    }
}
