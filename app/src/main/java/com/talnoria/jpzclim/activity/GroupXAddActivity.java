/*
 * Lets the user pick friends to invite into an existing group and sends the chosen ids to the
 * server. On start, updateList fetches the group's current members, then getDetail fetches the
 * user's friend list, removes those already in the group, and fills allFriends and the shown
 * dataBeans for the adapter. Typing in the search box rebuilds dataBeans from allFriends, and
 * tapping a row toggles the entry's uichtype flag. The title bar's right button gathers the
 * flagged ids and posts them through addGroupUser, which on a "200" code hands a result back to
 * the caller and closes the screen. Pull-to-refresh reruns the same two-step load.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.GroupAddXAdapter;
import com.talnoria.jpzclim.bean.ContXBean;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.vondear.rxtools.RxNetTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Screen for picking friends to invite into a group. The full candidate list lives in allFriends
 * and dataBeans holds the currently shown subset; both hold the same entry objects, so a selection
 * flag set through either list shows in both.
 */
public class GroupXAddActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GroupXAddActivity";

    /**
     * Starts this screen for a result under GroupDetailsXActivity.REQUEST_GROUPADD and passes the
     * group id as the "groupId" extra, which onCreate reads back. The context must be an Activity
     * because startActivityForResult is called on it.
     */
    public static void launch(Activity context, String gid) {
        Intent intent = new Intent();
        intent.setClass(context, GroupXAddActivity.class);
        intent.putExtra("groupId",gid);
        context.startActivityForResult(intent, GroupDetailsXActivity.REQUEST_GROUPADD);
    }

    /**
     * Created in onCreate when null. getDetail reaches it as GroupXAddActivity.this.dataBeans
     * because its own parameter has the same name.
     */
    public List<ContXBean.DataBean> dataBeans = null;
    /**
     * Holds the friends not yet in the group, as last loaded by getDetail. Both the search filter
     * and getToBeAddMembers read from this list, so it stays complete while dataBeans shows only a
     * filtered part.
     */
    private List<ContXBean.DataBean> allFriends = new ArrayList<>();
    private TitleBar titleBar = null;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    /**
     * Set from the "groupId" extra in onCreate and sent unchanged to both the member query and the
     * add request. getStringExtra gives null if the launching intent lacked the extra.
     */
    private String groupId = "";
    private RecyclerView rl_acti_fragment;
    private SmartRefreshLayout refresh_group_deta = null;
    private GroupAddXAdapter groupAddXAdapter = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId=getIntent().getStringExtra("groupId");
        setContentView(R.layout.activity_groupone);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("邀请联系人");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("完成");
        titleBar.getRightLayout().setOnClickListener(this);

        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        refresh_group_deta = findViewById(R.id.refresh_group_deta);
        rl_acti_fragment = findViewById(R.id.rl_acti_fragment);

        // The list must exist before the search listener is attached, because onTextChanged clears
        // and refills it.
        if (dataBeans == null) {
            dataBeans = new ArrayList<>();
        }
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {

                    // Each query is a case-insensitive substring test on id card, nickname and
                    // self name, so typing "an" keeps a friend nicknamed "Anna". A null in a field
                    // the test reaches throws, and the catch below ends the filter for that
                    // keystroke.
                    String name = s.toString();
                    dataBeans.clear();
                    for (ContXBean.DataBean friend : allFriends) {
                        if (friend.getId_card().toLowerCase().contains(name.toLowerCase())
                                || friend.getTarget_user_nickname().toLowerCase().contains(name.toLowerCase())
                                || friend.getFriend_self_name().toLowerCase().contains(name.toLowerCase())
                        ) {
                            // Keeps each entry at most once in the shown list, even if allFriends
                            // holds it more than once.
                            if (!dataBeans.contains(friend))
                                dataBeans.add(friend);
                        }
                    }
                    groupAddXAdapter.updateItems(dataBeans);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Empty text restores the full candidate list and hides the clear icon. Any other
                // text shows the icon.
                if (s.length() > 0) {
                    iv_xsearch_clear.setVisibility(View.VISIBLE);
                } else {

                    try {
                        dataBeans.clear();
                        dataBeans.addAll(allFriends);
                        groupAddXAdapter.updateItems(dataBeans);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
                // Clearing the text fires onTextChanged with an empty sequence, which restores the
                // full list, so no list work is needed here.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();

            }
        });
        try {
            // Resize keeps the list visible above the keyboard, and the hidden state keeps the
            // keyboard closed when the screen opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        rl_acti_fragment.setLayoutManager(linearLayoutManager);
        groupAddXAdapter = new GroupAddXAdapter(this);
        if (dataBeans == null) {
            dataBeans = new ArrayList<>();
        }
        // The adapter gets the same dataBeans instance that the search and getDetail later refill,
        // and updateItems is called again after each refill.
        groupAddXAdapter.updateItems(dataBeans);
        rl_acti_fragment.setAdapter(groupAddXAdapter);
        groupAddXAdapter.setListener(new GroupAddXAdapter.OnItemListener() {
            @Override
            public void onClick(ContXBean.DataBean data, int type) {
                if (data != null) {
                    try {
                        // Toggles the selection and copies the flag to the allFriends entry with
                        // the same user id, so the choice survives a later filter that rebuilds
                        // dataBeans from allFriends.
                        data.uichtype = !data.uichtype;
                        for (ContXBean.DataBean friend : allFriends) {
                            // A null user id on the tapped entry throws here. The catch below
                            // swallows it after the flag on data itself has already flipped.
                            if (data.getUser_id().equals(friend.getUser_id())) {
                                friend.uichtype = data.uichtype;
                                break;
                            }
                        }
                        // Every row is redrawn because the callback passes no position for the
                        // toggled entry.
                        groupAddXAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        // Only pull-down refresh is used. Load more stays off because getDetail fetches the friend
        // list in a single request.
        refresh_group_deta.setEnableRefresh(true);
        refresh_group_deta.setEnableLoadMore(false);
        refresh_group_deta.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // With no network, load() stops the spinner at once, so the header does not wait
                // on a request that is never sent.
                if (RxNetTool.isNetworkAvailable(mActivity))
                    updateList(groupId);
                else {
                    showToast("网络不给力，请检查网络设置");
                    load();
                }
            }
        });
        // The first load runs without a pull gesture. updateList shows the loading dialog itself.
        updateList(groupId);
        AppManager.getAppManager().addActivityGroupid(this);
    }
    /**
     * Ends both the refresh and load-more animations of the pull layout. It is called from the
     * network callbacks and from the offline branch of onRefresh. The null check covers a call
     * made before the layout has been found.
     */
    private void load(){
        try{
            if (refresh_group_deta!=null){
                refresh_group_deta.finishRefresh();
                refresh_group_deta.finishLoadMore();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * ids is the comma-joined string from getToBeAddMembers. Without a stored token, nothing is
     * sent and the method returns quietly.
     */
    private void addGroupUser(String groupid, String ids) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            dismissLogdingDialog();
            return;
        }
        showLogdingDialog("邀请中,请稍后");
        RequestService.Request req = RequestBuilderUtil.requestAddGroupUser(token,groupid,ids);

        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                // Returning false declines any cached copy, so only the network response reaches
                // onSuccess.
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
                        // On code "200", the caller receives
                        // GroupDetailsXActivity.REQUEST_GROUPADD as the result code, the same
                        // value launch used as the request code, and this screen closes. Any other
                        // code shows the server's message and leaves the selection in place.
                        if("200".equals(code)){
                            Intent intent=new Intent();
                            setResult(GroupDetailsXActivity.REQUEST_GROUPADD,intent);
                            finish();
                        }
                        else{
                            showToast(jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else{
                    showToast("请求失败");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure only closes the dialog and logs, so the user can tap Done
                // again with the same selection.
                dismissLogdingDialog();
                if (ex != null && !TextUtils.isEmpty(ex.getMessage()))
                    LogUtils.e(TAG, "异常 result:" + ex.getMessage());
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
     * Joins the user ids of selected entries in allFriends, hidden by a search or not, e.g.
     * "12,34," trimmed to "12,34". With nothing selected, substring(0, -1) throws, the exception is
     * caught and "" is returned, which onClick reports as "nothing selected".
     */
    private String getToBeAddMembers() {
        String members = "";
        try {
            for (ContXBean.DataBean data : allFriends) {
                if (data.uichtype) {
                    members += (data.getUser_id() + ",");
                }
            }
            members = members.substring(0, members.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return members;
    }

    /**
     * First step of loading. It fetches the group's members for id and hands them to getDetail, so
     * the friend list can be shown without existing members. The dialog shown here is normally
     * closed by getDetail.
     */
    public void updateList(String id) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        showLogdingDialog("加载中,请稍后");
        RequestService.Request req = RequestBuilderUtil.requestGroupUList(token,id);
        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                LogUtils.e(TAG, result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if ("200".equals(jsonObject.getString("code"))) {
                            Gson gson = new Gson();
                            GroupUserListBean groupUserListBean = gson.fromJson(result, GroupUserListBean.class);
                            if (groupUserListBean != null) {
                                // The dialog is left open here on purpose; getDetail dismisses it
                                // when the friend list arrives. No member data (null) lists
                                // every friend.
                                getDetail(groupUserListBean.getData());
                            }
                        }
                        else {
                            // Each failure here both stops the spinner and closes the dialog,
                            // because getDetail, which normally does both, will not run.
                            load();
                            dismissLogdingDialog();
                            showToast(jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        load();
                        dismissLogdingDialog();
                        e.printStackTrace();
                    }
                } else{
                    load();
                    dismissLogdingDialog();
                    showToast("请求失败");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissLogdingDialog();
                load();
                if (ex != null && !TextUtils.isEmpty(ex.getMessage()))
                    LogUtils.e(TAG, "异常 result:" + ex.getMessage());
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
     * Second step of loading. It fetches the user's full friend list and keeps only friends whose
     * user_id is not among the members passed in. For example, friends 1, 2 and 3 with members 2
     * and 9 leave 1 and 3. Member 2 matches and is removed, and member 9 matches nothing.
     */
    private void getDetail(List<GroupUserListBean.DataBean> dataBeans) {
        String token = ShareTokenUtils.getToken(this);
        if (TextUtils.isEmpty(token)) {
            return;
        }

        RequestService.Request req = RequestBuilderUtil.requestFriendList(token);
        RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // The dialog and spinner close before parsing, so they end even when the body is
                // empty, not "200" or unparsable. In those cases the current list stays as it was.
                dismissLogdingDialog();
                load();
                LogUtils.e(TAG, result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if ("200".equals(jsonObject.getString("code"))) {
                            Gson gson = new Gson();
                            ContXBean contXBean = gson.fromJson(result, ContXBean.class);
                            if (contXBean != null&&contXBean.getData()!=null) {
                                List<ContXBean.DataBean> fetchedFriends=contXBean.getData();
                                if (allFriends == null)
                                    allFriends = new ArrayList<>();
                                // Cleared before refilling, so a refresh replaces the list rather
                                // than appending to it. The old entries are dropped together with
                                // their selection flags.
                                allFriends.clear();
                                if (dataBeans!=null&&dataBeans.size()>0){
                                    synchronized (fetchedFriends) {
                                        // drop friends who are already members of the group
                                        for(GroupUserListBean.DataBean data:dataBeans){
                                            for (ContXBean.DataBean data1:fetchedFriends){
                                                // Removing from fetchedFriends while iterating over it
                                                // is only safe because the loop breaks right after
                                                // the removal; without the break, the next iteration
                                                // would throw ConcurrentModificationException.
                                                if (data1.getUser_id().equals(data.getUser_id())){
                                                    if(fetchedFriends.contains(data1))
                                                        fetchedFriends.remove(data1);
                                                    break;
                                                }
                                            }

                                        }
                                        for (ContXBean.DataBean dadd : fetchedFriends) {
                                            ToolsUtils.setUserInitialLetter(dadd);
                                            allFriends.add(dadd);
                                        }
                                    }
                                }
                                else
                                    allFriends.addAll(fetchedFriends);

                                // The shown list is reset to every candidate without reapplying
                                // any text still in the search box.
                                GroupXAddActivity.this.dataBeans.clear();
                                GroupXAddActivity.this.dataBeans.addAll(allFriends);
                                groupAddXAdapter.updateItems(GroupXAddActivity.this.dataBeans);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Closes the dialog and spinner just as a success would, so a failed refresh does
                // not leave either on screen.
                dismissLogdingDialog();
                load();
                if (ex != null && !TextUtils.isEmpty(ex.getMessage()))
                    LogUtils.e("UserWeb", "异常 result:" + ex.getMessage());
            }
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back closes without setting a result. Done submits the selection, or shows a toast when
        // getToBeAddMembers returns an empty string.
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                String addmembers = getToBeAddMembers();
                if (!TextUtils.isEmpty(addmembers)) {
                    addGroupUser(groupId, addmembers);
                } else {
                    showToast("请选择成员");
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity started for a result from this screen that returns RESULT_OK also closes
        // this one.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

}
