/*
 * A static info screen. launch() starts it; onCreate fills the title bar, logo and version line,
 * reading the version from the package manager; onClick sends the back button to finish() and the
 * content row to AboutContentActivity.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.view.TitleBar;

/**
 * "关于我们": the app's name and version, and a row that opens the about page.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TitleBar titleBar = null;

    /**
     * Callers open the screen through this helper instead of building the explicit intent
     * themselves.
     */
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("关于我们");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        ((ImageView) findViewById(R.id.iv_about_logo)).setImageResource(R.mipmap.ic_web_h5);
        String versionName = "";
        try {
            // If the package lookup throws, versionName stays "" and the line ends in a bare "v".
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_about_version)).setText(getString(R.string.screens_about_version) + " v" + versionName);
        // The content row is the only click target besides the back button that onClick handles.
        findViewById(R.id.line_about_content).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // left_layout is the TitleBar's back area registered in onCreate.
            case R.id.left_layout:
                finish();
                break;
            case R.id.line_about_content:
                AboutContentActivity.launch(this);
                break;
            default:
                break;
        }
    }
}
