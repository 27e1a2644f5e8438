/*
 * Screen for changing the user's own nickname. launch passes the user record as an extra, onCreate
 * reads it back and builds a title bar with Back and Done plus an edit field whose clear icon
 * follows the text length. Done trims the text, shows an alert if it is empty, and otherwise calls
 * updateName with the stored token. On server code "200" it writes the new name to the user cache,
 * returns it to the caller and closes; any other outcome leaves the screen open.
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

import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.easeui.widget.EaseAlertDialog;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.UserBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 修改昵称
 *
 */
public class ModifyActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ModifyActivity";
    private TitleBar titleBar;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    /**
     * User record passed in by launch; after a successful update its user id and portrait go into
     * the cache together with the new name.
     */
    private UserBean.DbBean dbBean =null;

    /**
     * Starts the screen for result with request code 23. DbBean travels as a Serializable extra
     * and is read back under the same key in onCreate, so it must stay Serializable.
     */
    public static void launch(Activity context,UserBean.DbBean dbBean) {
        Intent intent = new Intent();
        intent.setClass(context, ModifyActivity.class);
        intent.putExtra("UserBean.DbBean", dbBean);
        context.startActivityForResult(intent, SetUserActivity.REQUEST_MODI);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_name);

        // Read under the same key launch writes; if the extra is absent this is null.
        dbBean=(UserBean.DbBean) getIntent().getSerializableExtra("UserBean.DbBean");

        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("修改昵称");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("完成");
        titleBar.getRightLayout().setOnClickListener(this);


        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        iv_xsearch_clear.setOnClickListener(this);

        if (dbBean != null){

        }

        // The clear icon tracks the field: one typed character makes it visible, and deleting back
        // to zero characters hides it again.
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()>0){
                    iv_xsearch_clear.setVisibility(View.VISIBLE);
                }else{
                    iv_xsearch_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A view keeps one click listener, so this replaces the setOnClickListener(this) above,
        // and taps on the clear icon never reach onClick.
        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with a length of 0, which hides the icon,
                // so nothing else needs to update its visibility.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Back finishes without calling setResult, so the caller receives the platform's
            // default canceled result and no name.
            case R.id.left_layout://返回
                finish();
                break;
            case R.id.right_layout://修改

                // Trimming happens before the empty check and the request, so whitespace-only
                // input triggers the alert, and " Tom " is sent and cached as "Tom".
                String name = edit_xsearch.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    new EaseAlertDialog(this, R.string.Please_enter_a_username).show();
                }else{
                    updateName(name);
                }

                break;
        }
    }


    private void updateName(String name) {
        //开始修改
        String token = ShareTokenUtils.getToken(this);
        // With no stored token nothing is sent and no message is shown.
        if (!TextUtils.isEmpty(token)){
            // The dialog is closed at the start of onSuccess and in onError, so each response path
            // hides it before showing any message.
            showLogdingDialog("修改中,请稍后");
            RequestService.Request req=RequestBuilderUtil.requestUpName(token,name);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG,result);
                    if(!TextUtils.isEmpty(result)){
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Only code "200" counts as success. If "code" is missing, getString
                            // throws a JSONException, which leads to the generic failure toast;
                            // any other code shows the server's message and keeps the screen open
                            // for another try.
                            if("200".equals(jsonObject.getString("code"))) {
                                //保存信息
                                UserCacheManager.saveLogin(dbBean.getUser_id(),name,dbBean.getPortrait());
                                Intent intent = new Intent();
                                intent.putExtra("name",name);
                                // Result code 23 returns the new name under "name", so the caller
                                // can update its display without reloading.
                                setResult(SetUserActivity.REQUEST_MODI, intent);
                                // Finishing right after setResult hands the intent to the caller's
                                // onActivityResult; without finish the result would wait until the
                                // user leaves the screen.
                                finish();
                            }else {
                                showToast(jsonObject.getString("message"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("请求失败");
                        }
                    }else {
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Errors only close the dialog and log; no message reaches the user.
                    dismissLogdingDialog();
                    if(ex != null && !TextUtils.isEmpty(ex.getMessage())){
                        LogUtils.e(TAG,"异常 result:"+ex.getMessage());
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }

    }
}
