/*
 * Lets the user change the name shown for a given user in a group, then hands the new name back to
 * the screen that opened it. launch starts it for a result with the group ID, user ID and current
 * name. Tapping the right title-bar button trims the input, rejects empty text, and sends an edit
 * request with the stored token. When the server returns code 200, it sends a broadcast, updates
 * the local group cache and returns the name as a result before closing.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.Context;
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
import com.talnoria.jpzclim.cache.GroupCacheUtil;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class EditGroupNameActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "EditGroupNameActivity";
    private TitleBar titleBar;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    private String groupId = "";
    private String userId = "";
    private String name = "";

    /**
     * num is the request code. The reply comes back with result code
     * GroupDetailsXActivity.REQUEST_GROUPUSERNAME and the new name under "name". A plain Context
     * cannot be used here, because startActivityForResult needs an Activity.
     */
    public static void launch(Activity context, String groupId, String userid, String name, int num) {
        Intent intent = new Intent();
        intent.setClass(context, EditGroupNameActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("userId", userid);
        intent.putExtra("name", name);
        context.startActivityForResult(intent, num);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getStringExtra("groupId");
        userId = getIntent().getStringExtra("userId");
        name = getIntent().getStringExtra("name");
        setContentView(R.layout.activity_modify_name);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("修改昵称");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("完成");
        titleBar.getRightLayout().setOnClickListener(this);

        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        iv_xsearch_clear.setOnClickListener(this);
        edit_xsearch.setHint("请填写昵称");
        // Prefills the current name and puts the cursor after it so typing appends to it.
        if (!TextUtils.isEmpty(name)) {
            try {
                edit_xsearch.setText(name);
                edit_xsearch.setSelection(edit_xsearch.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The watcher is added after the prefill above, so setting that text does not fire it; the
        // clear icon's first visibility comes from the layout.
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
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
        // This listener replaces the one set earlier to this activity, so clicks on the clear icon
        // never reach onClick.
        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_xsearch.getText().clear();
                //隐藏软键盘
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
                // Input is trimmed before it is checked and sent, so whitespace-only input is
                // rejected; its case is kept.
                String name = edit_xsearch.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showToast("请填写内容");
                    return;
                }
                // If either ID is missing, nothing happens and no message is shown.
                if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(userId)) {
                    editGroupName(name, groupId, userId);
                }
                break;
        }
    }

    private void editGroupName(final String name, final String groupid, final String userid) {
        // Without a stored token no request is made and no dialog or message appears.
        String token = ShareTokenUtils.getToken(this);
        if (!TextUtils.isEmpty(token)) {
            showLogdingDialog("修改中,请稍后");
            // The builder takes token, group, name, user, which differs from this method's
            // parameter order.
            RequestService.Request req = RequestBuilderUtil.requestEditGroupName(token, groupid, name, userid);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false means a cached response is not used as the result.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    // The loading dialog is dismissed first on both success and error, so it never
                    // stays up after a reply.
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            // A numeric 200 also matches, because getString converts the number to
                            // text. A reply with no code throws, the catch only prints it, and the
                            // screen stays open.
                            String code = jsonObject1.getString("code");
                            if ("200".equals(code)) {
                                // Broadcast, cache update and result are all done before finish,
                                // so the caller and other listeners see the new name once this
                                // screen closes.
                                setQunName(EditGroupNameActivity.this);
                                GroupCacheUtil.I().editGroupName(groupid, userid, name);
                                Intent data = new Intent();
                                data.putExtra("name", name);
                                setResult(GroupDetailsXActivity.REQUEST_GROUPUSERNAME, data);
                                finish();
                            } else {
                                // The server's message is shown as is; if it has none, getString
                                // throws and the catch only prints it.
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
                public void onError(Throwable ex, boolean isOnCallback) {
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

    private void setQunName(Context context) {
        try {
            // The broadcast carries only the action and no extras, so receivers learn that a name
            // changed but not which one or its new value.
            Intent intent = new Intent("GroupDetails.OTHERNAME");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
