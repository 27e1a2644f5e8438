/*
 * Lets the user name a new group and choose its head image, then creates the group on the server.
 * launch passes the chosen members as a serializable ContXBean, and onCreate lists them. The head
 * comes from a chooser dialog: the captured or picked image goes through a square UCrop into a
 * fixed file under filePath, and the crop result sets fileone and isHead. Pressing done checks the
 * name and the head, then a GroupDialog picks type 1 or 2. After that, upload, group creation and
 * member adding each start from the previous step's success callback, ending in the group chat and
 * RESULT_OK for the caller.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.GroupNameAdapter;
import com.talnoria.jpzclim.bean.ContXBean;
import com.talnoria.jpzclim.dialog.GroupDialog;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 群组名字和头像
 */

public class GroupNameActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GroupNameActivity";

    /**
     * Request code passed to startActivityForResult in launch, so the caller can recognise the
     * RESULT_OK set after the members are added.
     */
    public static final int REQUEST_GROUP = 0x007b;
    private static final int REQUEST_SAOMA_IMG = 3;
    private static final int REQUEST_SAOMA_PZ = 5001;
    private static final int REQUEST_SAOMA_XC = 5002;
    private TitleBar titleBar = null;
    private List<ContXBean.DataBean> dataBeans = null;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    private GroupNameAdapter groupNameAdapter = null;
    private ImageView iv_grouptwo_head = null;
    /**
     * Held only while the chooser is showing. It is reset to null on dismiss, so showChooseDialog
     * never opens a second chooser.
     */
    private RxDialogChooseImage dialogChooseImage = null;
    /**
     * Set by the chooser's confirm callback and read later when the REQUEST_SAOMA_PZ result
     * arrives. It stays null if the chooser never confirmed, and then that result is ignored.
     */
    private Uri imageUriFromCamera = null;

    /**
     * Becomes true only after a crop finishes, and the done button refuses to continue while it is
     * false.
     */
    private boolean isHead = false;
    /**
     * Points at the cropped head file, getFilePath(fileheadNewname). It is what gets uploaded, and
     * it is deleted once the group has been created.
     */
    private File fileone = null;
    /**
     * Same single-instance pattern as dialogChooseImage: non-null only while the type dialog is
     * open.
     */
    private GroupDialog groupDialog = null;

    /**
     * Wraps the member list in a ContXBean under the key "ContXBean", the same key onCreate reads
     * back.
     */
    public static void launch(Activity mActivity, List<ContXBean.DataBean> dataBeans) {
        ContXBean contXBean = new ContXBean();
        contXBean.setDataBeans(dataBeans);
        Intent intent = new Intent();
        intent.setClass(mActivity, GroupNameActivity.class);
        intent.putExtra("ContXBean", contXBean);
        mActivity.startActivityForResult(intent, REQUEST_GROUP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouptwo);
        Intent intent = getIntent();
        ContXBean newmembers = (ContXBean) intent.getSerializableExtra("ContXBean");
        // When the extra or its list is missing, dataBeans stays null and no adapter is attached,
        // so the list stays empty.
        if (newmembers != null && newmembers.getDataBeans() != null) {
            dataBeans = newmembers.getDataBeans();
        }
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("新的群组");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("完成");
        titleBar.getRightLayout().setOnClickListener(this);
        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        iv_grouptwo_head = findViewById(R.id.iv_grouptwo_head);
        iv_grouptwo_head.setOnClickListener(this);
        ListView listView = findViewById(R.id.list);
        // Only toggles the clear icon: visible while the name field holds any text, gone when it
        // is empty.
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    iv_xsearch_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_xsearch_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });

        if (dataBeans != null) {
            groupNameAdapter = new GroupNameAdapter(mActivity, dataBeans);
            listView.setAdapter(groupNameAdapter);
        }

        // Field initializers run before onCreate, so filePath starts as the jpzim directory. When
        // ToolsUtils.getImagePath gives an empty result for it, the head files go to the storage
        // root instead, and both getFilePath names follow.
        if (TextUtils.isEmpty(ToolsUtils.getImagePath(filePath))) {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }
    }

    private void showChooseDialog() {
        if (dialogChooseImage == null) {
            dialogChooseImage = new RxDialogChooseImage(mActivity, RxDialogChooseImage.LayoutType.NO_TITLE);
            // The confirm callback only stores the Uri. The capture result itself comes back later
            // through onActivityResult under REQUEST_SAOMA_PZ.
            dialogChooseImage.setOnInterface(new RxDialogChooseImage.OnInterface() {
                @Override
                public void doConfirm(Uri uri) {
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_grouptwo_head:
                showChooseDialog();
                break;
            case R.id.left_layout:
                finish();
                break;
            // Done button: an empty name or a missing cropped head stops here with a toast.
            // Otherwise the type dialog opens with the name captured for its callbacks.
            case R.id.right_layout:
                final String name = edit_xsearch.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    showToast("请添加群名称");
                    break;
                }
                if (!isHead) {
                    showToast("请添加头像");
                    break;
                }
                showDialog(name);
                break;
        }
    }

    private void showDialog(final String name) {
        try {
            if (groupDialog == null) {
                groupDialog = new GroupDialog(this);
                groupDialog.show();
                // Option one creates a type 1 group and option two a type 2 group. Both do nothing
                // while fileone is null, which cannot happen once isHead is set.
                groupDialog.setClicklistener(new GroupDialog.OnListener() {
                    @Override
                    public void onOne() {
                        if (fileone != null) {
                            updateFile(1, name, fileone);
                        }
                    }

                    @Override
                    public void onTwo() {
                        if (fileone != null) {
                            updateFile(2, name, fileone);
                        }
                    }
                });
                groupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        groupDialog = null;
                    }
                });
                groupDialog.setCanceledOnTouchOutside(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog, uploads the local file, and on success passes the returned image
     * value straight into updateGrouphead. The dialog stays up across the chain and is dismissed
     * by whichever step ends it.
     */
    public void updateFile(final int type, final String name, final File file) {
        showLogdingDialog("上传中,请稍后...");
        ToolsUtils.upImg(this, file.getPath(), new ToolsUtils.OnCallback() {
            @Override
            public void onSuccess(String img) {
                updateGrouphead(type, name, img);
            }

            @Override
            public void onError() {
                dismissLogdingDialog();
                showToast("上传失败");
            }
        });
    }

    /**
     * An empty token dismisses the loading dialog and returns without any message. Otherwise it
     * sends the name, uploaded image and type to the create-group request.
     */
    public void updateGrouphead(final int type, final String name, String file) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            dismissLogdingDialog();
            return;
        }
        RequestService.Request req = RequestBuilderUtil.requestCreateGroup(token, name, file, type);
        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // The loading dialog closes here even on success, so the following addGroupUser
                // request runs without it.
                dismissLogdingDialog();
                LogUtils.e(TAG, result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject1 = new JSONObject(result);
                        // code is compared as the string "200". Any other value shows the server's
                        // message, and a malformed body only prints the JSONException without
                        // telling the user.
                        String code = jsonObject1.getString("code");
                        if ("200".equals(code)) {
                            // On success the data field is taken as the new group id. It is cached
                            // locally with the name and type, then used to add the members.
                            final String groupid = jsonObject1.getString("data");
                            // The cropped file is kept until the group is created, so a failed
                            // create can be tried again with the same head.
                            if (fileone != null) {
                                fileone.delete();
                            }
                            UserCacheManager.saveGroup(groupid, name);
                            GroupListManager.addGroupUSNName(groupid, name, "", String.valueOf(type));
                            String ids = getToBeAddMembers();
                            addGroupUser(groupid, ids);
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

    /**
     * Second request of the chain: adds the comma-separated member ids to the new group. An empty
     * token again ends silently.
     */
    private void addGroupUser(final String groupid, String ids) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            dismissLogdingDialog();
            return;
        }
        RequestService.Request req = RequestBuilderUtil.requestAddGroupUser(token, groupid, ids);
        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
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
                        String code = jsonObject1.getString("code");
                        if ("200".equals(code)) {
                            if (!TextUtils.isEmpty(groupid)) {
                                Intent intent = new Intent(mActivity, ChatActivity.class);
                                // chatType 2 with the group id as userId opens the chat screen for
                                // this group. It is skipped if the id is empty, but the activity
                                // still finishes.
                                intent.putExtra("chatType", 2);
                                intent.putExtra("userId", groupid);
                                startActivity(intent);
                            }
                            // RESULT_OK is delivered to the activity that started this one through
                            // launch with REQUEST_GROUP.
                            GroupNameActivity.this.setResult(Activity.RESULT_OK);
                            GroupNameActivity.this.finish();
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

    /**
     * Joins every member's user_id with commas. For example, ids 7 and 9 build "7,9," and the
     * trailing comma is cut to give "7,9".
     */
    public String getToBeAddMembers() {
        String ids = "";
        try {
            for (ContXBean.DataBean dataBean : dataBeans) {
                ids = ids + dataBean.getUser_id() + ",";
            }
            // With an empty list, substring(0, -1) throws. With a null list, the loop throws. Both
            // are caught, so ids stays "" in either case.
            ids = ids.substring(0, ids.length() - 1);
            LogUtils.e(TAG, "ids:" + ids);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e(TAG, "resultCode:" + resultCode + "~~~~requestCode:" + requestCode);
        // Only successful results and a failed crop are handled; a cancelled camera, gallery or
        // crop result changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            String isImag = null;
            File file = null;
            switch (requestCode) {
                case REQUEST_SAOMA_PZ:
                    try {
                        if (imageUriFromCamera != null) {
                            // The stored capture Uri is turned into a file path. On API 24 and
                            // above, UCrop gets a FileProvider content Uri for that file.
                            isImag = ToolsUtils.getRealPathFromURI(mActivity, imageUriFromCamera);
                            LogUtils.e("wen", "isImag:" + isImag);
                            file = new File(isImag);
                            if (file != null && Build.VERSION.SDK_INT >= 24) {
                                Uri imageuri = FileProvider.getUriForFile(mActivity, "com.talnoria.jpzclim.provider", file);
                                setUcrop(imageuri, Uri.parse("file:///" + getFilePath(fileheadNewname)));
                            } else {
                                // Below API 24 the crop source is the fixed fileheadname file
                                // rather than the resolved path. The output is always
                                // fileheadNewname.
                                setUcrop(Uri.parse("file:///" + getFilePath(fileheadname)), Uri.parse("file:///" + getFilePath(fileheadNewname)));
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, "" + e.toString());
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_SAOMA_XC:
                    try {
                        // A gallery pick carries its Uri in data, and setImgPath hands it to the
                        // cropper.
                        setImgPath(data);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "" + e.toString());
                        e.printStackTrace();
                    }
                    break;
                case UCrop.REQUEST_CROP:
                    try {
                        // The crop wrote to the same fixed output file, so this reads it back. A
                        // later crop overwrites it in place.
                        fileone = new File(getFilePath(fileheadNewname));
                        isHead = true;
                        // Decodes the cropped file for the preview. A null bitmap leaves the old
                        // preview, although isHead has already been set.
                        Bitmap bitmap = ToolsUtils.getFilePathUri(getFilePath(fileheadNewname), this);
                        if (bitmap != null) {
                            iv_grouptwo_head.setImageBitmap(bitmap);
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
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
            // UCrop reports a failed crop with RESULT_ERROR under REQUEST_CROP, which the
            // RESULT_OK branch never sees.
            showToast("裁剪失败");
        }
    }

    private void setImgPath(Intent data) {
        // Resolves the picked Uri to a file path, used both for the size check and for the
        // FileProvider Uri.
        String isImgPath = RealPathFromUriUtils.getRealPathFromUri(this, data.getData());
        try {
            int[] imgwh = RealPathFromUriUtils.getImageWidthHeight(isImgPath);
            if (imgwh != null && imgwh.length > 0) {
                // The pick is rejected only when the first entry is zero or negative. If reading
                // the size throws, the check is skipped and cropping goes ahead.
                if (imgwh[0] <= 0) {
                    showToast("图片小不能选择");
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File file = new File(isImgPath);
        // API 24 and above gets a FileProvider content Uri for the resolved file. Older versions
        // pass the gallery Uri unchanged.
        if (file != null && Build.VERSION.SDK_INT >= 24) {
            Uri imageuri = FileProvider.getUriForFile(mActivity, "com.talnoria.jpzclim.provider", new File(isImgPath));
            setUcrop(imageuri, Uri.parse("file:///" + getFilePath(fileheadNewname)));
        } else {
            setUcrop(data.getData(), Uri.parse("file:///" + getFilePath(fileheadNewname)));
        }
    }

    /**
     * 剪切图片
     */
    private void setUcrop(Uri uri, Uri outuri) {
        // Forces a 1:1 crop no larger than 800 by 800. The result returns to onActivityResult
        // under UCrop.REQUEST_CROP and is written to outuri, always fileheadNewname here.
        UCrop.of(uri, outuri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(800, 800)
                .start(mActivity);
    }

    /**
     * 图片存储目录
     */
    private String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/jpzim/";

    /**
     * Crop source file name used only on the pre-API-24 camera path.
     */
    private String fileheadname = "ide.jpg";
    /**
     * Crop output file name. It is the previewed head, the uploaded file and the file deleted
     * after creation.
     */
    private String fileheadNewname = "newide.jpg";

    /**
     * Plain concatenation. Both possible filePath values end with "/", so this yields, for
     * example, the jpzim directory followed by newide.jpg.
     */
    public String getFilePath(String fileNameString) {
        return filePath + fileNameString;
    }
}
