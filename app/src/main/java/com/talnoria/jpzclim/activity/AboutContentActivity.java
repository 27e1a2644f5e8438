/*
 * Shows a fixed web page in an X5WebView under a title bar whose left button closes the screen.
 * launch starts it from a Context, onCreate wires the views and loads the page, and onDestroy
 * destroys the web view before the activity's own teardown.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.view.TitleBar;
import com.talnoria.jpzclim.widget.X5WebView;

public class AboutContentActivity extends BaseActivity implements View.OnClickListener {

    private TitleBar titleBar;

    private X5WebView web_adout;

    private String webUrl="https://www.chat-app.example/mobile";

    public static final String ABOUT_FILE="about.pdf";

    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AboutContentActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutcontent);
        titleBar=findViewById(R.id.title_bar);
        web_adout=findViewById(R.id.web_adout);

        titleBar.setTitle("关于畅撩");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        // The page load is skipped when the address is empty.
        if(!TextUtils.isEmpty(webUrl)){
            web_adout.loadUrl(webUrl);
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before super.onDestroy, and an exception here is only printed
        // so the activity still finishes tearing down.
        try{
            if(web_adout!=null){
                web_adout.destroy();
            }
        }catch(Exception r){
            r.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only the title bar's left layout is handled, and other clicks are ignored.
            case R.id.left_layout:
                finish();
                break;
        }
    }
}
