/*
 * Drives a call's state by hand, with two flags: connected becomes true once the call is answered,
 * and ended becomes true at the first call to end(). The caller's side sends "invite" and starts a
 * no-answer timer. The callee's side is opened by onIncomingCmd, and "accept" from either side
 * leads to onConnected, which starts the timer text. Every way out, whether a button, back, the
 * timeout or a peer's CMD, goes through end(), which records the call once and closes the screen.
 * All timers run on one main-thread handler that onDestroy clears, and subclasses choose voice or
 * video through isVideo().
 */
package com.hyphenate.chatuidemo.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.FriendsCacheInfo;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.cache.UserCacheInfo;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.AppManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The call screen shared by voice and video calls ("username" = the peer, "isComingCall").
 * There is no media engine here: the call is signalled between the two clients with CMD messages
 * (type "callhx", action invite / accept / refuse / cancel / hangup, the same "callid" on both
 * sides). The caller's screen rings until the peer answers, refuses or 60 s pass; the callee's
 * screen rings with answer and refuse. When the call ends, a call record ("is_voice_call" or
 * "is_video_call") is kept in the conversation with the peer.
 */
public abstract class NewCallHXActivity extends BaseActivity implements View.OnClickListener {
    private static final String TYPE = "callhx";
    /**
     * 60,000 ms; only the calling side arms this timer.
     */
    private static final long NO_ANSWER_MS = 60 * 1000;

    private String username = "";
    private boolean isComingCall = false;
    /**
     * The id both sides put on every CMD of this call; the caller makes a fresh UUID and the
     * callee takes it from the invitation, so messages of other calls are ignored.
     */
    private String callId = "";
    private boolean connected = false;
    private boolean ended = false;
    /**
     * elapsedRealtime at connection; duration() measures from it, so changes of the wall clock do
     * not affect the shown time.
     */
    private long connectedAt = 0;

    private TextView tv_state;
    private TextView tv_time;
    private View btn_answer;
    private View btn_refuse;
    private View btn_hangup;
    private MediaPlayer ringPlayer;
    /**
     * Bound to the main looper, so the ticker, the no-answer timeout and the delayed finish all
     * run on the UI thread, alongside the views they change.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** True for a video call, false for a voice call. */
    protected abstract boolean isVideo();

    /**
     * Shows the elapsed time and reposts itself every second until the call ends; end() also
     * removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (connected && !ended) {
                tv_time.setText(duration());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The checks make a late run harmless: once the call is answered or ended it does nothing.
     */
    private final Runnable noAnswer = new Runnable() {
        @Override
        public void run() {
            if (!connected && !ended) {
                send("cancel");
                end("对方无应答", "对方无应答");
            }
        }
    };

