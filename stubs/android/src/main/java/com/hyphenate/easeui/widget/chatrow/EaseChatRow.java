// Stand-in for the chat UI kit's message row base (time, avatar, nick, bubble, send state), built in code.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseChatMessageList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Stands in for the chat UI kit's message row: the time (when it differs enough from the row
 * above), the sender's avatar and nick (EaseUserUtils), the bubble, and for own messages the
 * sending state (a spinner while sending, a red "!" to resend after a failure). Received messages
 * sit on the left, own ones on the right. Subclasses put their content into bubbleLayout in
 * onCreateContent() (called once, on the first setUpView; assign fields there, not in field
 * initialisers) and fill it in onSetUpView(). Built in code.
 */
public abstract class EaseChatRow extends LinearLayout {

    /** The presenter's part of a row's actions. */
    public interface EaseChatRowActionCallback {
        void onBubbleClick(EMMessage message);
    }

    private static final long TIME_GAP = 5 * 60 * 1000L;

    protected final Context context;
    protected final BaseAdapter adapter;
    protected EMMessage message;
    protected int position;
    protected TextView timeStampView;
    protected ImageView userAvatarView;
    protected TextView usernickView;
    protected LinearLayout bubbleLayout;
    protected ProgressBar progressBar;
    protected TextView statusView;
    protected EaseChatMessageList.MessageListItemClickListener itemClickListener;
    protected EaseChatRowActionCallback itemActionCallback;

    private final LinearLayout rowLayout;
    private final LinearLayout column;
    private final View spacer;
    private boolean contentCreated;

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        setOrientation(VERTICAL);
        setPadding(dp(10), dp(6), dp(10), dp(6));

        timeStampView = new TextView(context);
        timeStampView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeStampView.setTextColor(Color.GRAY);
        timeStampView.setGravity(Gravity.CENTER);
        timeStampView.setPadding(0, dp(4), 0, dp(6));
        addView(timeStampView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(HORIZONTAL);
        addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        userAvatarView = new ImageView(context);
        userAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        userAvatarView.setLayoutParams(new LayoutParams(dp(40), dp(40)));

        column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        LayoutParams clp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        clp.leftMargin = dp(8);
        clp.rightMargin = dp(8);
        column.setLayoutParams(clp);
        usernickView = new TextView(context);
        usernickView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        usernickView.setTextColor(Color.GRAY);
        column.addView(usernickView);
        bubbleLayout = new LinearLayout(context);
        bubbleLayout.setOrientation(VERTICAL);
        bubbleLayout.setPadding(dp(10), dp(8), dp(10), dp(8));
        column.addView(bubbleLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(new LayoutParams(dp(20), dp(20)));
        statusView = new TextView(context);
        statusView.setText("!");
        statusView.setTextColor(Color.WHITE);
        statusView.setGravity(Gravity.CENTER);
        GradientDrawable red = new GradientDrawable();
        red.setShape(GradientDrawable.OVAL);
        red.setColor(Color.RED);
        statusView.setBackground(red);
        statusView.setLayoutParams(new LayoutParams(dp(20), dp(20)));
        spacer = new View(context);
        spacer.setLayoutParams(new LayoutParams(0, 1, 1f));

        bubbleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null && itemClickListener.onBubbleClick(EaseChatRow.this.message)) {
                    return;
                }
                if (itemActionCallback != null) itemActionCallback.onBubbleClick(EaseChatRow.this.message);
            }
        });
        bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) itemClickListener.onBubbleLongClick(EaseChatRow.this.message);
                return true;
            }
        });
        userAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) itemClickListener.onUserAvatarClick(EaseChatRow.this.message);
            }
        });
        userAvatarView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) itemClickListener.onUserAvatarLongClick(EaseChatRow.this.message.getFrom());
                return true;
            }
        });
        statusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) itemClickListener.onResendClick(EaseChatRow.this.message);
            }
        });
    }

    protected int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Creates the bubble's content views (once). */
    protected abstract void onCreateContent();

    /** Fills the bubble's content from {@link #message}. */
    protected abstract void onSetUpView();

    /** False for notice rows: centred, without avatar, nick, bubble frame or state. */
    protected boolean showUserInfo() {
        return true;
    }

    /** The bubble's background; subclasses showing a picture return null. */
    protected GradientDrawable bubbleBackground(boolean send) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(6));
        d.setColor(send ? Color.parseColor("#9EEA6A") : Color.WHITE);
        return d;
    }

    protected boolean isSend() {
        return message.direct() == EMMessage.Direct.SEND;
    }

    public void setUpView(EMMessage message, int position, EaseChatMessageList.MessageListItemClickListener itemClickListener,
                          EaseChatRowActionCallback itemActionCallback) {
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;
        this.itemActionCallback = itemActionCallback;
        if (!contentCreated) {
            contentCreated = true;
            onCreateContent();
        }
        setTimestamp();
        arrange();
        onSetUpView();
    }

    private void setTimestamp() {
        EMMessage prev = null;
        if (position > 0 && adapter != null && position - 1 < adapter.getCount()) {
            Object o = adapter.getItem(position - 1);
            if (o instanceof EMMessage) prev = (EMMessage) o;
        }
        if (prev == null || message.getMsgTime() - prev.getMsgTime() > TIME_GAP) {
            timeStampView.setText(formatTime(message.getMsgTime()));
            timeStampView.setVisibility(VISIBLE);
        } else {
            timeStampView.setVisibility(GONE);
        }
    }

    /** "HH:mm" for today, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm". */
    private static String formatTime(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        String pattern;
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private void detach(View v) {
        if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
    }

    private void arrange() {
        boolean send = isSend();
        rowLayout.removeAllViews();
        detach(bubbleLayout);
        if (!showUserInfo()) {
            rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            bubbleLayout.setBackground(null);
            rowLayout.addView(bubbleLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            return;
        }
        rowLayout.setGravity(Gravity.TOP);
        column.addView(bubbleLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        column.setGravity(send ? Gravity.RIGHT : Gravity.LEFT);
        bubbleLayout.setBackground(bubbleBackground(send));
        boolean group = message.getChatType() != EMMessage.ChatType.Chat;
        EaseUserUtils.setUserAvatar(context, message.getFrom(), userAvatarView);
        if (!send && group) {
            EaseUserUtils.setUserNick(message.getFrom(), usernickView);
            usernickView.setVisibility(VISIBLE);
        } else {
            usernickView.setVisibility(GONE);
        }
        if (send) {
            rowLayout.addView(spacer);
            EMMessage.Status st = message.status();
            boolean sending = st == EMMessage.Status.INPROGRESS || st == EMMessage.Status.CREATE;
            progressBar.setVisibility(sending ? VISIBLE : GONE);
            statusView.setVisibility(st == EMMessage.Status.FAIL ? VISIBLE : GONE);
            rowLayout.addView(progressBar);
            rowLayout.addView(statusView);
            rowLayout.addView(column);
            rowLayout.addView(userAvatarView);
            ((LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            ((LayoutParams) statusView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        } else {
            rowLayout.addView(userAvatarView);
            rowLayout.addView(column);
            rowLayout.addView(spacer);
        }
    }
}
