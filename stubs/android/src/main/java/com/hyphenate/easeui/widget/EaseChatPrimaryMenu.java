// Stand-in for the chat UI kit's primary input bar (fork with setOpenGroup/setCloseGroup/isOpenGroup/setWenVoiceVisidle/setWenVoiceGone), built in code.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stands in for the chat UI kit's primary input bar (the kit fork with the group-mute and
 * voice-toggle switches). From left to right: the text/voice toggle, the text field (or the
 * hold-to-talk button in voice mode), the sticker toggle, and "+" which turns into "发送" (send)
 * once there is text. setOpenGroup() locks the bar (the member is muted), setCloseGroup() unlocks
 * it. Built in code.
 */
public class EaseChatPrimaryMenu extends LinearLayout {

    /** What the bar reports to the input menu that holds it. */
    public interface EaseChatPrimaryMenuListener {
        void onSendBtnClicked(String content);

        void onToggleExtendClicked();

        void onToggleStickerClicked();

        void onEditTextClicked();

        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);
    }

    private final TextView voiceToggle;
    private final EditText editText;
    private final TextView speakButton;
    private final TextView stickerToggle;
    private final TextView moreButton;
    private final Button sendButton;
    private EaseChatPrimaryMenuListener listener;
    private boolean openGroup;
    private boolean wenVoiceVisible;
    private boolean voiceMode;

    public EaseChatPrimaryMenu(Context context) {
        this(context, null);
    }

    public EaseChatPrimaryMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(6), dp(6), dp(6), dp(6));
        setBackgroundColor(Color.parseColor("#F6F6F6"));

        voiceToggle = roundButton("语音");
        voiceToggle.setVisibility(GONE);
        addView(voiceToggle);

        editText = new EditText(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setMaxLines(4);
        editText.setMinHeight(dp(38));
        editText.setPadding(dp(8), dp(4), dp(8), dp(4));
        editText.setBackground(box(Color.WHITE));
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = dp(4);
        lp.rightMargin = dp(4);
        addView(editText, lp);

        speakButton = new TextView(context);
        speakButton.setText("按住 说话");
        speakButton.setGravity(Gravity.CENTER);
        speakButton.setMinHeight(dp(38));
        speakButton.setBackground(box(Color.WHITE));
        speakButton.setVisibility(GONE);
        addView(speakButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        stickerToggle = roundButton("表情");
        addView(stickerToggle);
        moreButton = roundButton("+");
        moreButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        addView(moreButton);
        sendButton = new Button(context);
        sendButton.setText("发送");
        sendButton.setVisibility(GONE);
        addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onEditTextClicked();
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = editText.getText().toString();
                if (listener != null && !openGroup && !TextUtils.isEmpty(s.trim())) {
                    editText.setText("");
                    listener.onSendBtnClicked(s);
                }
            }
        });
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !openGroup) listener.onToggleExtendClicked();
            }
        });
        stickerToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !openGroup) listener.onToggleStickerClicked();
            }
        });
        voiceToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVoiceMode(!voiceMode);
            }
        });
        speakButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener == null || openGroup) return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        speakButton.setText("松开 结束");
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        speakButton.setText("按住 说话");
                        break;
                    default:
                        break;
                }
                return listener.onPressToSpeakBtnTouch(v, event);
            }
        });
    }

    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private GradientDrawable box(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(4));
        d.setStroke(1, Color.parseColor("#DDDDDD"));
        return d;
    }

    private TextView roundButton(String text) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setTextColor(Color.DKGRAY);
        t.setMinWidth(dp(38));
        t.setMinHeight(dp(38));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(2);
        lp.rightMargin = dp(2);
        t.setLayoutParams(lp);
        return t;
    }

    private void updateSendButton() {
        boolean hasText = !TextUtils.isEmpty(editText.getText()) && !voiceMode;
        sendButton.setVisibility(hasText && !openGroup ? VISIBLE : GONE);
        moreButton.setVisibility(!hasText && !openGroup ? VISIBLE : GONE);
    }

    private void setVoiceMode(boolean voice) {
        voiceMode = voice;
        voiceToggle.setText(voice ? "键盘" : "语音");
        editText.setVisibility(voice ? GONE : VISIBLE);
        speakButton.setVisibility(voice ? VISIBLE : GONE);
        updateSendButton();
    }

    public void setChatPrimaryMenuListener(EaseChatPrimaryMenuListener listener) {
        this.listener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    /** Locks the bar: the member is muted (or the group is all-muted), nothing can be sent. */
    public void setOpenGroup() {
        openGroup = true;
        setVoiceMode(false);
        editText.setText("");
        editText.setEnabled(false);
        editText.setHint("禁言中");
        voiceToggle.setVisibility(GONE);
        stickerToggle.setVisibility(GONE);
        updateSendButton();
    }

    /** Unlocks the bar again. */
    public void setCloseGroup() {
        openGroup = false;
        editText.setEnabled(true);
        editText.setHint("");
        voiceToggle.setVisibility(wenVoiceVisible ? VISIBLE : GONE);
        stickerToggle.setVisibility(VISIBLE);
        updateSendButton();
    }

    /** True while the bar is locked (muted). */
    public boolean isOpenGroup() {
        return openGroup;
    }

    /** Offers the text/voice toggle. */
    public void setWenVoiceVisidle() {
        wenVoiceVisible = true;
        if (!openGroup) voiceToggle.setVisibility(VISIBLE);
    }

    /** Withdraws the text/voice toggle and goes back to text input. */
    public void setWenVoiceGone() {
        wenVoiceVisible = false;
        setVoiceMode(false);
        voiceToggle.setVisibility(GONE);
    }
}
