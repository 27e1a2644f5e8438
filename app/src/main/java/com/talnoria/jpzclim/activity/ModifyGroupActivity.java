/*
 * Lets the user change a group's nickname. launch() starts the screen for a result with the group
 * id and name, and onCreate looks up the EMGroup in the chat client. The right title-bar button
 * validates the text and sends a group-edit request with the stored token. On a "200" reply the
 * new name goes into UserCacheManager and GroupListManager, a result is set, and the screen
 * finishes. A clear icon appears only while the field has text.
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

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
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
 * 修改群昵称
 *
 */
public class ModifyGroupActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ModifyGroupActivity";
    private TitleBar titleBar;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    private String groupId = "";
    private String groupname = "";
    private EMGroup group = null;

    /**
     * REQUEST_GROUPNAME is used here as the request code and later in setResult as the result
     * code. The caller must be an Activity because startActivityForResult is called on it.
     */
    public static void launch(Activity context,String groupId,String groupname) {
        Intent intent = new Intent();
        intent.setClass(context, ModifyGroupActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupname", groupname);
        context.startActivityForResult(intent, GroupDetailsXActivity.REQUEST_GROUPNAME);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupId=getIntent().getStringExtra("groupId");
        groupname=getIntent().getStringExtra("groupname");
        // group is null when the chat client has no local record of this id; the done button then
        // does nothing.
        group = EMClient.getInstance().groupManager().getGroup(groupId);

        setContentView(R.layout.activity_modify_name);

        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("群昵称");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("完成");
        titleBar.getRightLayout().setOnClickListener(this);


        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        iv_xsearch_clear.setOnClickListener(this);
        edit_xsearch.setHint("请填写群昵称");

        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is visible for any non-empty text and hidden once the field is
                // emptied.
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

        // This replaces the listener set on the same view a few lines above. A tap on the clear
        // icon therefore empties the field and hides the keyboard instead of reaching onClick.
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
        switch (v.getId()){
            case R.id.left_layout://返回
                finish();
                break;
            case R.id.right_layout://修改
                // The group nickname is trimmed before the empty check, the request and both
                // cache writes, so whitespace-only text is rejected; its case is kept.
                String name = edit_xsearch.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showToast("请填写内容");
                    return;
                }

                // A null group means a valid name is accepted but no request is made and no
                // message is shown.
                if (group != null){
                    editGroupName(name,group.getGroupId());
                }
                break;
        }
    }

    /**
     * 修改群昵称
     */
    private void editGroupName(String name,String groupid) {
        //开始修改
        String token = ShareTokenUtils.getToken(this);
        // groupid is group.getGroupId(), and the request and the user cache are keyed by it.
        // With no stored token nothing is sent and no message is shown.
        if (!TextUtils.isEmpty(token)){
            showLogdingDialog("修改中,请稍后");
            RequestService.Request req=RequestBuilderUtil.requestGroupEdit(token,groupid,name,"");
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    // The dialog is closed before the reply is examined, so every onSuccess path,
                    // including parse failures, leaves it closed.
                    dismissLogdingDialog();
                    LogUtils.e(TAG,result);
                    if(!TextUtils.isEmpty(result)){
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Only a "200" code updates the caches and closes the screen; any
                            // other code shows the server's message and keeps the screen open for
                            // another try.
                            if("200".equals(jsonObject.getString("code"))) {
                                //保存信息
                                UserCacheManager.saveGroup(groupid,name);

                                // 修改群list
                                GroupListManager.editGroupUSNName(groupId,name);

                                Intent intent = new Intent();
                                // The result intent carries no data.
                                setResult(GroupDetailsXActivity.REQUEST_GROUPNAME, intent);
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
