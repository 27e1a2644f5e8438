/*
 * The activity reads a group id and an optional conference id from its intent, and closes at once
 * when the group id is empty or the chat client is not connected. Otherwise it titles itself with
 * the group's name from the group list, or the raw id when the list has none. With no conference
 * id it makes a random one and posts the invitation to the group, then starts a once-a-second
 * timer showing the time since joining. Subclasses change the title, state text, invitation text
 * and invitation attributes through the four protected hooks.
 */
package com.hyphenate.chatuidemo.conference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.cache.GroupListCacheInfo;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.easeui.utils.AesUtils;
import com.talnoria.jpzclim.R;

import java.util.Locale;
import java.util.UUID;

/**
 * A group's audio/video conference. Starting one posts an invitation into the group chat (a text
 * with the attribute "conferenceId"); members join from that invitation. There is no media engine
 * here, so the screen shows the group, the time since joining and a hang-up button.
 */
public class ConferenceActivity extends BaseActivity implements View.OnClickListener {

    protected String groupId = "";
    protected String conferenceId = "";
    private long joinedAt;
    private TextView tv_state;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second on the main looper until onDestroy clears the handler, so it
     * runs only while the screen exists. It uses elapsedRealtime, so changing the wall clock does
     * not move the shown time.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - joinedAt) / 1000;
            // Minutes are not capped at an hour. For example, 125 s shows "02:05", and 3700 s
            // shows "61:40" (3700 / 60 = 61, 3700 % 60 = 40).
            tv_state.setText(stateText() + "  " + String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Starts a new conference in the group and invites its members.
     */
    public static void startConferenceCall(Context context, String groupId) {
        context.startActivity(intent(context, ConferenceActivity.class, groupId, null));
    }

    /**
     * Joins the conference of an invitation.
     */
    public static void joinConference(Context context, String groupId, String conferenceId) {
        context.startActivity(intent(context, ConferenceActivity.class, groupId, conferenceId));
    }

    /**
     * The conference id extra is put only when non-null, so onCreate reads null and starts a new
     * conference. Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context
     * that is not an activity, such as the application context.
     */
    static Intent intent(Context context, Class<?> cls, String groupId, String conferenceId) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("groupId", groupId);
        if (conferenceId != null) {
            intent.putExtra("conferenceId", conferenceId);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    protected String titleText() {
        return getString(R.string.screens_conference_title);
    }

    protected String stateText() {
        return "会议中";
    }

    protected String inviteText() {
        return "邀请你加入群视频会议";
    }

    /** Marks the invitation so the chat shows it as a conference invitation. */
    protected void markInvite(EMMessage message) {
        message.setAttribute("conferenceId", conferenceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference);
        groupId = getIntent().getStringExtra("groupId");
        conferenceId = getIntent().getStringExtra("conferenceId");
        if (TextUtils.isEmpty(groupId)) {
            finish();
            return;
        }
        if (!EMClient.getInstance().isConnected()) {
            Toast.makeText(this, R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        TextView tv_title = findViewById(R.id.tv_conference_title);
        tv_state = findViewById(R.id.tv_conference_state);
        findViewById(R.id.btn_conference_hangup).setOnClickListener(this);
        String name = groupId;
        GroupListCacheInfo info = GroupListManager.getGroupInfo(groupId);
        if (info != null && !TextUtils.isEmpty(info.getGroup_name())) {
            name = info.getGroup_name();
        }
        tv_title.setText(titleText() + " - " + name);
        // The id must be set before invite(), because markInvite copies this field into the
        // message. A joiner, who arrives with an id, sends no invitation.
        if (TextUtils.isEmpty(conferenceId)) {
            conferenceId = UUID.randomUUID().toString();
            invite();
        }
        joinedAt = SystemClock.elapsedRealtime();
        handler.post(ticker);
    }

    private void invite() {
        try {
            // Any failure while building or sending is only printed. The screen still opens and
            // the timer still runs, without members being invited.
            EMMessage message = EMMessage.createTxtSendMessage(AesUtils.I().encryptI(inviteText()), groupId);
            message.setChatType(EMMessage.ChatType.GroupChat);
            markInvite(message);
            EMClient.getInstance().chatManager().sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_conference_hangup) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the pending ticker post; without this the ticker would keep rescheduling itself
        // and keep the destroyed activity alive.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected boolean setStatusBar() {
        return false;
    }
}
