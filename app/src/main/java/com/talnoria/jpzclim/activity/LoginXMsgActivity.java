/*
 * Drives an SMS-code login screen. If a saved token exists and the chat client already reports a
 * logged-in user, it jumps straight to the main screen; otherwise it builds the form, asks for
 * storage permission, checks for an app update and listens for finished downloads. Login runs as a
 * fixed chain. sendSms stores the server reply in sendSmsBean and starts a 60-second countdown.
 * The login button then passes that reply's data and the typed code to verifySms. A "200" reply
 * calls login, which saves token and user id and hands the LoginBean to loginHuanxin, which signs
 * in to the chat client and opens MainXActivity. The country picker result sets mobilecode, which
 * is sent with the SMS request and decides whether the number's format is checked locally.
 */
package com.talnoria.jpzclim.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.db.DemoDBManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ServiceCheckActivity;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EasePhoneInfo;
import com.talnoria.jpzclim.MainXActivity;
import com.talnoria.jpzclim.MyApplication;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.LoginBean;
import com.talnoria.jpzclim.bean.SendSmsBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.ImPhoneNum;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.SmsCheckUtil;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.vondear.rxtools.RxAppTool;
import com.vondear.rxtools.RxBarTool;
import com.vondear.rxtools.model.Banbeiinfo;
import com.xheng.country.Country;
import com.xheng.country.PickActivity;
import com.xheng.xoss.UpdateBroadcastReceiver;
import com.xheng.xoss.UpdateUtil;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class LoginXMsgActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginXMsgActivity";
    /**
     * Set to true just before the chat-client login starts; the login error callback returns
     * without doing anything while it is still false.
     */
    private boolean progressShow;
    /**
     * True only when onCreate forwarded straight to the main screen; onResume returns early on it.
     */
    private boolean autoLogin = false;
    private TextView tv_login_yzm = null;
    /**
     * Parsed reply of the last successful sendSms, stamped with the number the code was sent to.
     * It stays null until then, and the login button refuses to continue while it is null.
     */
    private SendSmsBean sendSmsBean = null;
    private TextView title = null;
    private EditText et_login_mobile;
    private EditText et_login_code;
    private TextView tv_login_top = null;
    private RelativeLayout left_layout = null;
    private  TextView tv_login_register_h=null;
    /**
     * Created only on the full-form path of onCreate, so it stays null after an auto-login;
     * onDestroy unregisters it only when it is non-null.
     */
    private UpdateBroadcastReceiver receiver=null;
    private TextView tv_login_code;
    private TextView tv_login_codename;
    private ImageView iv_login_code;
    /**
     * Built by setCodeTime in onCreate, started by a successful sendSms and cancelled in
     * onDestroy.
     */
    private SmsCheckUtil.TimeCount timeCount;
    /**
     * Country calling code without the "+" sign, "86" by default. onActivityResult replaces it
     * with the picked country's code. It is sent with every SMS request, and only the value "86"
     * turns on the local phone-format check.
     */
    private String mobilecode="86";
    /**
     * Request code sent with the storage permission request in onCreate.
     */
    public static final int EXTERNAL_STORAGE_REQ_CODE = 10 ;

    /**
     * Listens for the system download-complete broadcast and the custom "EXTRA_DOWNLOAD_APK"
     * action. When the receiver reports an installable download id, that id is handed to
     * ToolsUtils.installApp. The registration made here is undone in onDestroy.
     */
    private void registerDownloadReceiver() {
        receiver = new UpdateBroadcastReceiver(new UpdateBroadcastReceiver.DownloadCompleteCallBack() {

            @Override
            public void canInstall(long downid) {
                ToolsUtils.installApp(mActivity,downid);
            }
        });
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction("EXTRA_DOWNLOAD_APK");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Auto-login needs both a non-empty saved token and a chat session that reports logged in.
        // If either is missing, the full form is built, so a cleared token forces a fresh SMS
        // login.
        String token=ShareTokenUtils.getToken(this);
        if (DemoHelper.getInstance().isLoggedIn() && !TextUtils.isEmpty(token)) {
            autoLogin = true;
            startActivity(new Intent(this, MainXActivity.class));
            // Finishing here skips the whole else branch, so the receiver is never registered and
            // the countdown timer is never built on this path.
            finish();
        } else {
            // On API 26 and above, the no-title call is made before setContentView and the
            // transparent status bar is applied after it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                RxBarTool.setNoTitle(this);
            }
            setContentView(R.layout.activity_loginmsg);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                RxBarTool.setTransparentStatusBar(this);
            }
            title = findViewById(R.id.title);
            title.setText("短信登录");
            et_login_mobile = findViewById(R.id.et_login_mobile);
            et_login_code = findViewById(R.id.et_login_code);
            tv_login_yzm = findViewById(R.id.tv_login_yzm);
            tv_login_top = findViewById(R.id.tv_login_top);
            // tv_login_top is sized to the height returned by getBarHeight. A value of zero or
            // less hides it. Editing the existing params object is enough because the view has not
            // been laid out yet.
            int height = ShareTokenUtils.getBarHeight(mActivity);
            try {
                if (height > 0) {
                    tv_login_top.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams lp = tv_login_top.getLayoutParams();
                    lp.height = height;
                } else {
                    tv_login_top.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            left_layout = findViewById(R.id.left_layout);
            tv_login_register_h= findViewById(R.id.tv_login_register_h);
            // The bottom spacer is resized only for a positive height; otherwise it keeps the
            // height given in the layout.
            int h=ShareTokenUtils.getNvBarHeight(this);
            if(h>0){
                ViewGroup.LayoutParams layoutParams = tv_login_register_h.getLayoutParams();
                layoutParams.height =h;
            }
            findViewById(R.id.tv_login_type).setOnClickListener(this);
            findViewById(R.id.tv_login_register).setOnClickListener(this);
            tv_login_yzm.setOnClickListener(this);
            left_layout.setOnClickListener(this);
            findViewById(R.id.btn_xlogin).setOnClickListener(this);

            tv_login_code= findViewById(R.id.tv_login_code);
            tv_login_codename= findViewById(R.id.tv_login_codename);
            iv_login_code= findViewById(R.id.iv_login_code);
            findViewById(R.id.line_login_code).setOnClickListener(this);

            // Must run before any SMS reply can arrive, because sendSms's success callback calls
            // timeCount.start() without a null check.
            setCodeTime();

            if (DemoHelper.getInstance().getCurrentUserName() != null) {
            }

            // 请求存储权限
            if (ActivityCompat.checkSelfPermission(LoginXMsgActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Asked only when not yet granted. The answer is not awaited, and the rest of
                // onCreate continues at once.
                ActivityCompat.requestPermissions(LoginXMsgActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                EXTERNAL_STORAGE_REQ_CODE);
            }
            // Passing false runs the update check without showing the loading dialog first.
            checkBanBei(false);
            /**
             * 定义全局布局监听用来监听键盘弹出状态
             */
            final Context context = getApplicationContext();
            final LinearLayout parentLayout = findViewById(R.id.line_login_bg);
            final View myLayout=getWindow().getDecorView();
            // Runs on every layout pass of the screen to estimate the soft keyboard's height and
            // save it for later use.
            parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private int statusBarHeight;

                @Override
                public void onGlobalLayout() {
                    try {
                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);
                        //获得当前屏幕的高度
                        int screenHeight = myLayout.getRootView().getHeight();
                        // 输入法的高度
                        int heightDiff = screenHeight - (r.bottom - r.top);
                        if (heightDiff > 100) {
                            statusBarHeight = 0;
                        }
                        // 通过反射读取状态栏高度
                        Class<?> c = Class.forName("com.android.internal.R$dimen");
                        Object obj = c.newInstance();
                        Field field = c.getField("status_bar_height");
                        int x = Integer.parseInt(field.get(obj).toString());
                        statusBarHeight = context.getResources().getDimensionPixelSize(x);
                        int realKeyboardHeight = heightDiff - statusBarHeight;
                        // Only a remaining difference above 400 px counts as an open keyboard. For
                        // example, 840 minus an 80 px status bar leaves 760; subtracting a 130 px
                        // navigation bar saves 630. Smaller differences leave the previously
                        // stored value untouched.
                        if (realKeyboardHeight > 400) {
                            int navbar = 0;
                            if (ToolsUtils.hasNavBar(context)) {
                                navbar = ToolsUtils.getNavigationBarHeight(context);
                            }
                            realKeyboardHeight = realKeyboardHeight - navbar;
                            ShareTokenUtils.setKeyboardHeight(context, realKeyboardHeight);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Clears the launcher badge to 0 on three manufacturers' devices, each with its own
            // helper; on other devices nothing is changed.
            int number = 0;
            if (EasePhoneInfo.isHuaWei()) {
                ImPhoneNum.setHUAWEIIconBadgeNum(getApplicationContext(), number);
            } else if (EasePhoneInfo.isVivo()) {
                ImPhoneNum.vivoShortCut(getApplicationContext(), number);
            } else if (EasePhoneInfo.isOppo()) {
                ImPhoneNum.setoppoNum(getApplicationContext(), number);
            }

            // Registered only on this branch, matching the null check in onDestroy.
            registerDownloadReceiver();
        }

    }

    /**
     * Takes a View, so it can be bound as a layout click handler. Its request code 0 has no case
     * in onActivityResult, so the result falls to the default branch.
     */
    public void register(View view){
        startActivityForResult(new Intent(this, RegisterXActivity.class), 0);
    }
    //客服中心
    public void serviceCheck(View v) {
        // Same layout-handler signature; it opens the service screen without expecting a result.
        startActivity(new Intent(LoginXMsgActivity.this, ServiceCheckActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (autoLogin) {
            return;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id; ids not listed fall through to default and do nothing.
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.tv_login_type:
                startActivity(new Intent(this, LoginXActivity.class));
                break;
            case R.id.tv_login_register:
                startActivity(new Intent(this, RegisterXActivity.class));
                break;
            case R.id.btn_xlogin:
                // Login checks run in this order: network, a prior SMS reply, an unchanged number,
                // a non-empty code and a non-empty number. The first failure shows its toast and
                // stops.
                if (!EaseCommonUtils.isNetWorkConnected(this)) {
                    Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                if( sendSmsBean==null){
                    showToast("请先获取验证码");
                    return;
                }
                String mobile = et_login_mobile.getText().toString();
                String code= et_login_code.getText().toString();
                // The typed number must match the number the code was sent to, so editing the
                // field after requesting a code forces a new request. An empty field already fails
                // here, because the stored number was non-empty when sent.
                if (!sendSmsBean.getMobile().equals(mobile)){
                    showToast("手机号发生变更!");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    showToast("请填写验证码");
                    return;
                }
                if (TextUtils.isEmpty(mobile)) {
                    showToast("请输入手机号");
                    return;
                }
                // The data field of the SMS reply is passed to verifySms as the session id,
                // together with the typed code and number.
                verifySms(sendSmsBean.getData(),code,mobile);
                break;
            case R.id.tv_login_yzm:
                // canSendSms is false while the countdown ticks, so repeat taps only show a wait
                // message.
                if (!canSendSms){
                    showToast("请稍后点击");
                    return;
                }
                String mobileStr = et_login_mobile.getText().toString();
                if (!TextUtils.isEmpty(mobileStr)) {
                    // With the default "86" code, the number must pass ToolsUtils.isPhone. Numbers
                    // for any other country code are sent without a local check.
                    if("86".equals(mobilecode)) {
                        if (ToolsUtils.isPhone(mobileStr)) {
                            sendSms(mobileStr);
                        } else {
                            showToast("您输入的手机号不正确，请重新输入");
                        }
                    }else {
                        sendSms(mobileStr);
                    }
                } else {
                    showToast("请输入手机号");
                }
                break;
            case R.id.line_login_code:
                // Request code 111 is handled by the matching case in onActivityResult.
                startActivityForResult(new Intent(getApplicationContext(), PickActivity.class),111);
                break;
            default:
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles two request codes: 111 for the country picker and 234 for the install permission
        // screen.
        switch (requestCode){
            case 111:
                if(resultCode== Activity.RESULT_OK){
                    try {
                        // A missing or unparsable country string raises an exception that the
                        // catch below prints, leaving the previous code in place. A country with
                        // flag 0 is ignored in the same way.
                        Country country=Country.fromJson(data.getStringExtra("country"));
                        if(country.flag != 0){
                            iv_login_code.setImageResource(country.flag);
                            tv_login_codename.setText(country.name);
                            tv_login_code.setText("+"+country.code);
                            mobilecode=String.valueOf(country.code);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
            case 234:{

                try {
                    if(resultCode== Activity.RESULT_OK){
                        // On RESULT_OK the install is retried with the download id stored in
                        // ToolsUtils.DOWNLOAD_ID; any other result shows a failure toast.
                        ToolsUtils.installApp(mActivity, ToolsUtils.DOWNLOAD_ID);
                    }else {
                        Toast.makeText(this,"授权失败，应用未能安装",Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the loading dialog, then requests an SMS code for the number and the current
     * mobilecode. A "200" reply becomes sendSmsBean and starts the countdown; any other code shows
     * the server message.
     */
    private void sendSms(final String mobile) {
        showLogdingDialog("请求中,请稍后...");
        RequestService.Request req = RequestBuilderUtil.requestsendSms( mobile, mobilecode);
        RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {

            @Override
            public boolean onCache(String result) {
                // Returning false means no cached value is used for this request.
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // The dialog is dismissed on entry, so the later dismiss calls in this method
                // repeat an already finished step.
                dismissLogdingDialog();
                LogUtils.e(TAG, result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject1 = new JSONObject(result);
                        if (jsonObject1.getString("code").equals("200")) {
                            Gson gson = new Gson();
                            sendSmsBean = gson.fromJson(result, SendSmsBean.class);
                            // The number is stored with the reply because the server reply is not
                            // relied on to carry it; the login button compares against this value.
                            sendSmsBean.setMobile(mobile);
                            // Starting the countdown makes myTick disable the button once per
                            // second until myFinish re-enables it.
                            timeCount.start();
                        } else if("500".equals(jsonObject1.getString("code"))) {
                            showToast(jsonObject1.getString("message"));
                        }else{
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
     * Shared between the countdown callbacks, which set it, and onClick, which reads it; it starts
     * true so the first request is allowed.
     */
    private boolean canSendSms=true;
    private void setCodeTime(){
        try {
            // Counts down 60000 ms in 1000 ms steps. The label shows whole seconds left; for
            // example, 59000 ms divided by 1000 gives 59.
            timeCount = new SmsCheckUtil.TimeCount(60000, 1000) {
                @Override
                public void myTick(long millisUntilFinished) {
                    try {
                        if(tv_login_yzm!=null){
                            canSendSms=false;
                            // Disabling clicks as well as setting the flag keeps the label from
                            // reacting while the countdown runs.
                            tv_login_yzm.setClickable(false);
                            tv_login_yzm.setText(millisUntilFinished/1000+"秒后重新发送");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void myFinish() {
                    try {
                        if(tv_login_yzm!=null){
                            canSendSms=true;
                            tv_login_yzm.setText("重新获取验证码");
                            tv_login_yzm.setClickable(true);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //短信验证码校验
    public void verifySms(String session_id,String code,final String mobile){
        showLogdingDialog("请求中,请稍后...");
        RequestService.Request req = RequestBuilderUtil.requestVerifySms( session_id, code);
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
                            // The dialog is not dismissed here; login and then loginHuanxin
                            // dismiss it when the chain ends or fails.
                            login(mobile);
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
    //按手机号登录
    public void login(String mobile){
        RequestService.Request req = RequestBuilderUtil.requestLogin( mobile);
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
                            Gson gson=new Gson();
                            LoginBean loginBean=gson.fromJson(result,LoginBean.class);
                            // Token and user id are saved only when the reply has data.
                            // loginHuanxin is still called either way and closes the dialog itself
                            // if the data is missing.
                            if(loginBean!=null && loginBean.getData()!=null) {
                                ShareTokenUtils.putToken(LoginXMsgActivity.this, loginBean.getData().getToken());
                                ShareTokenUtils.putUserId(LoginXMsgActivity.this, loginBean.getData().getUsername());
                            }
                            loginHuanxin(loginBean);
                        } else {
                            dismissLogdingDialog();
                            showToast(jsonObject1.getString("message"));
                        }
                    } catch (JSONException e) {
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
     * 登录环信服务器,进入聊天页面
     */
    private void loginHuanxin(LoginBean loginBean) {
        // A missing bean or data, an empty username or an empty password each dismiss the dialog
        // and stop before the chat client is touched.
        if (loginBean==null || loginBean.getData()==null) {
            dismissLogdingDialog();
            return;
        }

        final String currentUsername = loginBean.getData().getUsername();
        final String currentPassword=loginBean.getData().getPassword();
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
        // Must be set before the client login, because the error callback ignores failures while
        // it is false.
        progressShow = true;
        final long start = System.currentTimeMillis();
        // 调用sdk登陆方法登陆聊天服务器
        DemoDBManager.getInstance().closeDB();
        // reset current user name before login
        DemoHelper.getInstance().setCurrentUserName(currentUsername);
        Log.d(TAG, "EMClient.getInstance().login");
        // The username and password for the chat client come from the server's login reply, not
        // from anything the user typed.
        EMClient.getInstance().login(currentUsername, currentPassword, new EMCallBack() {

            @Override
            public void onSuccess() {
                Log.d(TAG, "login: onSuccess");
                // ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
                // ** manually load all local groups and conversation
                EMClient.getInstance().groupManager().loadAllGroups();
                // Groups and conversations are loaded into memory after a successful login.
                EMClient.getInstance().chatManager().loadAllConversations();

                // update current user's display name for push
                boolean updatenick = EMClient.getInstance().pushManager().updatePushNickname(
                        MyApplication.currentUserNick.trim());
                // A failed push nickname update is only logged; login still continues.
                if (!updatenick) {
                    Log.e("LoginXActivity", "update current user nick fail");
                }

                // The dialog is dismissed only while this screen is not finishing and the dialog
                // is still showing.
                if (!LoginXMsgActivity.this.isFinishing() && ismShowing()) {
                    dismissLogdingDialog();
                }

                DemoHelper.getInstance().getUserProfileManager().asyncGetCurrentUserInfo();  // 拉取当前用户信息
                // Other login screens still on the AppManager stack are closed, so back from the
                // main screen does not return to them.
                AppManager.getAppManager().finishActivity(WeLoginActivity.class);
                AppManager.getAppManager().finishActivity(LoginXActivity.class);

                Intent intent = new Intent(LoginXMsgActivity.this, MainXActivity.class);
                startActivity(intent);
                // This screen finishes too, leaving MainXActivity as the only login result on
                // screen.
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
                // Dismissing the dialog and showing toasts are posted to the UI thread. The
                // failure also logs the chat client out and clears the saved token, so the next
                // onCreate does not auto-login.
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissLogdingDialog();
                        //登录失败,清除登录状态并提示用户重新登录
                        DemoHelper.getInstance().logout(false, null);
                        ShareTokenUtils.setCleanToken(LoginXMsgActivity.this);
                        Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + "重新登录", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Checks the server for a newer app version. When isApp is true, a loading dialog is shown
     * first. Callbacks dismiss it either way.
     */
    private void checkBanBei(boolean isApp) {
        if (isApp) {
            showLogdingDialog("");
        }
        RequestService.Request req = RequestBuilderUtil.requestApp();
        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                dismissLogdingDialog();
                try {
                    LogUtils.e(TAG + "升级", result);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject1 = new JSONObject(result);
                        if (jsonObject1.getString("code").equals("200")) {
                            Gson gson = new Gson();
                            Banbeiinfo banbeiinfo = gson.fromJson(result, Banbeiinfo.class);
                            if (banbeiinfo != null && banbeiinfo.getData() != null) {
                                // Example: a server code of 12 and an installed code of 10 starts
                                // UpdateUtil.checkVersionApk. An equal or lower server code, or
                                // either value at 0 or below, does nothing.
                                int new_number = banbeiinfo.getData().getAndroid_code();
                                int old_number = RxAppTool.getAppVersionCode(mActivity);
                                if (new_number > 0 && old_number > 0 && new_number > old_number) {
                                    UpdateUtil.checkVersionApk(mActivity, result, false);
                                }
                            }
                        }else{
                            // A non-200 reply shows the reply's code value, not its message.
                            showToast(jsonObject1.getString("code"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissLogdingDialog();
                if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                    LogUtils.e(TAG, "异常+升级result:" + ex.toString());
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the countdown stops later ticks from writing to the label after the screen is
        // gone. It is null after an auto-login, hence the check.
        if (timeCount != null) timeCount.cancel();
        // Any exception from unregistering the receiver is caught and printed so onDestroy still
        // completes.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
