/*
 * Shows the user's groups in a pull-to-refresh list, and loads them from the server on every
 * onResume and on each pull-down. A successful reply with a "200" code replaces both the shown
 * list and the local group cache. Any other outcome leaves both as they were and only stops the
 * refresh spinner. The static instance lets other code reach the screen while it is alive, and a
 * tapped group opens ChatActivity as a group chat.
 */
package com.hyphenate.chatuidemo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.GroupListXAdapter;
import com.talnoria.jpzclim.bean.GroupXListBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;

import org.json.JSONObject;
import org.xutils.common.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * My groups, from the server. While it is on top, the main screen calls onResume
 * again when the groups change, which reloads the list. A tap opens the group chat.
 */
public class GroupsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this object, so a newer
     * instance is not wiped when an older one is destroyed.
     */
    public static GroupsActivity instance;

    private SmartRefreshLayout refresh;
    private GroupListXAdapter adapter;
    /**
     * The adapter is handed this same list, and load() refills it in place instead of replacing
     * it.
     */
    private final List<GroupXListBean.DataBean> dataBeans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_grouplist);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("群聊");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        refresh = findViewById(R.id.refresh_grouplist);
        RecyclerView rv = findViewById(R.id.rl_grouplist);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GroupListXAdapter(this);
        // The list starts empty; the first fill comes from the load that onResume runs right after
        // onCreate.
        adapter.updateItems(dataBeans);
        rv.setAdapter(adapter);
        adapter.setListener(new GroupListXAdapter.OnItemListener() {
            @Override
            public void onClick(View v, GroupXListBean.DataBean bean) {
                if (bean != null) {
                    Intent intent = new Intent(mActivity, ChatActivity.class);
                    intent.putExtra("chatType", 2);
                    // ChatActivity treats chat type 2 as a group, so "userId" carries the group id
                    // here.
                    intent.putExtra("userId", bean.getGroup_id());
                    startActivity(intent);
                }
            }
        });
        // Pull-down refresh only; the whole list arrives in one reply, so load-more stays off.
        refresh.setEnableRefresh(true);
        refresh.setEnableLoadMore(false);
        refresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                load();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Android calls onResume after onCreate too, so this is also the first load, and every
        // return to the screen reloads the list.
        load();
    }

    /**
     * Loads my groups from the server and keeps the group cache in step with them.
     */
    private void load() {
        final String token = ShareTokenUtils.getToken(mActivity);
        // Without a login token no request is made; the spinner is stopped and the list keeps its
        // old rows.
        if (TextUtils.isEmpty(token)) {
            refresh.finishRefresh();
            return;
        }
        RequestService.Request req = RequestBuilderUtil.requestMyGroup(token);
        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                refresh.finishRefresh();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString turns a numeric code into text, so a JSON code of 200 or "200"
                    // both match.
                    if ("200".equals(jsonObject.getString("code"))) {
                        GroupXListBean bean = new Gson().fromJson(result, GroupXListBean.class);
                        if (bean != null && bean.getData() != null) {
                            // Clearing first keeps the list from growing on repeated refreshes.
                            dataBeans.clear();
                            dataBeans.addAll(bean.getData());
                            adapter.updateItems(dataBeans);
                            // The cache is emptied and rewritten, so it holds exactly the server's
                            // current list; a group missing from the reply is dropped from the
                            // cache too.
                            GroupListManager.deleAll();
                            GroupListManager.saveAll(bean.getData());
                        }
                    } else {
                        // A non-200 reply shows the server's message and keeps the old list and
                        // cache.
                        showToast(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    // Parse errors are only logged; the spinner was already stopped at the top of
                    // onSuccess.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed request only stops the spinner; the rows already shown stay.
                refresh.finishRefresh();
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
        if (v.getId() == R.id.left_layout) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
