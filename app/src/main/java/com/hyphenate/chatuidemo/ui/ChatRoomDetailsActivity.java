/*
 * Builds a details screen for one chat room, and one click handler serves the back arrow and all
 * three action rows. The receipt row only sets a result code and closes, so the screen that
 * started this one decides what happens next. Clearing the history and leaving the room both go
 * through confirm(), which allows only one confirmation dialog at a time. Leaving also closes any
 * open ChatActivity through AppManager before closing this screen.
 */
package com.hyphenate.chatuidemo.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.dialog.PublicDialog;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.view.TitleBar;

/**
 * Details of a chat room ("roomId"): send a read-receipt message (result 8, the chat then opens
 * the receipt sender), clear the room's history in the open chat, or leave the room (the chat
 * closes too).
 */
public class ChatRoomDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set from the "roomId" extra in onCreate, so it is null when the extra is missing; the id
     * label then shows an empty id.
     */
    private String roomId = "";
    /**
     * Non-null only while a confirmation dialog is on screen; the dismiss listener sets it back to
     * null so the next tap can open a new dialog.
     */
    private PublicDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any click can happen, so both leaving and the id label use this value.
        roomId = getIntent().getStringExtra("roomId");
        setContentView(R.layout.activity_chatroom_details);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.screens_room_title));
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        ((TextView) findViewById(R.id.tv_room_id)).setText("聊天室ID:" + (roomId == null ? "" : roomId));
        findViewById(R.id.tv_room_ding).setOnClickListener(this);
        findViewById(R.id.tv_room_clear).setOnClickListener(this);
        findViewById(R.id.tv_room_exit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.tv_room_ding:
                setResult(8);
                finish();
                break;
            case R.id.tv_room_clear:
                confirm("确定要清空聊天记录吗?", false);
                break;
            case R.id.tv_room_exit:
                confirm("确定要退出聊天室吗?", true);
                break;
            default:
                break;
        }
    }

    /**
     * The exit flag chooses between leaving the room (true) and clearing its history (false).
     * While a dialog is already showing, a second tap returns at once instead of stacking another
     * dialog.
     */
    private void confirm(String text, final boolean exit) {
        if (dialog != null) {
            return;
        }
        dialog = new PublicDialog(this, "温馨提示", text);
        dialog.setClicklistener(new PublicDialog.OnListener() {
            @Override
            public void doConfirm() {
                if (exit) {
                    // A failing leave call is only logged, so the chat and this screen still
                    // close.
                    try {
                        EMClient.getInstance().chatroomManager().leaveChatRoom(roomId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppManager.getAppManager().finishActivity(ChatActivity.class);
                    finish();
                } else {
                    // The history itself is not touched here; the broadcast is only sent out, and
                    // the toast follows regardless of who receives it.
                    sendBroadcast(new Intent("GroupChat.EmptyHistory"));
                    showToast("已清空");
                }
            }

            @Override
            public void doCancel() {
            }
        });
        dialog.show();
        // The listener runs on every dismissal, confirmed or cancelled, so the guard in confirm()
        // is always released.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog = null;
            }
        });
    }
}
