/*
 * Lists the group members the current user may remove, lets the user tick them or filter them by
 * text, and removes the ticked ones in one request. onCreate reads the group id and the caller's
 * role from the intent, sets up the views and calls getDetail, whose response fills allMembers;
 * dataBeans is the filtered copy the adapter shows. A tick is stored in each member object's
 * uitype flag, so getToBeRemovedMembers reads ticks from allMembers whatever the filter shows. The
 * right title button builds the id list, asks for confirmation through setTiAdmin, and
 * delGroupUser posts it, updates the local cache and finishes with a result.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.hyphenate.chatuidemo.cache.GusNCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.GroupDelXAdapter;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.dialog.PublicDialog;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.vondear.rxtools.RxNetTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class GroupXDelActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "GroupXDelActivity";
    private RecyclerView rl_acti_fragment;
    /**
     * Rows currently shown; rebuilt from allMembers on each load and on each search change,
     * holding the same member objects.
     */
    private List<GroupUserListBean.DataBean> dataBeans = new ArrayList<>();
    /**
     * Every removable member from the last load; the source for searching and for collecting
     * ticked ids.
     */
    private List<GroupUserListBean.DataBean> allMembers = new ArrayList<>();
    private TitleBar titleBar = null;

    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    private String groupId = "";
    private String username = "";
    private SmartRefreshLayout refresh_group_deta = null;
    private GroupDelXAdapter groupDelXAdapter = null;
    /**
     * Caller's role in this group, read from the intent; when it is null, getDetail keeps no
     * members at all.
     */
    private GroupWebBean.DataBean groupAdminBean = null;
    /**
     * Reset to 1 on a full reload and increased after a load that returned members.
     */
    private int page = 1;
    /**
     * Non-null only between building the dialog and its dismissal, so tapping the right button
     * while it is open does nothing.
     */
    private PublicDialog kickDialog = null;

    /**
     * Starts this screen for a result under the group details screen's request code, passing the
     * group id and role bean under the keys onCreate reads back.
     */
    public static void launch(Activity context, String groupid, GroupWebBean.DataBean groupAdminBean) {
        Intent intent = new Intent();
        intent.setClass(context, GroupXDelActivity.class);
        intent.putExtra("groupId", groupid);
        intent.putExtra("GroupWebBean.DataBean", groupAdminBean);
        context.startActivityForResult(intent, GroupDetailsXActivity.REQUEST_GROUPUSER);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupId = getIntent().getStringExtra("groupId");
        // Compared later with each member's user id to leave the current user out of the list.
        username = DemoHelper.getInstance().getCurrentUserName();
        groupAdminBean = (GroupWebBean.DataBean) getIntent().getSerializableExtra("GroupWebBean.DataBean");

        setContentView(R.layout.activity_groupone);


        titleBar = findViewById(R.id.title_bar);

        titleBar.setTitle("踢出群成员");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("完成");
        titleBar.getRightLayout().setOnClickListener(this);

        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        refresh_group_deta = findViewById(R.id.refresh_group_deta);
        rl_acti_fragment = findViewById(R.id.rl_acti_fragment);

        try {
            // Keeps the keyboard hidden on entry and resizes the layout when it opens, so the list
            // stays above the search box.
            getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }


        edit_xsearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {

                    String string = s.toString();
                    dataBeans.clear();
                    for (GroupUserListBean.DataBean member : allMembers) {
                        if (member.getGroup_user_nickname().toLowerCase().contains(string.toLowerCase())
                                || member.getUser_name().toLowerCase().contains(string.toLowerCase())
                                || member.getFriend_name().toLowerCase().contains(string.toLowerCase())
                                || member.getId_card().toLowerCase().contains(string.toLowerCase())) {
                            if (!dataBeans.contains(member)) {
                                dataBeans.add(member);
                            }
                        }
                    }
                    groupDelXAdapter.updateItems(dataBeans);


                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With empty text every member is shown again and the clear icon hides; otherwise
                // the icon shows.
                if (s.length() > 0) {
                    iv_xsearch_clear.setVisibility(View.VISIBLE);
                } else {
                    try {
                        dataBeans.clear();
                        dataBeans.addAll(allMembers);
                        groupDelXAdapter.updateItems(dataBeans);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    iv_xsearch_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the text fires onTextChanged with empty text, which restores the full
                // list.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });

        // A missing group id sends no request and leaves the list empty; getDetail's callback
        // checks the adapter for null before updating it.
        if (!TextUtils.isEmpty(groupId)) {
            getDetail(groupId, true);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rl_acti_fragment.setLayoutManager(linearLayoutManager);
        groupDelXAdapter = new GroupDelXAdapter(this);
        if (dataBeans == null) {
            dataBeans = new ArrayList<>();
        }
        groupDelXAdapter.updateItems(dataBeans);
        rl_acti_fragment.setAdapter(groupDelXAdapter);
        groupDelXAdapter.setListener(new GroupDelXAdapter.OnItemListener() {
            @Override
            public void onClick(GroupUserListBean.DataBean data, int type) {
                // Toggle selection and mirror it onto the full member list
                try {

                    if (data != null) {
                        data.uitype = !data.uitype;
                        // The tapped row and its allMembers entry come from the same list fill,
                        // and matching by user id keeps the flag in step; the loop stops at the
                        // first match.
                        for (GroupUserListBean.DataBean member : allMembers) {
                            if (data.getUser_id().equals(member.getUser_id())) {
                                member.uitype = data.uitype;
                                break;
                            }
                        }
                        groupDelXAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        refresh_group_deta.setEnableRefresh(true);
        refresh_group_deta.setEnableLoadMore(false);
        refresh_group_deta.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Without a network, load stops the refresh animation so pull-to-refresh does not
                // stay spinning.
                if (RxNetTool.isNetworkAvailable(mActivity)) {
                    getDetail(groupId, true);
                } else {
                    showToast("网络不给力，请检查网络设置");
                    load();
                }
            }
        });


        AppManager.getAppManager().addActivityGroupid(this);
    }

    /**
     * Ends both refresh and load-more animations; called on every getDetail outcome and on an
     * offline refresh.
     */
    private void load() {
        try {
            if (refresh_group_deta != null) {
                refresh_group_deta.finishRefresh();
                refresh_group_deta.finishLoadMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one removal request for the comma-joined ids. With no stored token it only dismisses
     * the loading dialog and sends nothing.
     */
    private void delGroupUser(final String groupid, final String ids) {
        final String token = ShareTokenUtils.getToken(mActivity);

        if (TextUtils.isEmpty(token)) {
            dismissLogdingDialog();
        } else {
            showLogdingDialog("踢出中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestdelGroup(token, groupid, ids);
            RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(final String result) {

                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {

                            JSONObject jsonObject1 = new JSONObject(result);
                            // Only a code of "200" counts as success: the removed ids are dropped
                            // from the local group cache, the caller gets a result and the screen
                            // closes; any other code shows the server's message.
                            if ("200".equals(jsonObject1.getString("code"))) {
                                GusNCacheManager.deleGroupUsSS(groupid, ids);
                                Intent intent = new Intent();
                                // The caller receives REQUEST_GROUPUSER as the result code.
                                setResult(GroupDetailsXActivity.REQUEST_GROUPUSER, intent);
                                finish();
                            } else {
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON or lacks "code" or "message" is only
                            // printed; the loading dialog is already dismissed.
                            e.printStackTrace();
                        }
                    } else {
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                    // Network errors only close the dialog and are logged; no toast is shown and
                    // the screen stays open with the ticks kept.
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
     * Joins the ids of selected members in the full list, hidden by a search or not. For
     * example, ids 12 and 34 give "12,34,", and the trailing comma is cut to "12,34". With nothing
     * selected, substring(0, -1) throws. The catch then returns "", and onClick shows a prompt
     * instead.
     */
    private String getToBeRemovedMembers() {

        String str = "";
        try {

            for (GroupUserListBean.DataBean dataBean : allMembers) {
                if (dataBean.uitype) {
                    str = str + dataBean.getUser_id() + ",";
                }
            }
            str = str.substring(0, str.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Fetches the group's member list and keeps only those the current user may remove: an admin
     * sees everyone but themselves; a manager sees everyone except themselves, admins and
     * managers; any other role, or a null role bean, sees no one. A true type replaces allMembers
     * and resets page; false appends.
     */
    private void getDetail(final String groupId, final boolean type) {
        final String token = ShareTokenUtils.getToken(this);

        if (!TextUtils.isEmpty(token)) {
            if (type) {
                page = 1;
            }
            showLogdingDialog("");
            RequestService.Request req = RequestBuilderUtil.requestGroupUList(token, groupId);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(final String result) {
                    dismissLogdingDialog();
                    // Stops the refresh animation before parsing, so a parse failure still leaves
                    // the list usable.
                    load();

                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {

                            JSONObject jsonObject = new JSONObject(result);
                            if ("200".equals(jsonObject.getString("code"))) {

                                Gson gson = new Gson();
                                GroupUserListBean groupUserListBean = gson.fromJson(result, GroupUserListBean.class);

                                if (groupUserListBean != null && groupUserListBean.getData() != null) {

                                    List<GroupUserListBean.DataBean> fetchedMembers = new ArrayList<>();
                                    for (GroupUserListBean.DataBean dataBean : groupUserListBean.getData()) {
                                        if (groupAdminBean != null) {
                                            if (groupAdminBean.getIsadmin()) {
                                                // With user u1 as admin and members u1, u2 and u3,
                                                // where u3 is a manager, u2 and u3 remain; if u1 is
                                                // a manager instead, only u2 remains.
                                                if (!username.equals(dataBean.getUser_id())) {
                                                    fetchedMembers.add(dataBean);
                                                }
                                            } else {
                                                if (groupAdminBean.getIsmanager()) {
                                                    if (!username.equals(dataBean.getUser_id())
                                                            && !dataBean.getIs_admin() && !dataBean.getIsmanager()) {
                                                        fetchedMembers.add(dataBean);
                                                    }
                                                }
                                            }
                                        }
                                    }


                                    if (allMembers == null) {
                                        allMembers = new ArrayList<>();
                                    }
                                    if (type) {
                                        // On a full reload page advances only if something
                                        // removable came back; on append it advances if the server
                                        // returned anyone, even if all were filtered out.
                                        if (fetchedMembers.size() > 0) {
                                            page++;
                                        }
                                        // The response builds new member objects, so ticks made
                                        // before a refresh are cleared.
                                        allMembers.clear();
                                        allMembers.addAll(fetchedMembers);
                                    } else {
                                        if (groupUserListBean.getData().size() > 0) {
                                            page++;
                                        }
                                        allMembers.addAll(fetchedMembers);
                                    }
                                    if (dataBeans == null) {
                                        dataBeans = new ArrayList<>();
                                    }

                                    // Refilling dataBeans from allMembers ignores any search text
                                    // still in the box until the text next changes.
                                    dataBeans.clear();
                                    dataBeans.addAll(allMembers);

                                    if (groupDelXAdapter != null) {
                                        groupDelXAdapter.updateItems(dataBeans);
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
                    dismissLogdingDialog();

                    load();

                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e("UserWeb", "异常 result:" + ex.getMessage());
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back arrow closes the screen without setting a result.
            case R.id.left_layout:

                finish();
                break;

            case R.id.right_layout: {

                final String names = getToBeRemovedMembers();
                // An empty string means nothing is ticked, as getToBeRemovedMembers returns "" in
                // that case.
                if (!TextUtils.isEmpty(names)) {
                    setTiAdmin(names);
                } else {
                    showToast("请选择成员");
                }
            }
            break;
        }
    }

    /**
     * Shows the confirmation dialog only when none is open; confirming sends the ids captured when
     * this dialog was built. Once it is dismissed, its listener clears kickDialog, so the next tap
     * builds a new dialog with the selection at that time.
     */
    private void setTiAdmin(final String names) {
        if (null == kickDialog) {
            kickDialog = new PublicDialog(mActivity, "温馨提示", "确定要踢吗?");
            kickDialog.setClicklistener(new PublicDialog.OnListener() {
                @Override
                public void doConfirm() {
                    delGroupUser(groupId, names);
                }

                @Override
                public void doCancel() {
                }
            });
            kickDialog.show();
            kickDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    kickDialog = null;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any screen started from here that returns RESULT_OK closes this one too, without passing
        // a result back.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

}
