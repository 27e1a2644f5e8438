/*
 * Lets the user edit the nickname that push notifications show. onCreate pre-fills the field from
 * the cached profile, falling back to MyApplication.currentUserNick. The right title button runs
 * save(), which sends the trimmed text to the push manager on a worker thread and reports the
 * outcome on the main thread. A successful update also writes the nickname into
 * MyApplication.currentUserNick, so other code reading that static sees the new value without
 * another lookup.
 */
package com.hyphenate.chatuidemo.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.UserCacheInfo;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.talnoria.jpzclim.MyApplication;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.view.TitleBar;

/**
 * Offline push settings: the nickname that push notifications show for this user. "保存" hands it
 * to the chat service.
 */
public class OfflinePushSettingsActivity extends BaseActivity implements View.OnClickListener {

    private EditText edit_nick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_push);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.screens_push_title));
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv(getString(R.string.screens_push_save));
        titleBar.getRightLayout().setOnClickListener(this);
        edit_nick = findViewById(R.id.edit_push_nick);
        ((TextView) findViewById(R.id.tv_push_tip)).setText("离线时收到的消息通知会以此昵称显示");

        // The cached profile nickname wins whenever it is non-empty; the static value is only the
        // fallback when the profile is missing or has no nickname.
        String nick = MyApplication.currentUserNick;
        UserCacheInfo me = UserCacheManager.get(DemoHelper.getInstance().getCurrentUserName());
        if (me != null && !TextUtils.isEmpty(me.getNickName())) {
            nick = me.getNickName();
        }
        // The static field is public and assignable elsewhere, so it is checked for null before
        // being put in the field.
        if (nick != null) {
            edit_nick.setText(nick);
            // Putting the cursor at the end lets the user append to or trim the existing nickname
            // instead of typing in front of it.
            edit_nick.setSelection(edit_nick.getText().length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                save();
                break;
            default:
                break;
        }
    }

    private void save() {
        // Trimming first means input made only of spaces counts as empty and is rejected before
        // any dialog or network call.
        final String nick = edit_nick.getText().toString().trim();
        if (TextUtils.isEmpty(nick)) {
            showToast("请填写内容");
            return;
        }
        showLogdingDialog("");
        // The push update runs on a ThreadTool worker; the dialog and toasts are touched only
        // inside runOnUiThread below.
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                // An exception from the SDK call is treated the same as a false return: ok stays
                // false and the failure toast is shown.
                try {
                    ok = EMClient.getInstance().pushManager().updatePushNickname(nick);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // ok is reassigned inside the try, so it is copied into a final local that the
                // inner Runnable can capture.
                final boolean success = ok;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLogdingDialog();
                        if (success) {
                            // The static nickname changes only on success. A failure leaves the
                            // old value and keeps the screen open so the user can retry.
                            MyApplication.currentUserNick = nick;
                            showToast("设置成功");
                            finish();
                        } else {
                            showToast("设置失败");
                        }
                    }
                });
            }
        });
    }
}
