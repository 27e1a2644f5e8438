/*
 * Shows the signed-in user's profile screen. From it the user can replace the avatar, open editors
 * for name, phone, password and QR code, and sign out. The profile record arrives as a serialized
 * intent extra through launch, and update replaces it with a fresh copy from the server. Avatar
 * changes run as a chain through onActivityResult: a camera or gallery pick goes to uCrop,
 * updateFile uploads the cropped file, and updatehead registers the uploaded name with the server
 * before the new image is shown. Each of the three dialog fields is nulled by its dismiss
 * listener, so these methods never open a second copy of a dialog that is still showing.
 */
package com.talnoria.jpzclim.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.cache.GusNCacheManager;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.UserBean;
import com.talnoria.jpzclim.dialog.HeadDialog;
import com.talnoria.jpzclim.dialog.PublicDialog;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.RealPathFromUriUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.vondear.rxtools.view.dialog.RxDialogChooseImage;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A child editor must return one of these two codes as both request and result code for
     * onActivityResult to treat the reply as an edit. For example, request 23 with result 23 and a
     * non-null intent calls update().
     */
    public static final int REQUEST_M = 233;
    public static final int REQUEST_MODI = 23;
    /**
     * onActivityResult handles this code under RESULT_OK by showing newide.jpg without uploading
     * it.
     */
    private static final int REQUEST_CROPPED_IMG = 3;
    /**
     * These are matched against the request codes of camera and gallery results in
     * onActivityResult.
     */
    private static final int REQUEST_CAMERA = 5001;
    private static final int REQUEST_GALLERY = 5002;
    private static final String TAG = "SetUserActivity";
    /**
     * This is the profile currently shown. It stays null when the launching intent lacked the
     * extra; then the edit rows get no listener and the avatar preview never opens. update()
     * replaces it after a successful fetch.
     */
    private UserBean.DbBean dbBean = null;
    private TitleBar titleBar;
    private LinearLayout line_new_set_head = null;
    private TextView tv_mine_name = null;
    private TextView tv_mine_num = null;
    private EaseImageView iv_mine_head = null;
    private TextView name = null;
    private TextView mobile = null;
    private HeadDialog headDialog = null;
    private PublicDialog dialogexit = null;
    private RelativeLayout line_bottom;
    private RxDialogChooseImage dialogChooseImage = null;
    private Uri imageUriFromCamera = null;//缓存图片的URI 用于相机的返回
    private String fileheadname = "ide.jpg";//原始照片名称
    private String fileheadNewname = "newide.jpg";//裁剪后照片名称
    /**
     * onCreate may swap this for the storage root. Every crop source and destination is built from
     * it through getFilePath.
     */
    private String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/jpzim/";//拍照转后照片路径

    /**
     * The record is passed as a Serializable extra under the same key string that onCreate reads
     * back, so the two keys must stay identical.
     */
    public static void launch(Context mActivity, UserBean.DbBean dbBean) {
        Intent intent = new Intent();
        intent.setClass(mActivity, SetUserActivity.class);
        intent.putExtra("UserBean.DbBean", dbBean);
        mActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setuserx);
        findViewById(R.id.left_layout).setOnClickListener(this);
        dbBean = (UserBean.DbBean) getIntent().getSerializableExtra("UserBean.DbBean");
        line_bottom = findViewById(R.id.line_bottom);
        line_new_set_head = findViewById(R.id.line_new_set_head);
        tv_mine_name = findViewById(R.id.tv_mine_name);
        tv_mine_num = findViewById(R.id.tv_mine_num);
        iv_mine_head = findViewById(R.id.iv_mine_head);
        iv_mine_head.setShapeType(1);
        line_new_set_head.setOnClickListener(this);
        iv_mine_head.setOnClickListener(this);
        line_bottom.setOnClickListener(this);
        name = findViewById(R.id.tv_view_content);
        mobile = findViewById(R.id.tv_view_contentone);
        // All header text comes from the record, so the views keep their layout defaults when it
        // is absent.
        if (dbBean != null) {
            try {
                tv_mine_name.setText(dbBean.getUser_name());
                tv_mine_num.setText(dbBean.getIdcard());
                RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head1).dontAnimate();
                Glide.with(this).load(dbBean.getPortrait()).apply(options).into(iv_mine_head);
                // This shortens the name for the compact row. A trimmed name over four characters
                // keeps its first four plus an ellipsis, so "  Alexander " becomes "Alex...". A
                // shorter name is shown as stored, untrimmed.
                String namestr = dbBean.getUser_name().trim();
                if (namestr.length() <= 4) {
                    name.setText(dbBean.getUser_name());
                } else {
                    try {
                        namestr = namestr.substring(0, 4) + "...";
                        name.setText(namestr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mobile != null) {
                    mobile.setText(dbBean.getMobile());
                }
            } catch (Exception mE) {
                mE.printStackTrace();
            }
            // The edit rows get listeners only when a record is present, because each target
            // screen is launched with that record.
            findViewById(R.id.line_setuser_setname).setOnClickListener(this);
            findViewById(R.id.line_setuser_setphone).setOnClickListener(this);
            findViewById(R.id.line_setuser_setpass).setOnClickListener(this);
            findViewById(R.id.line_setuser_setqrcode).setOnClickListener(this);
        }
        // When ToolsUtils.getImagePath gives an empty result for the app folder, this falls back
        // to the storage root, so later crop paths become root plus file name.
        if (TextUtils.isEmpty(ToolsUtils.getImagePath(filePath))) {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }
    }

    @Override
    protected boolean setStatusBar() {
        // This tints the status bar with the main color through the base class overload and then
        // returns false to the caller.
        setStatusBar(ContextCompat.getColor(this, R.color.colormain));
        return false;
    }

    //显示头像
    private void showHeadDialog() {
        try {
            // The null check blocks a second preview while one is open. The dismiss listener
            // clears the field so the next tap can open a new one.
            if (dbBean != null && headDialog == null) {
                headDialog = new HeadDialog(this, dbBean.getPortrait());
                headDialog.show();
                headDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        headDialog = null;
                    }
                });
                headDialog.setCanceledOnTouchOutside(true);
            }
        } catch (Exception mE) {
            mE.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Back, avatar preview, avatar change and sign-out run without conditions. The four edit
        // screens open only when a record is loaded.
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.iv_mine_head:
                showHeadDialog();
                break;
            case R.id.line_new_set_head:
                showChooseDialog();
                break;
            case R.id.line_setuser_setname:
                if (dbBean != null) {
                    ModifyActivity.launch(mActivity, dbBean);
                }
                break;
            case R.id.line_setuser_setphone:
                if (dbBean != null) {
                    ModifyMActivity.launch(mActivity, dbBean);
                }
                break;
            case R.id.line_setuser_setpass:
                if (dbBean != null) {
                    ResetXActivity.launch(mActivity, dbBean);
                }
                break;
            case R.id.line_setuser_setqrcode:
                if (dbBean != null) {
                    QrCodeActivity.launch(mActivity, dbBean);
                }
                break;
            case R.id.line_bottom:
                setIsExit();
                break;
            default:
                break;
        }
    }

    /**
     * Confirming clears the stored token before logout() starts. logout clears it again on both of
     * its outcomes.
     */
    private void setIsExit() {
        if (dialogexit == null) {
            dialogexit = new PublicDialog(mActivity, "温馨提示", "确定要退出吗?");
            dialogexit.setClicklistener(new PublicDialog.OnListener() {
                @Override
                public void doConfirm() {
                    ShareTokenUtils.setCleanToken(SetUserActivity.this);
                    logout();
                }

                @Override
                public void doCancel() {
                }
            });
            dialogexit.show();
            dialogexit.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogexit = null;
                }
            });
        }
    }

    //选择头像
    private void showChooseDialog() {
        // This uses the same open-once guard as the preview: the dismiss listener resets the
        // field, and only then can the chooser be built again.
        if (dialogChooseImage == null) {
            dialogChooseImage = new RxDialogChooseImage(mActivity, RxDialogChooseImage.LayoutType.NO_TITLE);
            dialogChooseImage.setOnInterface(new RxDialogChooseImage.OnInterface() {
                @Override
                public void doConfirm(Uri uri) {
                    // The choose dialog reports the camera output Uri before the camera returns.
                    // It is held only in this field until REQUEST_CAMERA arrives, and a null
                    // value skips the crop.
                    imageUriFromCamera = uri;
                }

                @Override
                public void doCancel() {

                }

            });
            dialogChooseImage.show();
            dialogChooseImage.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogChooseImage = null;
                }
            });
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e(TAG, "resultCode:" + resultCode + "~~~~requestCode:" + requestCode);
        // This branch serves the editor screens, which reply with their own request code as the
        // result code. A null intent skips the refresh.
        if (requestCode == resultCode) {
            if (data != null && requestCode == REQUEST_MODI) {
                String code = data.getStringExtra("name");
                LogUtils.e(TAG, "code:" + code);
                update();
            } else if (data != null && requestCode == REQUEST_M) {
                String code = data.getStringExtra("name");
                LogUtils.e(TAG, "code:" + code);
                update();
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
            showToast("裁剪失败");
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                //显示裁剪后的头像
                case REQUEST_CROPPED_IMG:
                    // The cropped file is shown directly and nothing is uploaded; a null bitmap
                    // leaves the current image in place.
                    try {
                        Bitmap bitmap = ToolsUtils.getFilePathUri(getFilePath(fileheadNewname), this);
                        if (bitmap != null) {
                            iv_mine_head.setImageBitmap(bitmap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                //图片裁剪
                case UCrop.REQUEST_CROP:
                    try {
                        // A successful crop has written newide.jpg under filePath. That file is
                        // uploaded, and the new avatar appears only after the server accepts it.
                        File fileone = new File(getFilePath(fileheadNewname));
                        if (fileone != null){
                            updateFile(fileone);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case UCrop.RESULT_ERROR:
                    try {
                        showToast("裁剪失败");
                    } catch (Exception e) {
                        LogUtils.e(TAG, "" + e.toString());
                        e.printStackTrace();
                    }
                    break;
                //照相机
                case REQUEST_CAMERA:
                    try {
                        if (imageUriFromCamera != null) {
                            String isImag = ToolsUtils.getRealPathFromURI(mActivity, imageUriFromCamera);
                            LogUtils.e("wen", "isImag:" + isImag);
                            File file = new File(isImag);
                            if (file != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri imageUri = FileProvider.getUriForFile(mActivity, "com.talnoria.jpzclim.provider", file);//通过FileProvider创建一个content类型的Uri
                                    setUcrop(imageUri, Uri.parse("file:///" + getFilePath(fileheadNewname)));
                                } else {
                                    setUcrop(Uri.parse("file:///" + getFilePath(fileheadname)), Uri.parse("file:///" + getFilePath(fileheadNewname)));
                                }
                            }
                        }
                    } catch (Exception mE) {
                        LogUtils.e(TAG, "" + mE.toString());
                        mE.printStackTrace();
                    }
                    break;
                //图片库
                case REQUEST_GALLERY:
                    try {
                        // The gallery result goes to setImgPath, which checks the image and then
                        // starts the crop.
                        setImgPath(data);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "" + e.toString());
                        e.printStackTrace();
                    }
                    break;
            }

        }

    }

    /**
     * This resolves the picked Uri to a file path and rejects an image whose measured width is
     * zero or less. If measuring throws, the check is skipped and the crop still starts.
     */
    private void setImgPath(Intent data) {
        String isImgPath = RealPathFromUriUtils.getRealPathFromUri(this, data.getData());
        try {
            int[] imgwh = RealPathFromUriUtils.getImageWidthHeight(isImgPath);
            if (imgwh != null && imgwh.length > 0) {
                if (imgwh[0] <= 0) {
                    showToast("图片小不能选择");
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File file = new File(isImgPath);
        if (file != null) {
            // On N and later the path is wrapped by the FileProvider. Before N the gallery's own
            // Uri is passed unchanged as the crop source.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri imageUri = FileProvider.getUriForFile(mActivity, "com.talnoria.jpzclim.provider", new File(isImgPath));
                setUcrop(imageUri, Uri.parse("file:///" + getFilePath(fileheadNewname)));
            } else {
                setUcrop(data.getData(), Uri.parse("file:///" + getFilePath(fileheadNewname)));
            }
        }
    }

    private void setUcrop(Uri one, Uri two) {
        // This starts uCrop from the first Uri into the second with a square aspect and an output
        // capped at 800 by 800 pixels. The result returns to onActivityResult under
        // UCrop.REQUEST_CROP.
        UCrop.of(one, two).withAspectRatio(1, 1).withMaxResultSize(800, 800).start(mActivity);
    }

    public String getFilePath(String name) {
        // This is plain concatenation, so filePath must end in a slash. For example, the default
        // folder plus "newide.jpg" gives .../jpzim/newide.jpg.
        return filePath + name;
    }

    /**
     * The loading dialog shown here stays up through the upload and the following updatehead call.
     * It is closed here when the upload fails; otherwise updatehead closes it.
     */
    public void updateFile(final File file) {
        showLogdingDialog("上传中,请稍后...");
        ToolsUtils.upImg(this, file.getPath(), new ToolsUtils.OnCallback() {
            @Override
            public void onSuccess(String name) {
                updatehead(name);
            }

            @Override
            public void onError() {
                dismissLogdingDialog();
                showToast("上传失败");
            }
        });
    }

    /**
     * This registers the uploaded name as the user's portrait. Without a token it only closes the
     * loading dialog and sends no request.
     */
    public void updatehead(String file) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            dismissLogdingDialog();
            return;
        }
        RequestService.Request req = RequestBuilderUtil.requestupPortrait(token, file);
        RequestService.getInstance(mActivity).requestData(req, new org.xutils.common.Callback.CacheCallback<String>() {

            @Override
            public void onSuccess(String result) {
                dismissLogdingDialog();
                LogUtils.e(TAG, result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // JSONObject.getString turns a numeric code into text, so both 200 and
                        // "200" in the reply match this check.
                        if ("200".equals(jsonObject.getString("code"))) {
                            // The new avatar is decoded from the local crop file rather than
                            // downloaded. The file is deleted only after a bitmap was decoded from
                            // it; if decoding fails, the file stays in place.
                            Bitmap bitmap = ToolsUtils.getFilePathUri(getFilePath(fileheadNewname), mActivity);
                            if (bitmap != null) {
                                iv_mine_head.setImageBitmap(bitmap);
                                File file = new File(getFilePath(fileheadNewname));
                                if (file != null) {
                                    file.delete();
                                }
                            }
                        } else {
                            // Any other code shows the server's message field. A reply without
                            // that field throws JSONException, which is only printed.
                            showToast(jsonObject.getString("message"));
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
                // A network failure closes the dialog and logs the message but shows the user no
                // toast.
                dismissLogdingDialog();
                if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                    LogUtils.e(TAG, "异常 result:" + ex.getMessage());
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public boolean onCache(String s) {
                return false;
            }
        });

    }

    /**
     * This fetches the user record again after an edit. An empty token instead resets the header
     * to blank text and the default image without any request.
     */
    public void update() {
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            tv_mine_name.setText("");
            tv_mine_num.setText("");
            iv_mine_head.setImageResource(R.mipmap.ic_set_head);
            return;
        }
        RequestService.Request req = RequestBuilderUtil.requestUserInfo(token);
        RequestService.getInstance(mActivity).requestData(req, new org.xutils.common.Callback.CacheCallback<String>() {

            @Override
            public void onSuccess(String result) {
                LogUtils.e(TAG, result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        final JSONObject jsonObject = new JSONObject(result);
                        // Only a reply with code "200" and a non-null data.db replaces dbBean. Any
                        // other reply leaves the screen unchanged.
                        if ("200".equals(jsonObject.getString("code"))) {
                            Gson gson = new Gson();
                            final UserBean userBean = gson.fromJson(result, UserBean.class);
                            if (userBean != null && userBean.getData() != null) {
                                if (userBean.getData().getDb() != null) {
                                    dbBean = userBean.getData().getDb();
                                    tv_mine_num.setText(dbBean.getIdcard());
                                    // The placeholder here is ic_set_head, while onCreate uses
                                    // ic_set_head1.
                                    RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head).dontAnimate();
                                    Glide.with(mActivity).load(dbBean.getPortrait()).apply(options).into(iv_mine_head);
                                    // The id, name and portrait are also stored through
                                    // UserCacheManager.saveLogin, alongside the screen update.
                                    UserCacheManager.saveLogin(dbBean.getUser_id(),
                                            dbBean.getUser_name(),
                                            dbBean.getPortrait());
                                    tv_mine_name.setText(dbBean.getUser_name());
                                    if (mobile != null) {
                                        mobile.setText(dbBean.getMobile());
                                    }
                                    // The row first gets the full name, and then the same
                                    // four-character shortening used in onCreate overwrites it.
                                    if (name != null) {
                                        name.setText(dbBean.getUser_name());
                                    }
                                    String namestr = dbBean.getUser_name().trim();
                                    if (namestr.length() <= 4) {
                                        name.setText(dbBean.getUser_name());
                                    } else {
                                        try {
                                            namestr = namestr.substring(0, 4) + "...";
                                            name.setText(namestr);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                    LogUtils.e(TAG, "异常 result:" + ex.getMessage());
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public boolean onCache(String s) {
                return false;
            }
        });
    }

    //环信， 退出、登录
    private void logout() {
        // A progress dialog that an outside touch cannot close stays up while the chat SDK signs
        // out.
        final ProgressDialog pd = new ProgressDialog(this);
        String st = getResources().getString(R.string.Are_logged_out);
        pd.setMessage(st);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        DemoHelper.getInstance().logout(true, new EMCallBack() {

            @Override
            public void onSuccess() {
                // User, group member, group member name and group list caches are cleared inside
                // the SDK callback, before the switch to the UI thread.
                UserCacheManager.getDeleAll();
                UserCacheManager.getDeleGroupUsers();
                GusNCacheManager.deleAll();
                GroupListManager.deleAll();
                // UI work is posted with runOnUiThread because the callback is not guaranteed to
                // run on the main thread. The posted code opens the login screen, calls
                // ToolsUtils.setMainHome, and finishes this screen.
                SetUserActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        pd.dismiss();
                        // 重新显示登陆页面
                        ShareTokenUtils.setCleanToken(SetUserActivity.this);
                        startActivity(new Intent(SetUserActivity.this, LoginXMsgActivity.class));
                        ToolsUtils.setMainHome(SetUserActivity.this);
                        finish();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                // A failure still clears the token and goes to the login screen, but skips the
                // cache clearing done on success. It closes the dialog and then shows a toast.
                SetUserActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ShareTokenUtils.setCleanToken(SetUserActivity.this);
                        startActivity(new Intent(SetUserActivity.this, LoginXMsgActivity.class));
                        ToolsUtils.setMainHome(SetUserActivity.this);
                        finish();
                        pd.dismiss();
                        Toast.makeText(SetUserActivity.this, "解除绑定失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
