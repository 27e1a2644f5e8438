/*
 * Builds the long-press menu from the intent extras "message", "GroupWebBean.DataBean" and
 * "ischatroom". Each row's visibility is worked out once in onCreate from the message's
 * attributes, type, sender and send status. A tap on a visible row sets the matching result code
 * and finishes. A touch outside the rows finishes without setting a result, so the caller gets the
 * activity's default canceled result.
 */
package com.hyphenate.chatuidemo.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.talnoria.jpzclim.R;

/**
 * The long-press menu of a chat message. It offers only what applies to the message and returns
 * the choice as the result code: 1 copy (text), 2 delete, 3 forward, 4 recall (own sent message,
 * or any message for a group's owner or manager), 7 add a collected sticker to my stickers.
 * Touching outside closes it without a choice.
 */
public class ContextMenuActivity extends BaseActivity implements View.OnClickListener {
    public static final int RESULT_CODE_COPY = 1;
    public static final int RESULT_CODE_DELETE = 2;
    public static final int RESULT_CODE_FORWARD = 3;
    public static final int RESULT_CODE_RECALL = 4;
    public static final int RESULT_CODE_EXPRESSION = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_context_menu);
        // Without a message there is nothing to build a menu for, so the screen closes with no
        // result.
        EMMessage message = getIntent().getParcelableExtra("message");
        GroupWebBean.DataBean groupBean = null;
        // A missing extra or one of another type (the cast throws) leaves groupBean null, and
        // recall is then offered only for the user's own messages.
        try {
            groupBean = (GroupWebBean.DataBean) getIntent().getSerializableExtra("GroupWebBean.DataBean");
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean isChatRoom = getIntent().getBooleanExtra("ischatroom", false);
        if (message == null) {
            finish();
            return;
        }

        // Recalled-message notices and call records count as records: they offer delete only,
        // never copy, forward or recall.
        boolean isRecord = message.getBooleanAttribute("em_recall", false)
                || message.getBooleanAttribute("message_recall", false)
                || message.getBooleanAttribute("is_voice_call", false)
                || message.getBooleanAttribute("is_video_call", false);
        // A big sticker needs both the flag and a non-empty file path; the flag alone shows no
        // sticker row, and the message is then treated by its plain type.
        boolean isBigExpression = message.getBooleanAttribute("jpzim_is_big_expression", false)
                && !TextUtils.isEmpty(message.getStringAttribute("jpzim_big_expression_path", ""));
        boolean isText = message.getType() == EMMessage.Type.TXT;
        String me = DemoHelper.getInstance().getCurrentUserName();
        // With no current user name, no message counts as the user's own.
        boolean isMine = !TextUtils.isEmpty(me) && me.equals(message.getFrom());
        // Admin rights only count in group chats, so a chat room or single chat never gets the
        // manager recall path.
        boolean isGroupAdmin = message.getChatType() == EMMessage.ChatType.GroupChat && groupBean != null
                && (groupBean.getIsadmin() || groupBean.getIsmanager());
        // Voice and other message types cannot be forwarded.
        boolean forwardable = message.getType() == EMMessage.Type.TXT || message.getType() == EMMessage.Type.IMAGE
                || message.getType() == EMMessage.Type.VIDEO || message.getType() == EMMessage.Type.FILE
                || message.getType() == EMMessage.Type.LOCATION;

        show(R.id.tv_menu_copy, isText && !isBigExpression && !isRecord);
        show(R.id.tv_menu_delete, true);
        show(R.id.tv_menu_forward, forwardable && !isRecord && !isChatRoom);
        // For example, the user's own text message sent successfully in a chat room shows copy,
        // delete and recall but no forward, because isChatRoom hides forwarding. A message still
        // sending or failed never shows recall.
        show(R.id.tv_menu_recall, !isRecord && message.status() == EMMessage.Status.SUCCESS && (isMine || isGroupAdmin));
        show(R.id.tv_menu_expression, isBigExpression);
    }

    /**
     * The click listener is set on hidden rows too; a GONE view takes no taps, so only visible
     * rows can produce a result.
     */
    private void show(int id, boolean visible) {
        View view = findViewById(id);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_menu_copy:
                setResult(RESULT_CODE_COPY);
                break;
            case R.id.tv_menu_delete:
                setResult(RESULT_CODE_DELETE);
                break;
            case R.id.tv_menu_forward:
                setResult(RESULT_CODE_FORWARD);
                break;
            case R.id.tv_menu_recall:
                setResult(RESULT_CODE_RECALL);
                break;
            case R.id.tv_menu_expression:
                setResult(RESULT_CODE_EXPRESSION);
                break;
            // A click on any other view leaves the menu open and the result unset.
            default:
                return;
        }
        finish();
    }

    /**
     * Touches that no row consumes reach the activity; finishing without setResult hands the
     * caller RESULT_CANCELED.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    /**
     * A floating menu keeps the window's own status bar.
     */
    @Override
    protected boolean setStatusBar() {
        return false;
    }
}
