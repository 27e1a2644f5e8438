package com.hyphenate.chatuidemo.conference;

import android.content.Context;

import com.hyphenate.chat.EMMessage;
import com.talnoria.jpzclim.R;

/**
 * A group's live stream: like a conference, but the invitation carries "em_conference_op" =
 * "invite" (with the live id in "em_conference_id"), and the chat shows it as a live invitation.
 */
public class LiveActivity extends ConferenceActivity {

    /**
     * Starts a live stream in the group and invites its members.
     */
    public static void startLive(Context context, String groupId) {
        context.startActivity(intent(context, LiveActivity.class, groupId, null));
    }

    /**
     * Watches the live stream of an invitation.
     */
    public static void watchLive(Context context, String groupId, String liveId) {
        context.startActivity(intent(context, LiveActivity.class, groupId, liveId));
    }

    @Override
    protected String titleText() {
        return getString(R.string.screens_live_title);
    }

    @Override
    protected String stateText() {
        return "直播中";
    }

    @Override
    protected String inviteText() {
        return "邀请你观看群直播";
    }

    @Override
    protected void markInvite(EMMessage message) {
        message.setAttribute("em_conference_op", "invite");
        message.setAttribute("em_conference_id", conferenceId);
    }
}
