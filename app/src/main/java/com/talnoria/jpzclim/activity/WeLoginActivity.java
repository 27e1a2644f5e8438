package com.talnoria.jpzclim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;

/**
 * The way in for a user who is not logged in: SMS login, password login or registering. It stays
 * under the chosen screen, which closes it after a successful login.
 */
public class WeLoginActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welogin);
        ((ImageView) findViewById(R.id.iv_welogin_logo)).setImageResource(R.mipmap.ic_web_h5);
        findViewById(R.id.btn_welogin_msg).setOnClickListener(this);
        findViewById(R.id.btn_welogin_pass).setOnClickListener(this);
        findViewById(R.id.btn_welogin_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_welogin_msg:
                startActivity(new Intent(this, LoginXMsgActivity.class));
                break;
            case R.id.btn_welogin_pass:
                startActivity(new Intent(this, LoginXActivity.class));
                break;
            case R.id.btn_welogin_register:
                startActivity(new Intent(this, RegisterXActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Back leaves the app in the background instead of returning to the splash.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
