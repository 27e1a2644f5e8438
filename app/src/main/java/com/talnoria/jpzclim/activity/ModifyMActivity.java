/*
 * Changes the user's bound mobile number through three chained server calls. sendSms requests a
 * code for the typed number and the selected country code. verifySms then checks the typed code
 * against the data value from that reply. On success, updateMobile saves the number with the
 * stored token and returns it to the caller. sendSmsBean links the steps: it holds the send reply
 * plus the number it was sent to, and confirming is refused until it exists and matches the field.
 * A 60-second countdown after each successful send blocks resending. The country picker changes
 * the area code used by later sends.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.SendSmsBean;
import com.talnoria.jpzclim.bean.UserBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.SmsCheckUtil;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.xheng.country.Country;
import com.xheng.country.PickActivity;
import com.xheng.popup.EasyPopup;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 功能： 修改绑定手机号
 */
public class ModifyMActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ModifyMActivity";
    private TitleBar titleBar;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;       //清除按钮
    /**
     * Read from the launch extra in onCreate, and null if the caller passed none.
     */
    private UserBean.DbBean dbBean = null;

    private ImageView iv_login_code;
    private TextView tv_login_code;
    private TextView tv_login_codename;
    private TextView tv_login_intercode = null; //国际电话区号
    private TextView tv_login_yzm = null;       //获取验证码
    /**
     * Built once in setCodeTime during onCreate and started by sendSms after each successful send,
     * so it must exist before any send can succeed.
     */
    private SmsCheckUtil.TimeCount timeCount;   //计时器
    private SendSmsBean sendSmsBean = null;

    /**
     * Holds the country code as digits without "+", for example "86" or "44". Only "86" triggers
     * the local number-format check before sending.
     */
    private String mobilecode = "86"; //默认为中国区号
    /**
     * Set to false on each countdown tick and back to true when the countdown ends, so at most one
     * code request is allowed per 60 seconds.
     */
    private boolean canSendSms = true;  //初次化验证码可反复点

    private EasyPopup mAbovePop;
    private EditText et_login_code;

    /**
     * SetUserActivity.REQUEST_M is used both as the request code here and as the result code set
     * by updateMobile on success.
     */
    public static void launch(Activity context, UserBean.DbBean dbBean) {
        Intent intent = new Intent();
        intent.setClass(context, ModifyMActivity.class);
        intent.putExtra("UserBean.DbBean", dbBean);
        context.startActivityForResult(intent, SetUserActivity.REQUEST_M);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_mobile);
        dbBean = (UserBean.DbBean) getIntent().getSerializableExtra("UserBean.DbBean");
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("修改绑定手机号");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("完成");
        titleBar.getRightLayout().setOnClickListener(this);

        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        iv_xsearch_clear.setOnClickListener(this);
        edit_xsearch.setHint("请输入手机号");

        et_login_code = findViewById(R.id.et_login_code);
        tv_login_code = findViewById(R.id.tv_login_code);
        tv_login_codename = findViewById(R.id.tv_login_codename);
        iv_login_code = findViewById(R.id.iv_login_code);
        findViewById(R.id.line_login_code).setOnClickListener(this);
        tv_login_intercode = findViewById(R.id.tv_login_intercode);
        tv_login_yzm = findViewById(R.id.tv_login_yzm);
        tv_login_intercode.setOnClickListener(this);
        tv_login_yzm.setOnClickListener(this);
        if (dbBean != null) {
        }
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

        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });

        // Prepares the countdown now, so that sendSms can start it the moment a send succeeds.
        setCodeTime();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;

            case R.id.line_login_code:
                // Request code 111 must match the check in onActivityResult for the picked country
                // to be applied.
                startActivityForResult(new Intent(getApplicationContext(), PickActivity.class), 111);
                break;

            case R.id.right_layout:
                // The checks run in a fixed order: network, code already requested, number
                // unchanged, code typed, number typed. For example, if a code was sent to number A
                // and the field now reads B, the user sees "手机号发生变更!" and no request goes out. The
                // comparison uses untrimmed text, so an added space also counts as a change.
                if (!EaseCommonUtils.isNetWorkConnected(this)) {
                    Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (sendSmsBean == null) {
                    showToast("请先获取验证码");
                    return;
                }
                String name = edit_xsearch.getText().toString();
                String code = et_login_code.getText().toString();
                if (!sendSmsBean.getMobile().equals(name)) {
                    showToast("手机号发生变更!");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    showToast("请填写验证码");
                    return;
                }
                if (TextUtils.isEmpty(name)) {
                    showToast("请输入手机号");
                    return;
                }
                // The data field from the send reply goes to the server together with the typed
                // code. The verified field text is passed on so updateMobile can save it.
                verifySms(sendSmsBean.getData(), code, name);
                break;

            case R.id.tv_login_yzm:
                if (!canSendSms) {
                    showToast("请稍后点击");
                    break;
                }
                String mobile = edit_xsearch.getText().toString();
                if (!TextUtils.isEmpty(mobile)) {
                    // Only numbers for area code 86 are validated locally with ToolsUtils.isPhone.
                    // For any other area code, the number is sent exactly as typed.
                    if ("86".equals(mobilecode)) {
                        if (ToolsUtils.isPhone(mobile)) {
                            sendSms(mobile);
                        } else {
                            showToast("您输入的手机号不正确，请重新输入");
                        }
                    } else {
                        sendSms(mobile);
                    }
                } else {
                    showToast("请输入手机号");
                }
                break;

            default:
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception while parsing the country, such as null data or a bad "country" JSON
        // string, is caught and printed. The previous selection and mobilecode are then kept.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            try {
                Country country = Country.fromJson(data.getStringExtra("country"));

                // A country whose flag is 0 changes nothing, not even mobilecode. For example,
                // code 44 with a flag resource shows "+44" and sets mobilecode to "44".
                if (country.flag != 0) {
                    iv_login_code.setImageResource(country.flag);
                    tv_login_codename.setText(country.name);
                    tv_login_code.setText("+" + country.code);
                    mobilecode = String.valueOf(country.code);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * 获取验证码
     */
    public void sendSms(final String mobile) {

        showLogdingDialog("请求中,请稍后...");
        // The request uses the mobilecode current at tap time, so a country picked after a send
        // does not apply until the next send.
        RequestService.Request req = RequestBuilderUtil.requestsendSms(mobile, mobilecode);
        RequestService.getInstance(ModifyMActivity.this).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                dismissLogdingDialog();
                LogUtils.e(TAG, result);

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String code = jsonObject.getString("code");
                        // Only a "200" reply creates sendSmsBean and starts the countdown. Any
                        // other code is silently ignored, with the dialog already closed, so
                        // confirming still says "请先获取验证码" if no earlier send succeeded.
                        if (code.equals("200")) {
                            Gson gson = new Gson();
                            // Each successful send replaces the previous bean. Verification
                            // therefore always uses the latest data value and the last number a
                            // code was sent to.
                            sendSmsBean = gson.fromJson(result, SendSmsBean.class);
                            sendSmsBean.setMobile(mobile);
                            timeCount.start();//开始计时
                        }
                    } catch (JSONException e) {
                        dismissLogdingDialog();
                        e.printStackTrace();
                    }
                } else {
                    dismissLogdingDialog();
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
                dismissLogdingDialog();
            }

            @Override
            public void onFinished() {

            }
        });

    }

    private void setCodeTime() {
        try {
            // The countdown runs 60000 ms in 1000 ms steps. The label uses integer seconds, so
            // 59500 ms remaining shows "59秒后重新发送".
            timeCount = new SmsCheckUtil.TimeCount(60000, 1000) {
                @Override
                public void myTick(long millisUntilFinished) {
                    try {
                        if (tv_login_yzm != null) {
                            canSendSms = false;
                            // Disabling the view also stops click events from reaching the canSendSms
                            // check.
                            tv_login_yzm.setClickable(false);
                            tv_login_yzm.setText(millisUntilFinished / 1000 + "秒后重新发送");
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                }

                @Override
                public void myFinish() {
                    try {
                        if (tv_login_yzm != null) {
                            // Resending is allowed again, and the label changes to invite a new
                            // request.
                            canSendSms = true;
                            tv_login_yzm.setText("重新获取验证码");
                            tv_login_yzm.setClickable(true);
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }


                }
            };
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * 验证验证码
     */
    public void verifySms(String data, final String code, final String mobile) {
        showLogdingDialog("请求中,请稍后...");
        // Only the send reply's data and the typed code go into the verification request. The
        // mobile number is not part of it.
        RequestService.Request req = RequestBuilderUtil.requestVerifySms(data, code);
        RequestService.getInstance(ModifyMActivity.this).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            // On success the loading dialog is left open here. updateMobile shows its own dialog
            // and closes it when the update finishes.
            @Override
            public void onSuccess(String result) {
                LogUtils.e(TAG, result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A JSON error or empty reply ends the chain here with the dialog closed,
                        // and updateMobile is not called.
                        String code = jsonObject.getString("code");
                        if ("200".equals(code)) {
                            updateMobile(mobile);
                        } else {
                            dismissLogdingDialog();
                            showToast(jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        dismissLogdingDialog();
                        e.printStackTrace();
                    }
                } else {
                    dismissLogdingDialog();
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
                dismissLogdingDialog();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Updates the bound mobile to the verified number. With no stored token it only closes the
     * loading dialog.
     */
    private void updateMobile(final String mobile) {
        String token = ShareTokenUtils.getToken(ModifyMActivity.this);
        if (!TextUtils.isEmpty(token)) {
            showLogdingDialog("修改中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestUpMobile(token, mobile);
            RequestService.getInstance(ModifyMActivity.this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Only a "200" reply returns to the caller. The new number goes in the
                            // "name" extra under result code SetUserActivity.REQUEST_M.
                            if ("200".equals(jsonObject.getString("code"))) {
                                Intent intent = new Intent();
                                intent.putExtra("name", mobile);
                                setResult(SetUserActivity.REQUEST_M, intent);
                                finish();
                            } else {
                                showToast(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            // A malformed reply here is only printed, with no toast, and the
                            // screen stays open with the dialog already closed.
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
                    dismissLogdingDialog();
                }

                @Override
                public void onFinished() {

                }
            });

        } else {
            // Closes the dialog that verifySms left open, since no update request is made without
            // a token.
            dismissLogdingDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its callbacks stop changing tv_login_yzm and canSendSms once
        // the activity is destroyed.
        if (timeCount != null) timeCount.cancel();
    }
}
