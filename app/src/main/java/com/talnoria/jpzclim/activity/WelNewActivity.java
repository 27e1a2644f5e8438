/*
 * Splash screen that shows a fixed image and starts WebActivity after a 3000 ms delay posted on
 * its own Handler. When the activity is not the root of its task it finishes at once without
 * scheduling anything. The posted start is cancelled in onDestroy by clearing the handler's queue.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talnoria.jpzclim.R;
import com.vondear.rxtools.RxBarTool;

/**
 * 启动界面
 */

public class WelNewActivity extends Activity{
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is removed before setContentView and the status bar made transparent after it,
        // both only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RxBarTool.setNoTitle(this);//设置无标题
        }
        setContentView(R.layout.activity_welnew);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RxBarTool.setTransparentStatusBar(this);//设置状态栏透明

        }
        // When another activity already sits below this one in its task, the splash closes without
        // showing anything.
        if (!isTaskRoot()) {//判断是否为有任务的根Activity
            finish();
        } else {
            ImageView iv_welcome = findViewById(R.id.iv_welcome);//界面上的一张图片
            Glide.with(this).load(R.mipmap.ic_web_h5)
                    .apply(new RequestOptions()
                            .placeholder(R.mipmap.ic_web_h5)
                            .error(R.mipmap.ic_web_h5)
                            .dontAnimate()
                            .centerCrop())
                    .into(iv_welcome);
            // WebActivity opens after 3000 ms, unless the splash is closed first (onDestroy drops the
            // pending start). This activity is not finished here and stays in the
            // back stack.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(WelNewActivity.this, WebActivity.class));//延迟3秒后启动Activity
                }
            }, 3000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, which drops the delayed
        // WebActivity start.
        handler.removeCallbacksAndMessages(null);
    }
}