    /**
     * Only CMD messages matter; the SDK calls back off the UI thread, so handling is moved to it
     * before any view or flag is touched.
     */
    private final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
        }

        @Override
        public void onCmdMessageReceived(final List<EMMessage> messages) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (EMMessage message : messages) {
                        onCallCmd(message);
                    }
                }
            });
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };

    /**
     * Opens the incoming call screen for a call invitation among the given CMD messages. A second
     * invitation during a call is refused as busy. Returns true when a message was a call message.
     */
    public static boolean onIncomingCmd(Context context, EMMessage message) {
        // Returning false for any message without the call type lets the caller handle it as an
        // ordinary CMD.
        if (message == null || !TYPE.equals(message.getStringAttribute("type", ""))) {
            return false;
        }
        // Other call actions still return true but do nothing here; an open call screen handles
        // them through its own listener.
        if ("invite".equals(message.getStringAttribute("action", ""))) {
            String from = message.getFrom();
            String callid = message.getStringAttribute("callid", "");
            boolean video = "video".equals(message.getStringAttribute("calltype", ""));
            // While AppManager's isVideoVice() is true, the invitation is answered with "refuse"
            // under its own call id and no screen opens.
            if (AppManager.getAppManager().isVideoVice()) {
                sendCmd(from, callid, video, "refuse");
            } else {
                Intent intent = new Intent(context, video ? VideoNewCallHXActivity.class : VoiceNewCallHXActivity.class);
                intent.putExtra("username", from);
                intent.putExtra("isComingCall", true);
                intent.putExtra("callid", callid);
                // The context may be something other than an Activity, and Android requires a new
                // task to start an activity from such a context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        return true;
    }

    /**
     * Builds the CMD from the attributes alone (empty action body). "calltype" tells the receiver
     * which screen to open. A send failure is only logged and the call screen goes on as if sent.
     */
    private static void sendCmd(String to, String callid, boolean video, String action) {
        try {
            EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
            cmd.addBody(new EMCmdMessageBody(""));
            cmd.setTo(to);
            cmd.setAttribute("type", TYPE);
            cmd.setAttribute("action", action);
            cmd.setAttribute("callid", callid);
            cmd.setAttribute("calltype", video ? "video" : "voice");
            EMClient.getInstance().chatManager().sendMessage(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_newcall);
        username = getIntent().getStringExtra("username");
        isComingCall = getIntent().getBooleanExtra("isComingCall", false);
        callId = getIntent().getStringExtra("callid");
        // No id in the intent means this side is the caller, so a new call id is made.
        if (TextUtils.isEmpty(callId)) {
            callId = UUID.randomUUID().toString();
        }
        if (TextUtils.isEmpty(username)) {
            finish();
            return;
        }
        // Without a server connection no CMD could reach the peer, so the screen closes before any
        // ringing or invitation.
        if (!EMClient.getInstance().isConnected()) {
            Toast.makeText(this, R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        tv_state = findViewById(R.id.tv_call_state);
        tv_time = findViewById(R.id.tv_call_time);
        btn_answer = findViewById(R.id.btn_call_answer);
        btn_refuse = findViewById(R.id.btn_call_refuse);
        btn_hangup = findViewById(R.id.btn_call_hangup);
        btn_answer.setOnClickListener(this);
        btn_refuse.setOnClickListener(this);
        btn_hangup.setOnClickListener(this);
        showPeer();

        // Registered before "invite" is sent, so an answer that arrives right away is not missed.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        if (isComingCall) {
            tv_state.setText(isVideo() ? "邀请你进行视频通话" : "邀请你进行语音通话");
            btn_hangup.setVisibility(View.GONE);
        } else {
            tv_state.setText(R.string.screens_call_calling);
            btn_answer.setVisibility(View.GONE);
            btn_refuse.setVisibility(View.GONE);
            send("invite");
            // Only the caller times out; the callee rings until it answers, refuses or gets
            // "cancel".
            handler.postDelayed(noAnswer, NO_ANSWER_MS);
        }
        // Both sides ring until onConnected or end() stops it.
        startRing();
    }

    private void showPeer() {
        TextView nick = findViewById(R.id.tv_call_nick);
        EaseImageView avatar = findViewById(R.id.iv_call_avatar);
        avatar.setShapeType(1);
        // The friend cache is tried first and the user cache only when no friend entry exists;
        // with neither, the nick and avatar come from EaseUserUtils.
        FriendsCacheInfo friend = FriendsCacheManager.getFromCache(username);
        UserCacheInfo user = friend == null ? UserCacheManager.get(username) : null;
        RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head);
        if (friend != null) {
            // A non-empty username field wins over the friend's nickname.
            nick.setText(!TextUtils.isEmpty(friend.getUsername()) ? friend.getUsername() : friend.getTarget_user_nickname());
            Glide.with(this).load(friend.getPortrait()).apply(options).into(avatar);
        } else if (user != null) {
            nick.setText(user.getNickName());
            Glide.with(this).load(user.getAvatarUrl()).apply(options).into(avatar);
        } else {
            EaseUserUtils.setUserNick(username, nick);
            EaseUserUtils.setUserAvatar(this, username, avatar);
        }
    }

    private void send(String action) {
        sendCmd(username, callId, isVideo(), action);
    }

    private void startRing() {
        try {
            // MediaPlayer.create returns null when the sound cannot be prepared, and the call then
            // goes on without ringing.
            ringPlayer = MediaPlayer.create(this, R.raw.dou);
            if (ringPlayer != null) {
                ringPlayer.setLooping(true);
                ringPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting the player to null makes repeat calls do nothing, so onConnected, end() and
     * onDestroy can each call this.
     */
    private void stopRing() {
        try {
            if (ringPlayer != null) {
                ringPlayer.stop();
                ringPlayer.release();
                ringPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A CMD of the peer for this call.
     */
    private void onCallCmd(EMMessage message) {
        // Ignores CMDs after the call has ended, CMDs of other calls or other types, and any from
        // someone other than the peer.
        if (ended || !TYPE.equals(message.getStringAttribute("type", ""))
                || !callId.equals(message.getStringAttribute("callid", ""))
                || !username.equals(message.getFrom())) {
            return;
        }
        String action = message.getStringAttribute("action", "");
        // Only the caller reacts to "accept"; the callee connects on its own answer tap.
        if ("accept".equals(action) && !isComingCall) {
            onConnected();
        } else if ("refuse".equals(action)) {
            end("对方已拒绝", "对方拒绝接受");
        } else if ("cancel".equals(action)) {
            end("未接听", "对方已取消");
        } else if ("hangup".equals(action)) {
            // A null record makes end() write the talk time instead of a fixed text.
            end(null, "对方已挂断");
        }
    }

    private void onConnected() {
        connected = true;
        connectedAt = SystemClock.elapsedRealtime();
        // Removing the timeout keeps a connected call from being cancelled when the 60 s run out.
        handler.removeCallbacks(noAnswer);
        stopRing();
        tv_state.setText("通话中");
        btn_answer.setVisibility(View.GONE);
        btn_refuse.setVisibility(View.GONE);
        btn_hangup.setVisibility(View.VISIBLE);
        // Posted without delay, so "00:00" shows at once and then updates every second.
        handler.post(ticker);
    }

    private String duration() {
        // For example, connectedAt 10,000 ms and now 135,000 ms give 125 s, which shows as
        // "02:05".
        long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_call_answer:
                // The callee's talk time starts from its own tap, not from the moment the caller
                // receives the accept.
                send("accept");
                onConnected();
                break;
            case R.id.btn_call_refuse:
                send("refuse");
                end("已拒绝", "已拒绝");
                break;
            case R.id.btn_call_hangup:
                // Before the answer the caller's button cancels the invitation; after it, the same
                // button hangs up.
                if (connected) {
                    send("hangup");
                    end(null, "通话结束");
                } else {
                    send("cancel");
                    end("已取消", "已取消");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends the call: keeps the record (record null means "通话时长 mm:ss") and closes the screen a
     * moment after showing why.
     */
    private void end(String record, String state) {
        if (ended) {
            return;
        }
        // Worked out while connectedAt is still valid and before the timers are removed.
        String text = record == null ? "通话时长 " + duration() : record;
        // Set first so that a second button tap, a late CMD or the timeout cannot end the call and
        // save a record twice.
        ended = true;
        handler.removeCallbacks(noAnswer);
        handler.removeCallbacks(ticker);
        stopRing();
        tv_state.setText(state);
        saveRecord(text);
        // The 800 ms delay leaves the reason on screen briefly before the activity closes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 800);
    }

    private void saveRecord(String text) {
        try {
            // The record goes into the conversation with the peer and carries the call flag, which
            // ContextMenuActivity treats as a record: delete only.
            EMMessage record = EMMessage.createTxtSendMessage(text, username);
            record.setAttribute(isVideo() ? "is_video_call" : "is_voice_call", true);
            // For an incoming call the record is turned around into a message received from the
            // peer, so it sits on the peer's side of the conversation.
            if (isComingCall) {
                record.setFrom(username);
                record.setTo(DemoHelper.getInstance().getCurrentUserName());
                record.setDirection(EMMessage.Direct.RECEIVE);
            }
            record.setStatus(EMMessage.Status.SUCCESS);
            record.setMsgTime(System.currentTimeMillis());
            record.setLocalTime(System.currentTimeMillis());
            // Saved only to the local conversation store, not sent to the peer.
            EMClient.getInstance().chatManager().saveMessage(record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen ends the call, as the hang-up button does.
        if (!ended) {
            // A callee who has not answered refuses; otherwise the hang-up branch cancels or hangs
            // up depending on connected.
            onClick(isComingCall && !connected ? btn_refuse : btn_hangup);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the ticker, the no-answer timeout and the pending finish, so none runs after the
        // screen is gone.
        handler.removeCallbacksAndMessages(null);
        stopRing();
        try {
            // Also runs when onCreate finished early without adding the listener; the try keeps a
            // failing removal from stopping super.onDestroy.
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected boolean setStatusBar() {
        return false;
    }
}
