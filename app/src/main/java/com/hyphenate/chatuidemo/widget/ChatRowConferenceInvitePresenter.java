/*
 * Renders a conference-invite message as a text row with a label prefix and a join hint. On a
 * bubble tap it joins the conference named in the message's "conferenceId" attribute, passing the
 * message's getTo() id along with it.
 */
package com.hyphenate.chatuidemo.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.conference.ConferenceActivity;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowText;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;

/**
 * An invitation to a group conference (a text with "conferenceId"). A tap joins the conference.
 */
public class ChatRowConferenceInvitePresenter extends EaseChatRowPresenter {

    @Override
    protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        return new EaseChatRowText(cxt, message, position, adapter) {
            @Override
            protected void onSetUpView() {
                super.onSetUpView();
                // The prefix and hint are set on the view after super has filled it, so the stored
                // message body itself is not changed.
                contentView.setText("[会议邀请] " + getText(this.message) + "\n点击加入");
            }
        };
    }

    @Override
    public void onBubbleClick(EMMessage message) {
        Context context = getContext();
        String conferenceId = message.getStringAttribute("conferenceId", "");
        // A missing attribute defaults to "", so a message without a conference id ignores taps
        // rather than opening an empty conference.
        if (context != null && conferenceId.length() > 0) {
            ConferenceActivity.joinConference(context, message.getTo(), conferenceId);
        }
    }
}
