/*
 * Shows a group's notice and lets group admins or managers publish a new one. onCreate takes the
 * group id from the intent and starts two independent requests. updata loads the current notice
 * into both the read-only text view and the edit box. updateList fetches group details and, from
 * the role flags, shows one of the two views and wires the title bar's "发布" button. Pressing that
 * button sends the edit box text through editdata, which closes the screen once the server answers
 * code "200"; every request needs a saved token, and without one nothing is sent.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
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

public class GroupNoticeActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "GroupNoticeActivity";

    private String groupId = "";
    private TitleBar titleBar;

    /**
     * Opens the notice screen through startActivityForResult with num as the request code, so the
     * caller's onActivityResult sees num when this screen finishes.
     */
    public static void  launch(Activity context, String groupId,int num){
        Intent  intent = new Intent();
        intent.setClass(context, GroupNoticeActivity.class);
        intent.putExtra("groupId",groupId);
        context.startActivityForResult(intent,num);
    }

    private TextView tv_groupnotice = null;
    private EditText edit_groupnotice = null;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id comes from the "groupId" extra that launch sets; if the extra is absent it is
        // null, which updata passes to its request unchanged while updateList refuses to send.
        groupId = getIntent().getStringExtra("groupId");
        setContentView(R.layout.activity_groupnotice);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("群公告");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        tv_groupnotice = findViewById(R.id.tv_groupnotice);
        edit_groupnotice = findViewById(R.id.edit_groupnotice);

        // The two requests may answer in either order. updata only sets text and updateList only
        // sets visibility and the publish button, so neither depends on the other having finished.
        updata(groupId);
        updateList(groupId);
        AppManager.getAppManager().addActivityGroupid(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_layout:
                finish();
                break;
            // This case is reached only after updateList has attached this listener for an admin
            // or manager.
            case R.id.right_layout:
                String msg = edit_groupnotice.getText().toString();
                // Only null or zero-length text is skipped, silently and with no request; a box
                // holding "   " passes this check and is sent as the notice.
                if(!TextUtils.isEmpty(msg)){
                    editdata(groupId,msg);
                }
                break;
        }
    }

    /**
     * Loads the group's current notice. With no token nothing is sent and no loading dialog
     * appears.
     */
    private void updata(String  groupid){
        String token = ShareTokenUtils.getToken(this);
        if(!TextUtils.isEmpty(token)){
            showLogdingDialog("加载中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestGetNotice(token,groupid);
            // Returning false from onCache declines any cached copy, so the notice shown comes
            // from the network reply.
            RequestService.getInstance(GroupNoticeActivity.this).requestData(req, new Callback.CacheCallback<String>() {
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
                            JSONObject jsonObject1 = new JSONObject(result);
                            // getString turns a numeric code into text, so both {"code":200} and
                            // {"code":"200"} pass. A reply without "code" throws JSONException,
                            // which is only printed, so no toast appears.
                            if("200".equals(jsonObject1.getString("code"))){
                                // A 200 reply with no "notice" key also ends in the JSONException
                                // handler, leaving both views as the layout set them.
                                String msg = jsonObject1.getString("notice");
                                try {
                                    // An empty notice leaves both views unchanged rather than
                                    // clearing them.
                                    if(!TextUtils.isEmpty(msg)){
                                        tv_groupnotice.setText(msg);
                                        edit_groupnotice.setText(msg);
                                        // Puts the cursor after the loaded text so typing
                                        // continues from the end of the existing notice.
                                        edit_groupnotice.setSelection(edit_groupnotice.getText().length());
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }else{
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        showToast("请求失败");
                    }
                }
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // The dialog closes on both success and error; a failure is logged only, with
                    // no toast to the user.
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
    /**
     * Publishes notice as the new notice for the group. On success the screen finishes without
     * setResult, so the caller receives RESULT_CANCELED with no data.
     */
    private void editdata(String  groupid,String notice){
        String token = ShareTokenUtils.getToken(this);
        if(!TextUtils.isEmpty(token)){
            showLogdingDialog("修改中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestEditNotice(token,groupid,notice);
            RequestService.getInstance(GroupNoticeActivity.this).requestData(req, new Callback.CacheCallback<String>() {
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
                            JSONObject jsonObject1 = new JSONObject(result);
                            // Only code "200" closes the screen; any other code shows the server's
                            // message and keeps the typed text in the edit box so it can be sent
                            // again.
                            if("200".equals(jsonObject1.getString("code"))){
                                showToast("发布成功");
                                finish();
                            }else{
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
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


    public void updateList(String groupid) {
        // Uses mActivity from BaseActivity for the token and the request, and unlike updata also
        // requires a non-empty group id before sending.
        String token = ShareTokenUtils.getToken(mActivity);
        if (!TextUtils.isEmpty(token)  && !TextUtils.isEmpty(groupid)) {
            RequestService.Request req = RequestBuilderUtil.requestGroupDetail(token, groupid);
            RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            // The reply is parsed twice: first as a JSONObject to check "code",
                            // then in full by Gson into GroupWebBean to read the role flags.
                            if ("200".equals(jsonObject1.getString("code"))) {
                                Gson gson = new Gson();
                                GroupWebBean groupWebBean = gson.fromJson(result, GroupWebBean.class);
                                if (groupWebBean != null) {
                                    if (groupWebBean.getData() != null) {
                                        // With isadmin false and ismanager false the text view
                                        // shows and the edit box hides; if either flag is true the
                                        // edit box shows and the publish button is wired up.
                                        if (!groupWebBean.getData().getIsadmin() && !groupWebBean.getData().getIsmanager()){
                                            edit_groupnotice.setVisibility(View.GONE);
                                            tv_groupnotice.setVisibility(View.VISIBLE);
                                        }else{
                                            titleBar.setRightTv("发布");
                                            // This is the only place the right layout gets a click
                                            // listener, so for ordinary members the title bar's
                                            // right side does nothing.
                                            titleBar.getRightLayout().setOnClickListener(GroupNoticeActivity.this);
                                            edit_groupnotice.setVisibility(View.VISIBLE);
                                            tv_groupnotice.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            } else {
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
                    // This request shows no loading dialog, so the error path has none to close.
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
