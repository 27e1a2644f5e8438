/*
 * Shows a phone-number/password login screen, or forwards straight to MainXActivity when the chat
 * client reports a logged-in user and a stored token exists. Login has two steps: login() sends
 * the credentials to the app server through RequestService and stores the returned token and
 * username. loginHuanxin() then signs the returned username and password into the EMClient chat
 * SDK. Only that second success opens MainXActivity and closes this and the other login screens. A
 * global layout listener measures the soft-keyboard height and saves it through ShareTokenUtils.
 */
package com.talnoria.jpzclim.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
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
import com.talnoria.jpzclim.MainXActivity;
import com.talnoria.jpzclim.MyApplication;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.LoginBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.vondear.rxtools.RxBarTool;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class LoginXActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginXActivity";
    /**
     * Request code passed with the storage-permission prompt raised in onCreate.
     */
    public static final int   EXTERNAL_STORAGE_REQ_CODE = 10 ;
    /**
     * Set to true just before the EMClient login starts; the chat login's onError returns early
     * while it is false.
     */
    private boolean progressShow;
    /**
     * Set to true only on the auto-forward path in onCreate; onResume reads it.
     */
    private boolean autoLogin = false;

    private TextView title=null;
    private TextView tv_login_top=null;
    private RelativeLayout left_layout=null;
    private EditText et_login_mobile=null;
    private EditText et_login_code=null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 如果登录成功过，直接进入主页面
        String token = ShareTokenUtils.getToken(this);
        // Both checks must pass, a live chat-client session and a non-empty server token. If
        // either fails, the full login layout is built instead.
        if (DemoHelper.getInstance().isLoggedIn() && !TextUtils.isEmpty(token)){
            autoLogin = true;
            startActivity(new Intent(LoginXActivity.this, MainXActivity.class));
            // On this path setContentView is never called and none of the view fields are
            // assigned.
            finish();
        }else{
            // On Android O and above the title is removed before the content view is set, and the
            // status bar is made transparent after it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                RxBarTool.setNoTitle(this);
            }
            setContentView(R.layout.activity_login);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                RxBarTool.setTransparentStatusBar(this);
            }

            title = findViewById(R.id.title);
            title.setText("密码登录");
            et_login_mobile = findViewById(R.id.et_login_mobile);
            et_login_code = findViewById(R.id.et_login_code);
            tv_login_top = findViewById(R.id.tv_login_top);
            left_layout = findViewById(R.id.left_layout);
            left_layout.setOnClickListener(this);

            TextView tv_login_register_h = findViewById(R.id.tv_login_register_h);
            // The spacer under the register link takes the height from getNvBarHeight only when it
            // is positive; otherwise it keeps its layout height.
            int h = ShareTokenUtils.getNvBarHeight(this);
            if (h > 0){
                ViewGroup.LayoutParams layoutParams = tv_login_register_h.getLayoutParams();
                layoutParams.height = h;
            }

            findViewById(R.id.tv_login_type).setOnClickListener(this);
            findViewById(R.id.tv_login_register).setOnClickListener(this);


            // tv_login_top is shown at the height returned by getBarHeight, or hidden when that
            // height is zero or less. Exceptions such as missing layout params are caught so the
            // screen still builds.
            int height = ShareTokenUtils.getBarHeight(mActivity);
            try {
                if (height > 0){
                    tv_login_top.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams lp = tv_login_top.getLayoutParams();
                    lp.height=height;
                }else {
                    tv_login_top.setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }


            findViewById(R.id.btn_xlogin).setOnClickListener(this);

            if(DemoHelper.getInstance().getCurrentUserName() != null){
            }

            /**
             * 判断权限
             */
            if( ContextCompat.checkSelfPermission( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED ){
                // The screen keeps building without waiting for the user's answer to this prompt.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, EXTERNAL_STORAGE_REQ_CODE);
            }


            final Context context = getApplicationContext();
            final LinearLayout parentLayout = findViewById(R.id.line_login_bg);
            final View myLayout  = getWindow().getDecorView();
            // This listener runs on every global layout pass of the screen and is not removed in
            // this class.
            parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private int statusBarHeight;
                @Override
                public void onGlobalLayout() {
                    try {
                        //获取View的可视区域的bottom
                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);
                        //获取根布局的bottom
                        int screenHeight = myLayout.getRootView().getHeight();//获取屏幕的高度
                        // heightDiff is the screen height minus the visible frame height. For
                        // example, a 2000 px root with a visible frame from 0 to 1100 gives 900.
                        int heightDiff = screenHeight - (r.bottom - r.top);
                        if (heightDiff>100){//如果超过100个像素，频幕可见，说明键盘输入法弹出了
                            statusBarHeight =0;
                        }
                        //获得状态栏高度
                        Class<?> c = Class.forName("com.android.internal.R$dimen");
                        Object obj = c.newInstance();
                        Field field = c.getField("status_bar_height");
                        int x = Integer.parseInt(field.get(obj).toString());
                        statusBarHeight = context.getResources().getDimensionPixelSize(x);
                        //键盘高度
                        int realKeyboardHeight = heightDiff - statusBarHeight;
                        if(realKeyboardHeight > 400){
                            int navbar = 0;
                            if (ToolsUtils.hasNavBar(context)){
                                navbar = ToolsUtils.getNavigationBarHeight(context);
                            }
                            ShareTokenUtils.setKeyboardHeight(context,realKeyboardHeight-navbar);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (autoLogin) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Mobile is checked before password, so only the first empty field is reported.
            case R.id.btn_xlogin:
                //登录发送手机号、登录密码
                String mobile =et_login_mobile.getText().toString();
                String code =et_login_code.getText().toString();
                if(TextUtils.isEmpty(mobile)){
                    showToast("请输入手机号或畅撩号");
                    return;
                }
                if(TextUtils.isEmpty(code)){
                    showToast("请填写密码");
                    return;
                }
                login(mobile,code);
                break;
            case R.id.left_layout:
                finish();
                break;

            // Opens the code-login screen without finishing this one.
            case R.id.tv_login_type://验证码登录
                Intent loginXIntent = new Intent(LoginXActivity.this, LoginXMsgActivity.class);
                startActivity(loginXIntent);
                break;
            case R.id.tv_login_register://注册
                Intent registerIntent = new Intent(LoginXActivity.this, RegisterXActivity.class);
                startActivity(registerIntent);
                break;
        }
    }

    /**
     * 登录
     */
    public void login(String mobile,String pass) {
        // The dialog stays open through both login steps; it is closed on the failure paths and
        // after a successful chat login.
        showLogdingDialog("请求中,请稍后...");
        RequestService.Request req=RequestBuilderUtil.requestNewLogin("1",mobile,pass);
        RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if(!TextUtils.isEmpty(result)){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // With org.json, getString also turns a numeric 200 into "200", so both
                        // forms match.
                        if("200".equals(jsonObject.getString("code"))) {
                            Gson gson = new Gson();
                            LoginBean loginBean = gson.fromJson(result, LoginBean.class);
                            // The token and username are stored only when the reply has a data
                            // object. loginHuanxin is still called and closes the dialog silently
                            // when data is missing.
                            if(loginBean != null && loginBean.getData() != null){
                                ShareTokenUtils.putToken(LoginXActivity.this,loginBean.getData().getToken());
                                ShareTokenUtils.putUserId(LoginXActivity.this,loginBean.getData().getUsername());
                            }
                            loginHuanxin(loginBean);

                        }else {
                            dismissLogdingDialog();
                            showToast(jsonObject.getString("message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dismissLogdingDialog();
                        showToast("请求失败");
                    }
                }else {
                    dismissLogdingDialog();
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
                dismissLogdingDialog();
            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * 登录环信
     */
    private void loginHuanxin(LoginBean loginBean) {
        // This guard covers a "200" reply that parsed to no bean or no data.
        if(loginBean == null || loginBean.getData() == null){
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
        // After logout，the DemoDB may still be accessed due to async callback, so the DemoDB will be re-opened again.
        // close it before login to make sure DemoDB not overlap
        DemoDBManager.getInstance().closeDB();
        // reset current user name before login
        DemoHelper.getInstance().setCurrentUserName(currentUsername);
        final long start = System.currentTimeMillis();
        // call login method
        Log.d(TAG, "EMClient.getInstance().login");
        EMClient.getInstance().login(currentUsername, currentPassword, new EMCallBack() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "login: onSuccess");
                // ** manually load all local groups and conversation
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
                // update current user's display name for APNs
                boolean updatenick = EMClient.getInstance().pushManager().updatePushNickname(
                        MyApplication.currentUserNick.trim());
                if (!updatenick) {
                    Log.e(TAG, "update current user nick fail");
                }
                // The dialog is closed only while this activity is still running and the dialog is
                // showing.
                if (!LoginXActivity.this.isFinishing() && ismShowing()) {
                    dismissLogdingDialog();
                }

                // get user's info (this should be get from App's server or 3rd party service)
                DemoHelper.getInstance().getUserProfileManager().asyncGetCurrentUserInfo();
                // The other login screens are closed through AppManager by class before
                // MainXActivity starts. finish() then removes this one, so back does not return to
                // any of them.
                AppManager.getAppManager().finishActivity(WeLoginActivity.class);
                AppManager.getAppManager().finishActivity(LoginXMsgActivity.class);
                Intent intent = new Intent(LoginXActivity.this, MainXActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onProgress(int progress, String status) {
                Log.d(TAG, "login: onProgress");
            }

            @Override
            public void onError(final int code, final String message) {
                //登陆失败  退出登陆，并且打印出失败
                Log.d(TAG, "login: onError: " + code);
                if (!progressShow) {
                    return;
                }
                // The UI work is posted to the main thread because this callback comes from the
                // chat SDK.
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissLogdingDialog();
                        // Logging out of the chat client and clearing the token undo the first
                        // step, so the auto-forward check in onCreate fails on the next start.
                        DemoHelper.getInstance().logout(false,null);//退出登陆
                        ShareTokenUtils.setCleanToken(LoginXActivity.this);
                        Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) +"重新登录", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

}
