/*
 * Shows the user's custom stickers in a four-column grid whose first tile adds a new one, and lets
 * several be deleted at once. A new image passes a size check, an upload, a server registration
 * call and then a full list fetch. Deletion sends the checked ids to the server and then removes
 * them from the local cache. Every list change ends in upData, which rebuilds the grid from
 * ExprCacheManager, so the grid shows the cache and not the server reply; opening the screen shows
 * the cache only, and a pull refresh replaces it with the server list.
 */
package com.talnoria.jpzclim.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.chatuidemo.cache.ExprCacheInfo;
import com.hyphenate.chatuidemo.cache.ExprCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.ScreenUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.ExprAdapter;
import com.talnoria.jpzclim.bean.ExprBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.vondear.rxtools.RxFileTool;
import com.vondear.rxtools.RxNetTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class AddExpressionActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AddExpressionActivity";
    private TitleBar titleBar;
    private SmartRefreshLayout refresh_expr;
    private RecyclerView rl_expr_list = null;
    private LinearLayout line_expr_bottom = null;
    private TextView tv_expr_set = null;
    private TextView tv_expr_dele = null;
    public static final int REQUEST_CODE_EXPRESSION = 6661;

    /**
     * Every rebuild in upData replaces this list on the UI thread, the add tile first. setCb and the
     * size checks rely on index 0 being that tile.
     */
    private List<ExprBean.DataBean> dataBeans = new ArrayList<>();
    private ExprAdapter exprAdapter = null;
    /**
     * The title bar's right button, which toggles select mode; onClick acts on it only while it is
     * VISIBLE, and upData makes it INVISIBLE when the list holds only the add tile.
     */
    private RelativeLayout right = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addexpression);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("添加单个表情");
        titleBar.setRightTv("整理");
        titleBar.getLeftLayout().setOnClickListener(this);
        right = titleBar.getRightLayout();
        right.setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        refresh_expr = findViewById(R.id.refresh_expr);
        rl_expr_list = findViewById(R.id.rl_expr_list);
        line_expr_bottom = findViewById(R.id.line_expr_bottom);
        tv_expr_set = findViewById(R.id.tv_expr_set);
        tv_expr_dele = findViewById(R.id.tv_expr_dele);
        tv_expr_dele.setOnClickListener(this);
        tv_expr_set.setOnClickListener(this);
        // Puts 2 dp of spacing between the four columns, a count that must match the span of the
        // layout manager set below; false leaves the outer edges without spacing.
        rl_expr_list.addItemDecoration(new GridSpacingItemDecoration(4, ScreenUtils.dip2px(this, 2), false));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        rl_expr_list.setLayoutManager(gridLayoutManager);
        exprAdapter = new ExprAdapter(this);
        // The add tile goes in before any data, so the grid shows it at once, before upDbData
        // delivers the cached list.
        if (dataBeans != null) {
            dataBeans.add(addHead());
        }
        exprAdapter.updateItems(dataBeans);
        rl_expr_list.setAdapter(exprAdapter);
        // The add tile (uitype) opens the picker or asks for permissions. Any other tile flips its
        // checked flag, but only while select mode has made its check state visible.
        exprAdapter.setListener(new ExprAdapter.OnItemListener() {
            @Override
            public void onClick(ExprBean.DataBean data) {
                if (data != null) {
                    if (data.uitype) {
                        // All four permissions must already be granted. If any one is missing, the
                        // whole set is requested and requestSuccess opens the picker afterwards.
                        if (ContextCompat.checkSelfPermission(AddExpressionActivity.this, Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AddExpressionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AddExpressionActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AddExpressionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            pickImage();
                        } else {
                            requestPhotoPermissions();
                        }
                    } else {
                        if (data.isVisibility) {
                            data.isCb = !data.isCb;
                        }
                        exprAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Only pull-down refresh is enabled, because the list comes whole in one request.
        refresh_expr.setEnableRefresh(true);
        refresh_expr.setEnableLoadMore(false);
        refresh_expr.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Offline, no request is made, so load must be called here to stop the spinner the
                // pull has started.
                if (RxNetTool.isNetworkAvailable(AddExpressionActivity.this)) {
                    upDataList();
                } else {
                    showToast("网络不给力，请检查网络设置");
                    load();

                }
            }
        });
        // Opening the screen shows only the cached stickers. The server list is fetched after a
        // pull or after an upload.
        upDbData();
    }

    /**
     * Ends the refresh spinner. upDataList calls it on each outcome and the offline path calls it
     * too, so a pull never leaves the indicator running. Exceptions from the layout are printed
     * and ignored.
     */
    private void load() {
        try {
            if (refresh_expr != null) {
                refresh_expr.finishRefresh();
                refresh_expr.finishLoadMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            // The right button toggles select mode. Either the bottom bar with the delete action
            // appears and every sticker tile shows its check state, or both are hidden again.
            case R.id.right_layout:
                if (right != null && right.getVisibility() == View.VISIBLE && dataBeans != null) {
                    // A size of 1 means only the add tile is present, as with an empty cache, so
                    // there is nothing to select.
                    if (dataBeans.size() <= 1) {
                        showToast("没有图片!");
                    } else {
                        if (line_expr_bottom != null) {
                            if (line_expr_bottom.getVisibility() == View.GONE) {
                                line_expr_bottom.setVisibility(View.VISIBLE);
                                setCb(true);
                            } else {
                                line_expr_bottom.setVisibility(View.GONE);
                                setCb(false);
                            }
                        }
                    }

                }
                break;
            // A request is sent only when at least one tile is checked; an empty id string sends
            // nothing.
            case R.id.tv_expr_dele: {
                String ids = getCheckedIds();
                if (!TextUtils.isEmpty(ids)) {
                    deleImgList(ids);
                }
            }
            break;
        }
    }

    /**
     * Joins the ids of the checked tiles with commas: checked ids 12 and 15 build "12,15,", and
     * the last comma is cut to give "12,15". Tiles with an empty or null id are skipped. With
     * nothing checked, substring on an empty string throws, the catch prints it, and the empty
     * string is returned, which onClick treats as nothing to delete.
     */
    private String getCheckedIds() {
        String ids = "";
        try {
            for (ExprBean.DataBean dataBean : dataBeans) {
                if (!TextUtils.isEmpty(dataBean.getId()) && dataBean.isCb) {
                    ids += dataBean.getId() + ",";
                }
            }
            ids = ids.substring(0, ids.length() - 1);
            LogUtils.e(TAG, "ids:" + ids);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Shows or hides the check state of every sticker tile through isVisibility, leaving the tile
     * at index 0 alone. When only the add tile exists, nothing changes and no redraw is requested.
     */
    private void setCb(boolean isCb) {
        if (dataBeans != null && dataBeans.size() > 1) {
            // index 0 is the "add" item
            for (int i = 1; i < dataBeans.size(); i++) {
                dataBeans.get(i).isVisibility = isCb;
            }
            if (exprAdapter != null) {
                exprAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the add tile. uitype marks it for the click listener, and it carries a local drawable
     * instead of an image URL.
     */
    private ExprBean.DataBean addHead() {
        ExprBean.DataBean dataBean = new ExprBean.DataBean();
        dataBean.uitype = true;
        dataBean.setIcon(R.mipmap.ic_chat_customadd);
        return dataBean;
    }

    /**
     * Links requestPhotoPermissions to the annotated requestSuccess and requestFail; all three
     * must use this same value.
     */
    private final static int REQUEST_CODE = 1212;

    /**
     * Asks for the camera, both location permissions and external storage in one request. The
     * outcome arrives through onRequestPermissionsResult.
     */
    private void requestPhotoPermissions() {
        try {
            PermissionGen.with(this).addRequestCode(REQUEST_CODE).
                    permissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE).
                    request();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            // PermissionGen matches the request code and calls the method of this activity
            // annotated for it. Without this forward, neither requestSuccess nor requestFail would
            // run.
            PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @PermissionSuccess(requestCode = REQUEST_CODE)
    public void requestSuccess() {
        showToast("授权成功");
        pickImage();
    }

    /**
     * On refusal the picker stays closed and the user is sent to the app's settings page to grant
     * the permissions there.
     */
    @PermissionFail(requestCode = REQUEST_CODE)
    public void requestFail() {
        showToast("授权失败,您需要去设置应用权限");
        ToolsUtils.goToSetting(this);
    }

    /**
     * Opens the gallery for a single image, with GIFs, the camera and compression allowed. The
     * result returns to onActivityResult under 188, which must match the case there.
     */
    private void pickImage() {
        PictureSelector.create(AddExpressionActivity.this)
                .openGallery(PictureMimeType.ofImage())
                .isGif(true)
                .theme(R.style.picture_default_style)
                .imageSpanCount(4)
                .selectionMode(PictureConfig.SINGLE)
                .isCamera(true)
                .compress(true)
                .minimumCompressSize(100)
                .forResult(188);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 188 is the picker request sent by pickImage.
            case 188:
                try {
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    if (selectList != null && selectList.size() > 0) {
                        // The compressed copy is preferred; when the selector gives no compressed
                        // path, the original path is used.
                        String imgPath = selectList.get(0).getCompressPath();
                        if (TextUtils.isEmpty(imgPath)) {
                            imgPath = selectList.get(0).getPath();
                        }
                        File file = new File(imgPath);
                        long size = RxFileTool.getFileAllSize(imgPath);
                        // Only sizes from 1 byte up to just under 3 * 1024 * 1024 = 3,145,728
                        // bytes are uploaded. A 2,000,000-byte image passes. A size of 0 or less
                        // is reported as a broken image, and 3,145,728 bytes or more as too large.
                        if (size > 0 && size < 3 * 1024 * 1024) {
                            upaddImg(file);
                        } else {
                            if (size <= 0) {
                                showToast("图片损坏");
                            } else {
                                showToast("图片过大,图片必须小于3M");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * First step of adding a sticker: shows the loading dialog and uploads the file. On success
     * the returned name goes to addImgName, which keeps the dialog open until its own reply
     * arrives; on failure the dialog is closed here.
     */
    private void upaddImg(File file) {
        showLogdingDialog("上传中,请稍后...");
        ToolsUtils.upImg(this, file.getPath(), new ToolsUtils.OnCallback() {
            @Override
            public void onSuccess(String name) {
                addImgName(name);
            }

            @Override
            public void onError() {
                dismissLogdingDialog();
                showToast("上传失败");
            }
        });
    }


    /**
     * Registers the uploaded file name with the server, with the third argument fixed at "1". On
     * code "200", the whole list is fetched again so the new sticker reaches the cache and the
     * grid; any other code shows the server's message. Without a token, the dialog is closed and
     * nothing is sent.
     */
    private void addImgName(String imgname) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            dismissLogdingDialog();
        } else {

            RequestService.Request req = RequestBuilderUtil.requestAddPhiz(token, imgname, "1");
            RequestService.getInstance(mActivity).
                    requestData(req, new Callback.CacheCallback<String>() {
                        @Override
                        public boolean onCache(String result) {
                            // Returning false tells xUtils not to use a cached reply, so only the
                            // network result reaches onSuccess.
                            return false;
                        }

                        @Override
                        public void onSuccess(String result) {
                            dismissLogdingDialog();
                            LogUtils.e(TAG, result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject1 = new JSONObject(result);
                                    // getString also turns a numeric code into text, so both 200
                                    // and "200" match. A reply without a code throws
                                    // JSONException, which is printed and leaves the list as it
                                    // was.
                                    String code = jsonObject1.getString("code");
                                    if ("200".equals(code)) {
                                        upDataList();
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

    }

    /**
     * Sends the comma-joined ids to the server for deletion. On code "200", the bottom bar is
     * hidden, and on a background thread the same ids are removed from the cache before upData
     * rebuilds the grid. The list is not fetched from the server again.
     */
    private void deleImgList(final String ids) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (!TextUtils.isEmpty(token)) {
            showLogdingDialog("操作中,请稍后...");
            RequestService.Request req = RequestBuilderUtil.requestDelePhiz(token, ids);
            RequestService.getInstance(mActivity).
                    requestData(req, new Callback.CacheCallback<String>() {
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
                                        line_expr_bottom.setVisibility(View.GONE);
                                        ThreadTool.I().executeSafe(new Runnable() {
                                            @Override
                                            public void run() {
                                                ExprCacheManager.delesExpr(ids);
                                                upData();
                                            }
                                        });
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

    }

    /**
     * Fetches the full sticker list with the stored token. On code "200", the reply is parsed with
     * Gson. Each outcome closes the dialog and stops the refresh spinner, and without a token
     * nothing is sent.
     */
    private void upDataList() {
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            dismissLogdingDialog();
            load();
        } else {
            RequestService.Request req = RequestBuilderUtil.requestPhizList(token);
            RequestService.getInstance(mActivity).
                    requestData(req, new Callback.CacheCallback<String>() {
                        @Override
                        public boolean onCache(String result) {
                            return false;
                        }

                        @Override
                        public void onSuccess(String result) {
                            dismissLogdingDialog();
                            load();
                            LogUtils.e(TAG, result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject1 = new JSONObject(result);
                                    if ("200".equals(jsonObject1.getString("code"))) {
                                        Gson gson = new Gson();
                                        ExprBean exprBean = gson
                                                .fromJson(result, ExprBean.class);
                                        if (exprBean != null && exprBean.getData() != null) {
                                            // This local list shadows the field; the field itself
                                            // is replaced only in upData, from the cache.
                                            final List<ExprBean.DataBean> dataBeans = exprBean.getData();
                                            ThreadTool.I().executeSafe(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // On a background thread, deleAll runs before save
                                                    // so the cache ends up holding the server's list and
                                                    // no entries from before it; upData then redraws
                                                    // from it.
                                                    ExprCacheManager.deleAll();
                                                    ExprCacheManager.save(dataBeans);
                                                    upData();
                                                }
                                            });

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
                            dismissLogdingDialog();
                            load();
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
     * Loads the grid from the cache off the UI thread, since upData reads ExprCacheManager
     * directly.
     */
    private void upDbData() {
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                upData();
            }
        });
    }

    /**
     * Rebuilds the displayed list from the cache with the add tile first. It runs on a background
     * thread, so it fills a new list there and hands it to the field and the views with
     * runOnUiThread: the UI thread alone touches the shown list.
     */
    private void upData() {
        final List<ExprBean.DataBean> items = new ArrayList<>();
        items.add(addHead());
        // Each cache entry becomes a tile with only its id and big image URL set. Null entries are
        // skipped, and a null or empty cache leaves only the add tile.
        List<ExprCacheInfo> exprCacheInfos = ExprCacheManager.getAll();
        if (exprCacheInfos != null && exprCacheInfos.size() > 0) {
            for (ExprCacheInfo exprCacheInfo : exprCacheInfos) {
                if (exprCacheInfo != null) {
                    ExprBean.DataBean dataBean = new ExprBean.DataBean();
                    dataBean.setId(exprCacheInfo.getEmojId());
                    dataBean.setImghttp(exprCacheInfo.getImgbighttp());
                    items.add(dataBean);
                }
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataBeans = items;
                // With only the add tile, select mode is closed and the right button is made
                // INVISIBLE, so it keeps its space but onClick ignores it.
                if (dataBeans.size() <= 1) {
                    line_expr_bottom.setVisibility(View.GONE);
                    right.setVisibility(View.INVISIBLE);
                } else {
                    right.setVisibility(View.VISIBLE);
                }
                if (exprAdapter != null) {
                    exprAdapter.updateItems(dataBeans);
                }
            }
        });

    }


}
