/*
 * Lets the user edit the display name of one friend and send it to the server. A caller starts it
 * through launch with a UserWebBean.DataBean, whose user name fills the edit box. The title bar's
 * right action trims and checks the text, then updateRemark sends it together with the stored
 * token. On a "200" reply the local user and friend caches are updated, the new name is returned
 * under the "name" extra, and the screen closes. Any other reply shows the server's message, and
 * the screen stays open.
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

import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.cache.UserWebBean;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 修改备注
 */
public class ModifyUserActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "ModifyActivity";
    private TitleBar titleBar;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;

    /**
     * Friend being edited, read from the launch intent in onCreate; when the extra is missing it
     * stays null, the box starts empty, and the finish action sends nothing once the text passes
     * the empty check.
     */
    private UserWebBean.DataBean dbBean = null;

    /**
     * Starts the screen for a result with request code 23. The bean travels as a Serializable
     * extra under the key "UserWebBean.DataBean", which is the same key onCreate reads back.
     */
    public static void launch(Activity context, UserWebBean.DataBean dbBean){
        Intent intent = new Intent();
        intent.setClass(context, ModifyUserActivity.class);
        intent.putExtra("UserWebBean.DataBean",dbBean);
        context.startActivityForResult(intent,23);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_name);
        dbBean = (UserWebBean.DataBean) getIntent().getSerializableExtra("UserWebBean.DataBean");
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("修改备注");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("完成");
        titleBar.getRightLayout().setOnClickListener(this);
        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        iv_xsearch_clear.setOnClickListener(this);
        if(dbBean != null){
            try {
                edit_xsearch.setText(dbBean.getUser_name());
                // Moves the cursor past the prefilled name, for example to index 5 for a
                // five-character name, so typing appends rather than inserts at the start.
                edit_xsearch.setSelection(edit_xsearch.getText().length());
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // The clear icon is shown only while the box has text. The prefilled name is set before
        // this watcher is attached, so that first setText does not reach it and the icon starts in
        // its layout state.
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

        // This listener replaces the activity, set a few lines earlier, as the clear icon's click
        // handler, so taps there never reach onClick. Clearing the text fires the watcher above,
        // which hides the icon.
        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back closes without setting a result; the right action validates the text and submits.
        switch (v.getId()){
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                // The name keeps the user's case; it is trimmed before the empty check, so
                // whitespace-only text is refused.
                final String name = edit_xsearch.getText().toString().trim();
                if(TextUtils.isEmpty(name)){
                    showToast("请填写内容");
                    return;
                }
                if(dbBean != null){
                    updateRemark(name,dbBean.getUser_id());
                }
                break;
        }
    }

    /**
    修改
     */
    private void updateRemark(final String name, final String userid){
        // When no token is stored, no request is sent, no dialog appears and nothing is shown to
        // the user.
        final String token = ShareTokenUtils.getToken(this);
        if(!TextUtils.isEmpty(token)){
            showLogdingDialog("修改中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestEditFriendName(token,userid,name);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG,result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            // If the reply lacks a code or message key, JSONException is thrown
                            // and only printed; the dialog has already been dismissed, so the
                            // screen simply stays open.
                            JSONObject jsonObject1 = new JSONObject(result);
                            if("200".equals(jsonObject1.getString("code"))){
                                // Local caches take the new name before the result is set. Result
                                // code 23 matches the request code used in launch, and the caller
                                // reads the name from the "name" extra.
                                UserCacheManager.saveLogin(dbBean.getUser_id(),name,dbBean.getPortrait());
                                FriendsCacheManager.editFriend(dbBean.getUser_id(),name);
                                Intent intent = new Intent();
                                intent.putExtra("name",name);
                                setResult(23,intent);
                                finish();
                            }else{
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        showToast("请求失败");
                    }
                }

                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Errors only dismiss the dialog and log the exception message; no toast is
                    // shown, and the typed name stays in the box so the user can submit again.
                    dismissLogdingDialog();
                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e(TAG,"异常 result:" +ex.getMessage());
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
