/*
 * Screen with a title bar and one row, built through ViewAdd, that opens WholeActivity; the back
 * button closes it.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.view.TitleBar;
import com.talnoria.jpzclim.view.ViewAdd;

public class AuxiliaryActivity extends BaseActivity implements View.OnClickListener {
    private TitleBar titleBar;
    private LinearLayout line_auxiliary_add=null;
    /**
     * Starts this screen without extras, and nothing here reads the intent.
     */
    public static void launch(Context context){
        Intent intent=new Intent();
        intent.setClass(context,AuxiliaryActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auxiliary);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("辅助功能");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        line_auxiliary_add=findViewById(R.id.line_auxiliary_add);
        ViewAdd viewAdd=new ViewAdd(this);
        // The container is emptied first, so only the single row added here appears in it,
        // whatever the layout file placed there.
        line_auxiliary_add.removeAllViews();
        // The row's tap handler launches WholeActivity with this activity as the context.
        viewAdd.addGroupView(line_auxiliary_add, "开始群发", "", new ViewAdd.OnClickListener() {
            @Override
            public void onClick() {
                WholeActivity.launch(mActivity);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; any other id goes to default and does nothing.
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            default:

                break;

        }

    }
}
