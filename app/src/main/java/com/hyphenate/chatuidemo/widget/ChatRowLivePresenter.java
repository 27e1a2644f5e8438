/*
 * Renders a live-stream invitation as a text row with a label prefix and a watch hint. On a bubble
 * tap it opens the stream whose id is in the message's "em_conference_id" attribute, passing the
 * message's getTo() id as well.
 */
package com.hyphenate.chatuidemo.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.conference.LiveActivity;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowText;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;

/**
 * An invitation to a group live stream ("em_conference_op" = "invite"). A tap opens the stream.
 */
public class ChatRowLivePresenter extends EaseChatRowPresenter {

    @Override
    protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        return new EaseChatRowText(cxt, message, position, adapter) {
            @Override
            protected void onSetUpView() {
                super.onSetUpView();
                // The prefix and hint are set after super has filled the view, so only the
                // displayed text changes, not the message.
                contentView.setText("[直播邀请] " + getText(this.message) + "\n点击观看");
            }
        };
    }

    @Override
    public void onBubbleClick(EMMessage message) {
        Context context = getContext();
        // The id comes from "em_conference_id"; when it is absent it defaults to "" and the tap is
        // ignored.
        String liveId = message.getStringAttribute("em_conference_id", "");
        if (context != null && liveId.length() > 0) {
            LiveActivity.watchLive(context, message.getTo(), liveId);
        }
    }
}
