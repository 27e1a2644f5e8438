/*
 * Shows the user's groups in a pull-to-refresh list and opens a group chat when a row is tapped.
 * onCreate clears cached group messages through SysMsgCacheManager, binds an empty adapter, and
 * calls update. update posts the my-group request with the stored token. On a "200" reply it puts
 * the parsed list in the adapter and replaces the GroupListManager cache. A pull repeats update
 * when the network is available; otherwise it shows a toast and just ends the refresh animation.
 * Coming back from a chat started with request code 11 triggers another update.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.cache.SysMsgCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.GroupListXAdapter;
import com.talnoria.jpzclim.bean.GroupXListBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.vondear.rxtools.RxNetTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * use to show the group list
 */

public class GroupListActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = "GroupListActivity";
    private TitleBar titleBar = null;

    private SmartRefreshLayout refresh_grouplist;
    private RecyclerView rl_grouplist;
    /**
     * Empty list handed to the adapter so it has items before the first reply arrives.
     */
    private List<GroupXListBean.DataBean> dataBeans = null;

    private GroupListXAdapter groupListXAdapter = null;


    /**
     * 进入群组列表页面
     */
    public static void launch(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, GroupListActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouplist);

        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("群列表");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);


        SysMsgCacheManager.deleGroupMsg();

        dataBeans = new ArrayList<>();
        refresh_grouplist = findViewById(R.id.refresh_grouplist);
        rl_grouplist = findViewById(R.id.rl_grouplist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rl_grouplist.setLayoutManager(linearLayoutManager);
        groupListXAdapter = new GroupListXAdapter(this);
        groupListXAdapter.updateItems(dataBeans);
        rl_grouplist.setAdapter(groupListXAdapter);

        groupListXAdapter.setListener(new GroupListXAdapter.OnItemListener() {
            @Override
            public void onClick(View v, GroupXListBean.DataBean bean) {

                if (bean != null) {
                    Intent intent = new Intent(mActivity, ChatActivity.class);
                    // chatType 2 with the group id in "userId" opens a group chat; request code 11
                    // makes onActivityResult reload the list when the chat closes.
                    intent.putExtra("chatType", 2);
                    intent.putExtra("userId", bean.getGroup_id());
                    startActivityForResult(intent, 11);
                }
            }
        });

        refresh_grouplist.setEnableRefresh(true);
        // Load-more is off because the whole list comes in a single response.
        refresh_grouplist.setEnableLoadMore(false);
        refresh_grouplist.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                if (RxNetTool.isNetworkAvailable(GroupListActivity.this)) {
                    update();
                } else {
                    showToast("网络不给力，请检查网络设置");
                    // Without a network, load() only stops the refresh indicator so the pull does
                    // not spin on.
                    load();
                }
            }
        });

        update();


    }

    /**
     * Ends both the refresh and load-more indicators; it is called on success and on error so a
     * pull always finishes, and any exception is ignored.
     */
    private void load() {

        try {
            if (refresh_grouplist != null) {
                refresh_grouplist.finishRefresh();
                refresh_grouplist.finishLoadMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Set true only after a list has been put in the adapter and cache; each failure path in
     * update resets it to false.
     */
    private boolean isUpData = false;

    public void update() {
        final String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            isUpData = false;
        } else {
            // Dismissed on every success and failure path of the callback below.
            showLogdingDialog("");

            RequestService.Request req = RequestBuilderUtil.requestMyGroup(token);

            RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {

                    // Called first, so the refresh indicator stops whatever the reply contains.
                    load();

                    LogUtils.e(TAG, result);

                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            if ("200".equals(jsonObject1.getString("code"))) {

                                Gson gson = new Gson();

                                // The reply is first checked with org.json for code "200", then
                                // parsed a second time with Gson into the typed bean.
                                GroupXListBean groupXListBean = gson.fromJson(result, GroupXListBean.class);

                                if (groupXListBean != null) {

                                    // Null data leaves both the adapter and the cache untouched,
                                    // but the dialog is still dismissed.
                                    if (groupXListBean.getData() != null) {

                                        groupListXAdapter.updateItems(groupXListBean.getData());
                                        isUpData = true;
                                        // Clearing before saving makes the cache match the
                                        // server's list instead of keeping groups the user has
                                        // left.
                                        GroupListManager.deleAll();
                                        GroupListManager.saveAll(groupXListBean.getData());
                                    }

                                }

                                dismissLogdingDialog();

                            } else {

                                isUpData = false;

                                dismissLogdingDialog();

                                showToast(jsonObject1.getString("message"));

                            }

                        } catch (JSONException e) {
                            // Malformed JSON only closes the dialog and logs; the list keeps its
                            // previous items.
                            isUpData = false;
                            dismissLogdingDialog();
                            e.printStackTrace();

                        }
                    } else {
                        isUpData = false;
                        dismissLogdingDialog();

                    }

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Errors clear the flag, close the dialog and stop the refresh indicator; the
                    // list keeps its previous items.
                    isUpData = false;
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

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.left_layout:
                finish();
                break;

            default:
                break;

        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after any return from the chat, whatever the result code.
        if (requestCode == 11) {
            update();
        }

    }
}
