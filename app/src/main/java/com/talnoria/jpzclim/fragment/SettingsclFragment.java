/*
 * Builds the "mine" settings screen: it binds the profile header, adds rows for version check,
 * auxiliary features and about, and wires the message and QR-scan entries. Each resume calls
 * update(), which fetches the user record with the stored token, fills the name, id number and
 * portrait, and keeps the record in dbBean for the edit-profile click. The QR flow runs in order:
 * a click checks camera and audio permissions, PermissionGen asks for any that are missing, and
 * the scanner is then started for a result. That result is parsed as JSON to pick a user page or a
 * group join, with a URL or toast fallback. checkBanBei compares the server's Android version code
 * with the installed one before handing off to UpdateUtil.
 */
package com.talnoria.jpzclim.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.Base.BaseFragment;
import com.talnoria.jpzclim.MainXActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.activity.AboutActivity;
import com.talnoria.jpzclim.activity.AddContXActivity;
import com.talnoria.jpzclim.activity.AuxiliaryActivity;
import com.talnoria.jpzclim.activity.MsgXActivity;
import com.talnoria.jpzclim.activity.SetUserActivity;
import com.talnoria.jpzclim.activity.UserDetaXActivity;
import com.talnoria.jpzclim.bean.QrCodeBean;
import com.talnoria.jpzclim.bean.UserBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.ViewAdd;
import com.vondear.rxtools.RxAppTool;
import com.vondear.rxtools.model.Banbeiinfo;
import com.xheng.xoss.UpdateUtil;
import com.zxing.activity.CaptureActivity;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class SettingsclFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "SettingsclFragment";
    private LinearLayout line_mine_add_view = null;
    private LinearLayout line_new_set_head = null;
    private TextView tv_mine_name = null;
    private TextView tv_mine_num = null;
    private EaseImageView iv_mine_head = null;
    /**
     * Last user record from a successful update(); it stays null until one succeeds, and it is
     * passed to SetUserActivity as is.
     */
    private UserBean.DbBean dbBean = null;
    /**
     * True until the first portrait load, so only that first Glide request shows the default head
     * placeholder.
     */
    private boolean isHead = true;
    private ProgressDialog progressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xsettingsn, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is written by onSaveInstanceState when the host reports a conflict; returning
        // here leaves every view field null.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
            return;
        }
        line_mine_add_view = getView().findViewById(R.id.line_mine_add_view);
        line_new_set_head = getView().findViewById(R.id.line_new_set_head);
        tv_mine_name = getView().findViewById(R.id.tv_mine_name);
        tv_mine_num = getView().findViewById(R.id.tv_mine_num);

        iv_mine_head = getView().findViewById(R.id.iv_mine_head);
        iv_mine_head.setShapeType(1);
        getView().findViewById(R.id.line_xsetting_msg).setOnClickListener(this);
        getView().findViewById(R.id.line_xsetting_qrcode).setOnClickListener(this);
        line_new_set_head.setOnClickListener(this);


        ViewAdd viewAdd = new ViewAdd(getActivity());
        // Clears the container before adding rows, so running this again on the same layout does
        // not stack duplicate rows.
        line_mine_add_view.removeAllViews();
        String vername = RxAppTool.getAppVersionName(getActivity());
        RxAppTool.getAppVersionCode(getActivity());
        // Shows the version name with a "v" prefix, e.g. "v2.1"; tapping it runs an update check
        // with the loading dialog shown.
        viewAdd.addMineView(line_mine_add_view, R.mipmap.ic_app_up, "系统版本", "v" + vername, new ViewAdd.OnClickListener() {
            @Override
            public void onClick() {
                checkBanBei(true);
            }
        });
        viewAdd.addMineView(line_mine_add_view, R.mipmap.ic_user_auxiliary, "辅助功能", new ViewAdd.OnClickListener() {
            @Override
            public void onClick() {
                AuxiliaryActivity.launch(getActivity());
            }
        });
        viewAdd.addMineView(line_mine_add_view, R.mipmap.ic_mine_about, "关于我们", new ViewAdd.OnClickListener() {
            @Override
            public void onClick() {
                AboutActivity.launch(getActivity());
            }
        });


    }

    /**
     * With no stored token it resets the header to blanks and the default head; otherwise it asks
     * the server for the profile and fills the header in the callback.
     */
    public void update() {
        String token = ShareTokenUtils.getToken(getActivity());
        if (TextUtils.isEmpty(token)) {
            tv_mine_name.setText("");
            tv_mine_num.setText("");
            iv_mine_head.setImageResource(R.mipmap.ic_set_head);
        } else {
            RequestService.Request req = RequestBuilderUtil.requestUserInfo(token);
            RequestService.getInstance(getActivity()).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false tells xUtils not to trust a cached copy, so the header is
                    // filled from the network response.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            // The code is compared as the string "200"; a missing code throws
                            // JSONException, which is caught below, and any other code leaves the
                            // header unchanged.
                            if (jsonObject1.getString("code").equals("200")) {
                                Gson gson = new Gson();
                                UserBean userBean = gson.fromJson(result, UserBean.class);

                                // Each level of the parsed response is checked, so a 200 reply
                                // without data or db changes nothing.
                                if (userBean != null && userBean.getData() != null && userBean.getData().getDb() != null) {
                                    dbBean = userBean.getData().getDb();

                                    tv_mine_name.setText(dbBean.getUser_name());
                                    tv_mine_num.setText(dbBean.getIdcard());
                                    if (isHead) {
                                        isHead = false;
                                        RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head);
                                        Glide.with(getActivity()).load(dbBean.getPortrait()).apply(options).into(iv_mine_head);
                                    } else {
                                        Glide.with(getActivity()).load(dbBean.getPortrait()).into(iv_mine_head);
                                    }

                                    // Saves the id, name and portrait to UserCacheManager after
                                    // every successful fetch, so that cache follows this screen's
                                    // latest data.
                                    UserCacheManager.saveLogin(dbBean.getUser_id(), dbBean.getUser_name(), dbBean.getPortrait());
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Failures are only logged; the header keeps whatever it showed before.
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
     * 扫描二维码
     */
    public static final int REQ_QR_CODE = 11002;//扫码
    /**
     * Extra key read from the scanner's result intent in onActivityResult.
     */
    public static final String INTENT_EXTRA_KEY_QR_SCAN = "qr_scan_result";
    private static final int REQUEST_SAOMA = 2323;// 二维码

    /**
     * Started for a result so the scan comes back to onActivityResult tagged with REQ_QR_CODE.
     */
    private void qrcodeActivity() {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        startActivityForResult(intent, REQ_QR_CODE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is refetched on every resume, so changes made in other screens appear when
        // the user returns; not when onActivityCreated returned before binding the views.
        if (tv_mine_name != null) {
            update();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e(TAG, "resultCode:" + resultCode + "~~~~requestCode:" + requestCode);
        // Only successful scans started by this fragment are handled; a cancelled scan falls
        // through with no message.
        if (requestCode == REQ_QR_CODE && resultCode == Activity.RESULT_OK) {
            //扫描二维码回传
            String scanResult = data.getExtras().getString(INTENT_EXTRA_KEY_QR_SCAN);
            //将扫描出的信息显示出来
            if (!TextUtils.isEmpty(scanResult)) {
                // Text that is not a JSON object, such as a plain URL, normally makes Gson throw;
                // the catch leaves qrCodeBean null and sends it to the URL or text branch.
                QrCodeBean qrCodeBean = null;
                try {
                    Gson gson = new Gson();
                    qrCodeBean = gson.fromJson(scanResult, QrCodeBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (qrCodeBean != null) {
                    // Type 1 opens a user page and type 2 joins a group, both only when
                    // ToolsUtils.isFastClick() returns true; any other type is ignored without a
                    // message.
                    switch (qrCodeBean.getType()) {
                        case 1:
                            if (ToolsUtils.isFastClick()) {
                                //personal 个人
                                UserDetaXActivity.launch(getActivity(), qrCodeBean.getId());
                            }
                            break;
                        case 2:
                            //加入群组
                            if (ToolsUtils.isFastClick()) {
                                ToolsUtils.addGroupid(getActivity(), qrCodeBean.getId(), new AddContXActivity.AddCallback() {
                                    @Override
                                    public void onCompleted() {
                                        // Only success is reported; onError below shows nothing.
                                        showToast("加入成功");
                                    }

                                    @Override
                                    public void onError() {
                                    }
                                });
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    if (!TextUtils.isEmpty(scanResult) && (scanResult.startsWith("http://") || scanResult.startsWith("https://"))) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(scanResult);
                            intent.setData(content_url);
                            // With no app able to handle the URI, startActivity throws; the catch
                            // only prints it, so the user sees nothing.
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast(scanResult);
                    }
                }

            } else {
                // Reached when the scanner returns an empty or missing string.
                showToast("解析二维码失败");
            }
        }
    }


    /**
     * 申请权限
     */
    private void requestPhotoPermiss() {
        try {
            // Asks for camera and audio together under REQUEST_SAOMA; PermissionGen later calls
            // the annotated success or fail method for that code.
            PermissionGen.with(this)
                    .addRequestCode(REQUEST_SAOMA)
                    .permissions(
                            Manifest.permission.CAMERA, // 相机 二维码
                            Manifest.permission.RECORD_AUDIO //录音
                    )
                    .request();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionGen needs the raw result forwarded here to dispatch to the annotated methods;
        // without this call neither would run.
        PermissionGen.onRequestPermissionsResult(SettingsclFragment.this, requestCode, permissions, grantResults);
    }

    //申请成功
    @PermissionSuccess(requestCode = REQUEST_SAOMA)
    public void requestPhotoSuccess() {
        showToast("授权成功");
        // Once permission is granted the scanner starts at once, so the user does not have to tap
        // again.
        qrcodeActivity();
    }

    //申请失败
    @PermissionFail(requestCode = REQUEST_SAOMA)
    public void requestPhotoFail() {
        showToast("授权失败,您需要去设置应用权限");
        // On denial it shows the message and opens the app's settings page via ToolsUtils.
        ToolsUtils.goToSetting(getActivity());
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void setUpView() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.line_new_set_head:
                if (ToolsUtils.isFastClick()) {
                    // Opens the editor with the cached record, which is still null if no profile
                    // fetch has succeeded yet.
                    SetUserActivity.launch(getActivity(), dbBean);
                }
                break;
            case R.id.line_xsetting_msg:
                MsgXActivity.launch(getActivity());
                break;
            case R.id.line_xsetting_qrcode:  /**二维码*/
                //获取权限
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    qrcodeActivity();
                } else {
                    requestPhotoPermiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Casts the host to MainXActivity, so this fragment may only be hosted there; the else-if
        // means the conflict flag takes priority and only one flag is stored.
        if (((MainXActivity) getActivity()).isConflict) {
            outState.putBoolean("isConflict", true);
        } else if (((MainXActivity) getActivity()).getCurrentAccountRemoved()) {
            outState.putBoolean("account_removed", true);
        }
    }


    /**
     * 升级检测
     */
    private void checkBanBei(boolean isApp) {
        // Only a user-started check shows the loading dialog; onSuccess, onError and onCancelled
        // each dismiss it, and onFinished does not.
        if (isApp) {
            showLogdingDialog("");
        }
        RequestService.Request req = RequestBuilderUtil.requestApp();
        RequestService.getInstance(getActivity()).requestData(req, new Callback.CacheCallback<String>() {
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
                                // Example: server code 15 against installed code 14 passes the
                                // whole response to UpdateUtil; 14 against 14, or a value of zero
                                // or less on either side, shows the "latest version" toast.
                                int new_number = banbeiinfo.getData().getAndroid_code();//服务器的版本号--升级版本号
                                int old_number = RxAppTool.getAppVersionCode(getActivity());
                                if (new_number > 0 && old_number > 0 && new_number > old_number) {
                                    UpdateUtil.checkVersionApk(getActivity(), result, false);
                                } else {
                                    showToast("已经是最新版本.");
                                }
                            }
                        } else {
                            // A non-200 reply shows the raw code string itself as the toast.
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
                // Network errors are logged only; the user gets no toast beyond the dialog
                // closing.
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
}
