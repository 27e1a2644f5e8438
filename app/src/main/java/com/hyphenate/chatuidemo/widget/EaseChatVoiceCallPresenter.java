/*
 * Shows a call-record message as a text row whose prefix is chosen by the "is_video_call"
 * attribute. A tap starts a new outgoing call of the same kind to the other party of the record.
 * The video/voice choice is made the same way in both places, so the label and the redial always
 * agree.
 */
package com.hyphenate.chatuidemo.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.ui.VideoNewCallHXActivity;
import com.hyphenate.chatuidemo.ui.VoiceNewCallHXActivity;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowText;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;
import com.talnoria.jpzclim.R;

/**
 * The record of a voice or video call ("is_voice_call" / "is_video_call"), e.g. "[语音通话] 通话时长
 * 00:42". A tap calls the peer again the same way.
 */
public class EaseChatVoiceCallPresenter extends EaseChatRowPresenter {

    @Override
    protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        return new EaseChatRowText(cxt, message, position, adapter) {
            @Override
            protected void onSetUpView() {
                super.onSetUpView();
                // An absent "is_video_call" defaults to false, so a record without it is labelled,
                // and later redialled, as a voice call.
                boolean video = this.message.getBooleanAttribute("is_video_call", false);
                contentView.setText((video ? "[视频通话] " : "[语音通话] ") + getText(this.message));
            }
        };
    }

    @Override
    public void onBubbleClick(EMMessage message) {
        Context context = getContext();
        // The presenter may no longer have a context when the tap arrives; in that case nothing
        // happens.
        if (context == null) {
            return;
        }
        // Without a chat-server connection no call screen is opened; the user gets a toast
        // instead.
        if (!EMClient.getInstance().isConnected()) {
            Toast.makeText(context, R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
            return;
        }
        // The peer is the other end of the record: the recipient for a record this user sent, the
        // sender for one received.
        String peer = message.direct() == EMMessage.Direct.SEND ? message.getTo() : message.getFrom();
        boolean video = message.getBooleanAttribute("is_video_call", false);
        Intent intent = new Intent(context, video ? VideoNewCallHXActivity.class : VoiceNewCallHXActivity.class);
        intent.putExtra("username", peer);
        // false marks the call as outgoing, so the call screen dials the peer instead of waiting
        // to answer.
        intent.putExtra("isComingCall", false);
        context.startActivity(intent);
    }
}
