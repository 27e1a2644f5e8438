// Stand-in for the chat UI kit's built-in row presenters (text, picture, video, voice, file, location, sticker, card).
package com.hyphenate.easeui.widget.presenter;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowBigExpression;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowCard;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowFile;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowImage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowLocation;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowText;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowVideo;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowVoice;

import java.io.File;

/**
 * Stands in for the chat UI kit's built-in presenters (text, picture, video, voice, file,
 * location, sticker and contact card), one class picking the row by kind. A voice bubble click
 * plays the recording (again: stops it).
 */
public class EaseChatDefaultPresenter extends EaseChatRowPresenter {
    public static final int KIND_TEXT = 0;
    public static final int KIND_IMAGE = 1;
    public static final int KIND_VIDEO = 2;
    public static final int KIND_VOICE = 3;
    public static final int KIND_FILE = 4;
    public static final int KIND_LOCATION = 5;
    public static final int KIND_BIG_EXPRESSION = 6;
    public static final int KIND_CARD = 7;
    public static final int KIND_COUNT = 8;

    private static MediaPlayer player;
    private static String playingId;

    private final int kind;

    public EaseChatDefaultPresenter(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    /** The kind of row a message is shown in. */
    public static int kindOf(EMMessage message) {
        switch (message.getType()) {
            case IMAGE:
                return KIND_IMAGE;
            case VIDEO:
                return KIND_VIDEO;
            case VOICE:
                return KIND_VOICE;
            case FILE:
                return KIND_FILE;
            case LOCATION:
                return KIND_LOCATION;
            default:
                if (message.getBooleanAttribute("jpzim_is_big_expression", false)) return KIND_BIG_EXPRESSION;
                if ("person".equals(message.getStringAttribute("type", ""))) return KIND_CARD;
                return KIND_TEXT;
        }
    }

    @Override
    protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        switch (kind) {
            case KIND_IMAGE:
                return new EaseChatRowImage(cxt, message, position, adapter);
            case KIND_VIDEO:
                return new EaseChatRowVideo(cxt, message, position, adapter);
            case KIND_VOICE:
                return new EaseChatRowVoice(cxt, message, position, adapter);
            case KIND_FILE:
                return new EaseChatRowFile(cxt, message, position, adapter);
            case KIND_LOCATION:
                return new EaseChatRowLocation(cxt, message, position, adapter);
            case KIND_BIG_EXPRESSION:
                return new EaseChatRowBigExpression(cxt, message, position, adapter);
            case KIND_CARD:
                return new EaseChatRowCard(cxt, message, position, adapter);
            default:
                return new EaseChatRowText(cxt, message, position, adapter);
        }
    }

    @Override
    public void onBubbleClick(EMMessage message) {
        if (kind == KIND_VOICE) playVoice(message);
    }

    private void playVoice(EMMessage message) {
        boolean same = message.getMsgId().equals(playingId);
        stopVoice();
        if (same) return;
        EMVoiceMessageBody body = (EMVoiceMessageBody) message.getBody();
        String src = body.getLocalUrl();
        if (TextUtils.isEmpty(src) || !new File(src).exists()) src = body.getRemoteUrl();
        if (TextUtils.isEmpty(src)) {
            Toast.makeText(getContext(), "语音文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(src);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopVoice();
                }
            });
            player.prepare();
            player.start();
            playingId = message.getMsgId();
        } catch (Exception e) {
            stopVoice();
            Toast.makeText(getContext(), "无法播放语音", Toast.LENGTH_SHORT).show();
        }
    }

    private static void stopVoice() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
        playingId = null;
    }
}
