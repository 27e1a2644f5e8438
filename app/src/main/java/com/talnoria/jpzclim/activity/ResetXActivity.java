/*
 * Lets the user set a new password. onCreate reads an optional serialized DbBean from the launch
 * intent and shows its id card. The title bar's right action checks the two password fields, and
 * setpass sends the value with the stored token through RequestService. The screen closes when the
 * JSON answer carries code "200". Otherwise it shows the server's message or a generic failure
 * toast. The loading dialog opened before the request is dismissed in onSuccess and onError.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chatuidemo.ui.BaseActivity;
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

//修改密码
public class ResetXActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Password reset screen. The caller may pass a DbBean so its id card is shown above the two
     * password fields.
     */
    private static final String TAG = "ResetXActivity";
    private TitleBar titleBar;
    private EditText et_reset_newpass;
    private EditText et_reset_newpasstwo;
    private TextView et_reset_num;
    private UserBean.DbBean dbBean=null;
    /**
     * The bean is stored under the key "UserBean.DbBean", and onCreate reads that same key, so the
     * two must change together. It has to stay Serializable because onCreate reads it back with
     * getSerializableExtra.
     */
    public static void launch(Activity context, UserBean.DbBean dbBean) {
        Intent intent = new Intent();
        intent.setClass(context, ResetXActivity.class);
        intent.putExtra("UserBean.DbBean", dbBean);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the screen was started without this extra, dbBean stays null, and the id card check
        // below skips it.
        dbBean = (UserBean.DbBean) getIntent().getSerializableExtra("UserBean.DbBean");
        setContentView(R.layout.activity_xreset);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("重置密码");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("完成");
        // The right "完成" action is the submit button. onClick tells it apart from the back action
        // by the ids left_layout and right_layout.
        titleBar.getRightLayout().setOnClickListener(this);
        et_reset_num = findViewById(R.id.et_reset_num);
        et_reset_newpass = findViewById(R.id.et_reset_newpass);
        et_reset_newpasstwo = findViewById(R.id.et_reset_newpasstwo);
        // The id card is optional. With no bean or an empty id card, the field keeps its layout
        // default.
        if (dbBean!=null&&!TextUtils.isEmpty(dbBean.getId_card())){
            et_reset_num.setText(dbBean.getId_card());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                // The passwords are compared exactly, with no trimming. So "abc " and "abc" count
                // as different, and a field holding only spaces passes the empty check.
                String pass= et_reset_newpass.getText().toString();
                String passtwo=et_reset_newpasstwo.getText().toString();
                // Checks run in order: password empty, confirmation empty, then mismatch. Only the
                // first failing check shows a toast.
                if (TextUtils.isEmpty(pass)){
                    showToast("请填写密码");
                    return;
                }
                if (TextUtils.isEmpty(passtwo)){
                    showToast("再次填写确认");
                    return;
                }
                if (!pass.equals(passtwo)){
                    showToast("两次填写密码不一致");
                    return;
                }
                // Both fields are equal at this point, so sending the confirmation is the same as
                // sending the first entry.
                setpass(passtwo);
                break;
        }
    }

    //设置新密码
    public void setpass(String pass) {
        // Nothing happens without a stored token.
        String token= ShareTokenUtils.getToken(this);
        if (!TextUtils.isEmpty(token)){
            showLogdingDialog("设置中,请稍后...");
            // Only the token and the new password go into the request. The id card shown on screen
            // is display only.
            RequestService.Request request= RequestBuilderUtil.requestSetPass(token,pass);
            RequestService.getInstance(this).requestData(request, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    // The dialog is dismissed before any parsing, so every path below leaves no
                    // dialog behind, including a JSONException.
                    dismissLogdingDialog();
                    LogUtils.e(TAG,result);
                    if (!TextUtils.isEmpty(result)){
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Error text is read from "message" here, whereas ReportActivity reads
                            // "msg". A missing key throws JSONException, which shows 请求失败.
                            jsonObject.getString("code");
                           // getString turns a numeric value into text, so both 200 and "200" from
                           // the server match here.
                           if ("200".equals(jsonObject.getString("code"))){
                               showToast("设置成功");
                               finish();
                           }else{
                               showToast(jsonObject.getString("message"));
                           }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("请求失败");
                        }
                    }else{
                        // An empty body counts as a failure here and shows a toast, while the
                        // screen stays open.
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A network error only dismisses the dialog and logs the message. The user
                    // sees no toast and can tap 完成 again.
                    dismissLogdingDialog();
                    if (ex!=null&&!TextUtils.isEmpty(ex.getMessage())){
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
