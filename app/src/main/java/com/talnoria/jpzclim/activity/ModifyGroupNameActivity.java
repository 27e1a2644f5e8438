/*
 * Lets the signed-in user change their own display name inside one group. A caller starts it for a
 * result through launch, passing the group id and current name. When the user confirms, the
 * trimmed text is sent with the stored token. On a "200" reply, the local group cache is updated
 * and the new name and current user id go back to the caller. Any other reply shows the server
 * message, or a generic failure toast, and the screen stays open.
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

import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GusNCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 功能： 修改群昵称
 */
public class ModifyGroupNameActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ModifyGroupNameActivity";
    private TitleBar titleBar;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;       //清除按钮
    /**
     * groupId and name come from the launch extras in onCreate, and userName is the current chat
     * user. getStringExtra returns null if an extra is absent, which replaces these "" defaults.
     */
    private String groupId = "";
    private String userName = "";
    private String name = "";

    /**
     * The request code passed here only routes the result in the caller. On success, the result
     * code is always GroupDetailsXActivity.REQUEST_GROUPUSERNAME, whatever code was used to start
     * the screen.
     */
    public static void launch(Activity context, String groupid, String name, int code) {
        Intent intent = new Intent();
        intent.setClass(context, ModifyGroupNameActivity.class);
        intent.putExtra("groupId", groupid);
        intent.putExtra("name", name);
        context.startActivityForResult(intent, code);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getStringExtra("groupId");
        name = getIntent().getStringExtra("name");
        userName = DemoHelper.getInstance().getCurrentUserName();
        setContentView(R.layout.activity_modify_name);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("编辑群昵称");
        // Both title-bar sides route to this activity's onClick, which tells them apart by the ids
        // left_layout and right_layout.
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("完成");
        titleBar.getRightLayout().setOnClickListener(this);

        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        // A View holds a single click listener, so the anonymous listener set below replaces this
        // one. Taps on the clear icon therefore run the clear-and-hide code, not onClick.
        iv_xsearch_clear.setOnClickListener(this);
        edit_xsearch.setHint("请输入内容");
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the field has at least one character, and
                // hidden again once it is emptied.
                if (s.length() > 0) {
                    iv_xsearch_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_xsearch_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });
        AppManager.getAppManager().addActivityGroupid(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;

            case R.id.right_layout:
                // The text is trimmed before the empty check and before sending, so
                // whitespace-only input is rejected; its case is kept.
                String name = edit_xsearch.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showToast("请填写内容");
                } else {
                    editMyGroupName(name, groupId);
                }
                break;
            default:
                break;

        }
    }

    /**
     * If no token is stored, no request is sent and no dialog appears, so the tap has no visible
     * effect. Otherwise the loading dialog stays up until onSuccess or onError closes it.
     */
    private void editMyGroupName(final String name, final String group_id) {

        String token = ShareTokenUtils.getToken(ModifyGroupNameActivity.this);
        if (!TextUtils.isEmpty(token)) {

            showLogdingDialog("修改中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestEditMyGroup(token, group_id, name);
            RequestService.getInstance(ModifyGroupNameActivity.this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false declines any cached response, so the result handled in
                    // onSuccess comes from the network.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Only code "200" counts as success. A missing "code" or "message"
                            // throws JSONException, and the user is told the request failed.
                            if ("200".equals(jsonObject.getString("code"))) {
                                // The cache is updated before the result is returned, so screens
                                // that read group member names from GusNCacheManager see the new
                                // name.
                                GusNCacheManager.editGroupUSNName(group_id, userName, name);
                                Intent data = new Intent();
                                data.putExtra("name", name);
                                data.putExtra("userid", userName);
                                // The caller reads the extras "name" (the trimmed text) and
                                // "userid" (the current user name) to update its own list.
                                setResult(GroupDetailsXActivity.REQUEST_GROUPUSERNAME, data);
                                finish();
                            } else {
                                showToast(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("请求失败");
                        }
                    } else {
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A network error only closes the dialog and logs the message. No toast is
                    // shown, and the screen stays open for another try.
                    dismissLogdingDialog();
                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e(TAG, "异常 result:" + ex.getMessage());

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
