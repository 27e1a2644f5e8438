package com.hyphenate.chatuidemo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.hyphenate.util.EasyUtils;
import com.talnoria.jpzclim.MainXActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.fragment.ChatclFragment;

/**
 * The chat screen: holds ChatclFragment, which reads the extras "userId" (peer or group id),
 * "chatType" (1 single, the default; 2 group; 3 chat room) and "groupidname" (name to show while
 * none is known). activityInstance is the open chat, if any.
 */
public class ChatActivity extends BaseActivity {
    public static ChatActivity activityInstance;
    public String toChatUsername;
    private ChatclFragment chatFragment;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.chat_x_activity);
        activityInstance = this;
        toChatUsername = getIntent().getStringExtra("userId");
        chatFragment = new ChatclFragment();
        chatFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.chat_x_container, chatFragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activityInstance == this) {
            activityInstance = null;
        }
    }

    /** Another chat asked for while this one is open: this one closes and the other opens. */
    @Override
    protected void onNewIntent(Intent intent) {
        String username = intent.getStringExtra("userId");
        if (toChatUsername != null && toChatUsername.equals(username)) {
            super.onNewIntent(intent);
        } else {
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        chatFragment.onBackPressed();
        if (isFinishing() && EasyUtils.isSingleActivity(this)) {
            startActivity(new Intent(this, MainXActivity.class));
        }
    }

    public String getToChatUsername() {
        return toChatUsername;
    }
}
