/*
 * Runs phone-number sign-up: the user picks a country dialling code, asks for an SMS code, then
 * submits the code and a password. Tapping tv_register_yzm calls sendSms, which keeps the returned
 * SendSmsBean and starts a 60 second resend countdown. Tapping btn_xregister calls verifySms with
 * the bean's session id; a "200" reply chains into register(mobile, pass), which stores the token
 * and user id and hands the reply to loginHuanxin. loginHuanxin logs into the Hyphenate chat
 * client, then opens MainXActivity and closes the login screens. The loading dialog opened by
 * verifySms stays up across these chained requests and is closed at each failure branch or after
 * chat login.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.db.DemoDBManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.exceptions.HyphenateException;
import com.talnoria.jpzclim.MainXActivity;
import com.talnoria.jpzclim.MyApplication;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.LoginBean;
import com.talnoria.jpzclim.bean.SendSmsBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.SmsCheckUtil;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.vondear.rxtools.RxBarTool;
import com.xheng.country.Country;
import com.xheng.country.PickActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class RegisterXActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = "RegisterXActivity";
    private TextView tv_register_intercode = null;
    private ImageView iv_register_code = null;
    private TextView tv_register_codename =null;
    private TextView tv_register_yzm =null;
    private EditText et_register_pass = null;
    private EditText et_register_mobile;
    private EditText et_register_code;
    /**
     * Null until an SMS send succeeds. It then holds the server session id (getData) that
     * verifySms needs and the mobile the code went to, so a number edited afterwards is caught
     * before verification.
     */
    private SendSmsBean sendSmsBean = null;
    private RelativeLayout left_layout = null;
    /**
     * Built once by setCodeTime in onCreate, started after each successful send, and cancelled in
     * onDestroy.
     */
    private SmsCheckUtil.TimeCount timeCount;
    /**
     * Dialling code as digits only, with no plus sign, defaulting to "86". It is replaced by the
     * country picker result, sent with the SMS request, and decides whether the local phone-format
     * check applies.
     */
    private String nationcode = "86";
    /**
     * False for as long as the resend countdown is ticking and set back to true when it finishes;
     * the send-code click reads it.
     */
    private boolean canSendSms = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on API 26 and above: the no-title call is made before setContentView, and the
        // transparent status bar is applied after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RxBarTool.setNoTitle(this);
        }
        setContentView(R.layout.activity_xregister);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RxBarTool.setTransparentStatusBar(this);
        }
        left_layout =  findViewById(R.id.left_layout);
        left_layout.setOnClickListener(this);

        et_register_mobile = findViewById(R.id.et_register_mobile);
        et_register_pass = findViewById(R.id.et_register_pass);
        et_register_code =  findViewById(R.id.et_register_code);
        TextView tv_login_top = findViewById(R.id.tv_login_top);

        TextView title =  findViewById(R.id.title);
        title.setText("注册");

        tv_register_intercode =  findViewById(R.id.tv_register_intercode);
        tv_register_codename  =  findViewById(R.id.tv_register_codename);
        iv_register_code = findViewById(R.id.iv_register_code);
        tv_register_yzm = findViewById(R.id.tv_register_yzm);
        tv_register_yzm.setOnClickListener(this);
        findViewById(R.id.line_register_code).setOnClickListener(this);
        findViewById(R.id.btn_xregister).setOnClickListener(this);

      // Must run before any send can succeed, because the sendSms success path calls
      // timeCount.start() without a null check.
      setCodeTime();

        // tv_login_top acts as a spacer whose height is set to the bar height from
        // ShareTokenUtils, and it is hidden when that height is 0 or less. Any exception while
        // resizing is printed and otherwise ignored.
        int height = ShareTokenUtils.getBarHeight(mActivity);
        try {
            if (height > 0) {
                tv_login_top.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = tv_login_top.getLayoutParams();
                lp.height = height;
            } else {
                tv_login_top.setVisibility(View.GONE);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 注册
     *
     * @param view
     */
    public void register(View view) {
        final String username = "";
        final String pwd = "";
        if (TextUtils.isEmpty(username)) {
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            return;
        }

        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.Is_the_registered));
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // call method in SDK
                    EMClient.getInstance().createAccount(username, pwd);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!RegisterXActivity.this.isFinishing())
                                pd.dismiss();
                            // save current user
                            DemoHelper.getInstance().setCurrentUserName(username);
                            Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.Registered_successfully),
                                            Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        }
                    });
                } catch (final HyphenateException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!RegisterXActivity.this.isFinishing())
                                pd.dismiss();
                            int errorCode = e.getErrorCode();
                            if (errorCode == 2) {
                                Toast.makeText(getApplicationContext(),
                                               getResources().getString(R.string.network_anomalies),
                                                Toast.LENGTH_SHORT).show();
                            } else if (errorCode == 203) {
                                Toast.makeText(getApplicationContext(),
                                               getResources().getString(R.string.User_already_exists),
                                                Toast.LENGTH_SHORT).show();
                            } else if (errorCode == EMError.USER_AUTHENTICATION_FAILED) {
                                Toast.makeText(getApplicationContext(),
                                               getResources().getString(R.string.registration_failed_without_permission),
                                                Toast.LENGTH_SHORT).show();
                            } else if (errorCode == EMError.USER_ILLEGAL_ARGUMENT) {
                                Toast.makeText(getApplicationContext(),
                                               getResources().getString(R.string.illegal_user_name),
                                                Toast.LENGTH_SHORT).show();
                            } else if (errorCode == 4) {
                                Toast.makeText(RegisterXActivity.this,
                                                getResources().getString(R.string.register_exceed_service_limit),
                                                Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                               getResources().getString(R.string.Registration_failed),
                                                Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id: back, submit registration, open the country picker,
        // or request an SMS code.
        switch (v.getId()) {
            case R.id.left_layout: {
                finish();
                break;
            }
            case R.id.btn_xregister: {
                // The checks run in a fixed order and stop at the first failure. A code must have
                // been requested, the typed mobile must equal the one it was sent to, and then the
                // code, mobile and password must each be non-empty.
                if (sendSmsBean == null) {
                    showToast("请先获取验证码");
                    break;
                }
                String mobile = et_register_mobile.getText().toString();
                String code = et_register_code.getText().toString();
                String pass = et_register_pass.getText().toString();
                if (!sendSmsBean.getMobile().equals(mobile)) {
                    showToast("手机号发生变更!");
                    break;
                }
                if (TextUtils.isEmpty(code)) {
                    showToast("请填写验证码");
                    break;
                }
                if (TextUtils.isEmpty(mobile)) {
                    showToast("请输入手机号");
                    break;
                }
                if (TextUtils.isEmpty(pass)) {
                    showToast("请填写密码");
                    break;
                }
                // Passes the session id returned by the send request together with the code the
                // user typed. The mobile and password are carried along for the registration call
                // that follows a successful check.
                verifySms(sendSmsBean.getData(), code, mobile, pass);
                break;
            }
            case R.id.line_register_code: {
                // Request code 111 is the one onActivityResult matches when the picker returns.
                startActivityForResult(new Intent(getApplicationContext(), PickActivity.class), 111);
                break;
            }
            case R.id.tv_register_yzm: {
                // Blocks repeat sends while the countdown runs, on top of the view being set
                // unclickable.
                if (!canSendSms) {
                    showToast("请稍后点击");
                    break;
                }
                String mobile = et_register_mobile.getText().toString();
                if (!TextUtils.isEmpty(mobile)) {
                    // Only the default "86" code is checked with ToolsUtils.isPhone; a number
                    // under any other code is sent as typed.
                    if ("86".equals(nationcode)) {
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
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the country as a JSON string extra "country". A flag of 0 leaves the
        // previous selection in place, and any exception, such as a null intent, is printed and
        // ignored.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            try {
                Country country = Country.fromJson(data.getStringExtra("country"));
                if (country.flag != 0) {
                    iv_register_code.setImageResource(country.flag);
                    tv_register_codename.setText(country.name);
                    // The label gets a "+" prefix while nationcode keeps digits only. For example,
                    // code 44 shows "+44" and stores "44".
                    tv_register_intercode.setText("+" + country.code);
                    nationcode = String.valueOf(country.code);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a loading dialog and posts the mobile and nationcode. onCache returns false here and
     * in the other two requests, so a cached response is not taken as the result.
     */
    public void sendSms(final String mobile) {
        showLogdingDialog("发送中,请稍后...");
        RequestService.Request req = RequestBuilderUtil.requestsendSms(mobile, nationcode);
        RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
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
                        JSONObject jsonObject1 = new JSONObject(result);
                        // The code field is compared as a string. On "200" the reply is parsed
                        // into SendSmsBean, stamped with the mobile it was sent to, and the
                        // countdown starts; any other code shows the server's message.
                        if (jsonObject1.getString("code").equals("200")) {
                            Gson gson = new Gson();
                            sendSmsBean = gson.fromJson(result, SendSmsBean.class);
                            sendSmsBean.setMobile(mobile);
                            timeCount.start();
                        } else {
                            showToast(jsonObject1.getString("message"));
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
            // Counts down 60000 ms in 1000 ms ticks. Each tick shows whole seconds left by integer
            // division, so 59400 ms remaining displays "59秒后重新发送".
            timeCount = new SmsCheckUtil.TimeCount(60000, 1000) {
                @Override
                public void myTick(long millisUntilFinished) {
                    try {
                        if (tv_register_yzm != null) {
                            // canSendSms stays false for the whole countdown, and the send-code click
                            // checks it in addition to the view being made unclickable.
                            canSendSms = false;
                            tv_register_yzm.setClickable(false);
                            tv_register_yzm.setText((millisUntilFinished / 1000) + "秒后重新发送");
                            // Also makes the dialling-code label visible on every tick.
                            tv_register_intercode.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void myFinish() {
                    try {
                        if (tv_register_yzm != null) {
                            canSendSms = true;
                            tv_register_yzm.setText("重新获取验证码");
                            tv_register_yzm.setClickable(true);
                            tv_register_yzm.setVisibility(View.VISIBLE);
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
     * Opens the "注册中" dialog, which is not closed on success, since register and loginHuanxin
     * continue under it. Each failure branch here closes it.
     */
    public void verifySms(String session_id, final String code, final String mobile, final String pass) {
        showLogdingDialog("注册中,请稍后...");
        RequestService.Request req = RequestBuilderUtil.requestVerifySms(session_id, code);
        RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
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
                        if ("200".equals(jsonObject1.getString("code"))) {

                            // Verification passed: the dialog is left open and the typed mobile
                            // and password go to the registration request.
                            register(mobile, pass);

                        } else {
                            dismissLogdingDialog();
                            showToast(jsonObject1.getString("message"));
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
     * Posts the mobile and password to the registration endpoint. It opens no dialog of its own
     * and relies on the one verifySms showed.
     */
    public void register(final String mobile, final String pass) {
        RequestService.Request req = RequestBuilderUtil.requestRegisterNew(mobile, pass);
        RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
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
                        if ("200".equals(jsonObject1.getString("code"))) {
                            Gson gson = new Gson();
                            LoginBean loginBean = gson.fromJson(result, LoginBean.class);
                            // The token and the username-as-user-id are saved only when the reply
                            // has data. loginHuanxin is called either way and itself closes the
                            // dialog and returns when the bean or its data is null.
                            if (loginBean != null && loginBean.getData() != null) {
                                ShareTokenUtils.putToken(RegisterXActivity.this, loginBean.getData().getToken());
                                ShareTokenUtils.putUserId(RegisterXActivity.this, loginBean.getData().getUsername());
                            }
                            loginHuanxin(loginBean);


                        } else {
                            dismissLogdingDialog();
                            showToast(jsonObject1.getString("message"));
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
     * Set to true just before the chat login; the login error callback does nothing when it is
     * false.
     */
    private boolean progressShow;

    /**
     * Logs into the chat client with the username and password from the registration reply, not
     * the values typed on screen. Empty values close the dialog and show a toast instead.
     */
    private void loginHuanxin(LoginBean loginBean) {
        if (loginBean == null || loginBean.getData() == null) {
            dismissLogdingDialog();
            return;
        }
        final String currentUsername = loginBean.getData().getUsername();
        final String currentPassword = loginBean.getData().getPassword();
        if (TextUtils.isEmpty(currentUsername)) {
            dismissLogdingDialog();
            Toast.makeText(this, R.string.User_name_cannot_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(currentPassword)) {
            dismissLogdingDialog();
            Toast.makeText(this, R.string.Password_cannot_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        progressShow = true;

        // close the DemoDB before login
        DemoDBManager.getInstance().closeDB();

        // reset current user name before login
        DemoHelper.getInstance().setCurrentUserName(currentUsername);
        final long start = System.currentTimeMillis();
        // call login method
        Log.d(TAG, "EMClient.getInstance().login");
        // On success, loads local groups and conversations, updates the push nickname from
        // MyApplication.currentUserNick, closes the dialog if this activity is alive and it is
        // showing, starts a profile fetch, and moves on to the main screen.
        EMClient.getInstance().login(currentUsername, currentPassword, new EMCallBack() {

            @Override
            public void onSuccess() {
                Log.d(TAG, "login: onSuccess");

                // ** manually load all local groups and conversation
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();

                // update current user's push nickname
                boolean updatenick =
                        EMClient.getInstance()
                                .pushManager()
                                .updatePushNickname(MyApplication.currentUserNick.trim());
                // A failed nickname update is only logged and does not stop the move to the main
                // screen.
                if (!updatenick) {
                    Log.e("LoginXActivity", "update current user nick fail");
                }

                if (!RegisterXActivity.this.isFinishing() && ismShowing()) {
                    dismissLogdingDialog();
                }

                DemoHelper.getInstance().getUserProfileManager().asyncGetCurrentUserInfo();

                // Closes the three login screens through AppManager, so pressing back from
                // MainXActivity does not return to them.
                AppManager.getAppManager().finishActivity(WeLoginActivity.class);
                AppManager.getAppManager().finishActivity(LoginXMsgActivity.class);
                AppManager.getAppManager().finishActivity(LoginXActivity.class);
                Intent intent = new Intent(RegisterXActivity.this, MainXActivity.class);
                startActivity(intent);
                finish();

            }

            @Override
            public void onProgress(int progress, String status) {
                Log.d(TAG, "login: onProgress");
            }

            @Override
            public void onError(final int code, final String message) {
                Log.d(TAG, "login: onError: " + code);
                if (!progressShow) {
                    return;
                }
                // Failure is handled on the UI thread. It closes the dialog, logs the chat client
                // out, and clears the token stored after registration, so the user has to log in
                // again.
                runOnUiThread(
                        new Runnable() {
                            public void run() {
                                dismissLogdingDialog();
                                DemoHelper.getInstance().logout(false, null);
                                ShareTokenUtils.setCleanToken(RegisterXActivity.this);
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.Login_failed) + "重新登录", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its tick and finish callbacks no longer run after the activity is
        // destroyed.
        if (timeCount != null) timeCount.cancel();
    }
}
