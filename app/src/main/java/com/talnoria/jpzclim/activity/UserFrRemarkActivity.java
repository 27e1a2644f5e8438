/*
 * Lets the user edit a friend remark and hands it back to the calling activity. launch passes the
 * current remark in and starts this screen for a result with request code 213; onCreate fills the
 * text box with that remark, and the "done" button trims the text and, if anything is left,
 * returns it through finish(String) with result code 213 under the same "remark" key. The back
 * button finishes without setting a result, so the caller receives none of that data.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.view.TitleBar;

/**
 * Edit a friend remark and return it as the activity result
 */
public class UserFrRemarkActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "UserFrRemarkActivity";
    private TitleBar titleBar;

    /**
     * Text box holding the remark; its content, not the name field, is what gets returned.
     */
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    /**
     * Remark passed in by the caller; it stays null when the intent carries no "remark" extra,
     * which is why onCreate checks it before filling the box.
     */
    private String name = "";

    //Static methods to open Activity
    //参数 remark: current remark
    public static void launch(Activity context, String remark) {
        Intent intent = new Intent();
        intent.setClass(context, UserFrRemarkActivity.class);
        intent.putExtra("remark", remark);
        // Request code 213 is also used as the result code in finish(String), so the caller can
        // match both against the same number.
        context.startActivityForResult(intent, 213);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Get parameters
        name = getIntent().getStringExtra("remark");

        setContentView(R.layout.activity_modify_name);
        titleBar = findViewById(R.id.title_bar);

        titleBar.setTitle("验证申请");

        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        titleBar.setRightTv("完成");
        titleBar.getRightLayout().setOnClickListener(this);

        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        iv_xsearch_clear.setOnClickListener(this);
        edit_xsearch.setHint("添加好友备注");

        if (name != null) {
            try {
                edit_xsearch.setText(name);
                // Moves the caret to the end of the prefilled remark so typing appends to it.
                edit_xsearch.setSelection(edit_xsearch.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        edit_xsearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The clear button is shown only while the box has text, and hidden as soon as it
                // becomes empty, whether by typing or by the clear button.
                if (s.length() > 0) {
                    iv_xsearch_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_xsearch_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Clear content button event
        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text also fires onTextChanged with length 0, which hides this
                // button.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                // The remark keeps the user's case; it is trimmed, so whitespace-only text is
                // refused.
                String name = edit_xsearch.getText().toString().trim();
                //Check if the contents are empty and empty prompts.
                if (TextUtils.isEmpty(name)) {
                    showToast("请填写内容");
                    return;
                }

                // Only reached with non-empty trimmed text; an empty box stays on screen with a
                // toast instead.
                finish(name);
                break;
        }
    }

    /**
     * Puts the remark under the same "remark" key launch uses and sets result code 213 (not
     * RESULT_OK); super.finish() is called directly to close the screen after the result is set.
     */
    public void finish(String name) {
        Intent intent = new Intent();
        intent.putExtra("remark", name);
        setResult(213, intent);
        super.finish();
    }
}
