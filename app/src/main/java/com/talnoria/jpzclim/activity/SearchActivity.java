/*
 * Searches locally cached friends and groups by text and opens a chat with the chosen one.
 * onCreate starts a background read of both caches and turns every entry into a ContXBean.DataBean
 * in allContacts on the UI thread, friends first, then groups. Each text change rebuilds
 * shownContacts from allContacts by case-insensitive substring match on three fields and hands it
 * to ActiWorksAdapter. Tapping an item opens ChatActivity as a one-to-one or group chat, based on
 * the uitype set during the cache merge. The refresh layout's pull and load-more gestures are
 * switched off, and load() only ends their animations.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.hyphenate.chatuidemo.cache.FriendsCacheInfo;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.cache.GroupListCacheInfo;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.ActiWorksAdapter;
import com.talnoria.jpzclim.bean.ContXBean;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.vondear.rxtools.RxNetTool;

import java.util.ArrayList;
import java.util.List;

//搜索
public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SearchActivity";
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    private RecyclerView rl_acti_fragment;
    private ActiWorksAdapter actiWorksAdapter = null;
    /**
     * Current matches for the query, cleared and refilled on every text change.
     */
    private List<ContXBean.DataBean> shownContacts = new ArrayList<>();
    /**
     * Every cached friend and group, refilled in place by the cache task so the same list object
     * is kept.
     */
    private List<ContXBean.DataBean> allContacts = new ArrayList<>();
    private SmartRefreshLayout refresh_acti_fragment;
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SearchActivity.class);
        context.startActivity(intent);
    }
    /**
     * 功能描述:状态栏设置
     */
    @Override
    public boolean setStatusBar() {
        // Paints the status bar white.
        setStatusBar(ContextCompat.getColor(this, R.color.white));
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xsearch);
        findViewById(R.id.line_xsearch_back).setOnClickListener(this);
        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        iv_xsearch_clear.setOnClickListener(this);
        // The result list is rebuilt from allContacts on every text change, so it always reflects
        // the current query and never narrows earlier results.
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, final int start, int before, int count) {
                // A contact matches when the query occurs anywhere in its nickname,
                // friend_self_name or id_card, ignoring case. For example, "an" matches a nickname
                // "Dan".
                final String string = s.toString();
                try {
                    shownContacts.clear();
                    for (ContXBean.DataBean contact : allContacts) {
                        if (contact.getTarget_user_nickname().toLowerCase().contains(string.toLowerCase())||
                                contact.getFriend_self_name().toLowerCase().contains(string.toLowerCase())||
                                contact.getId_card().toLowerCase().contains(string.toLowerCase())) {
                            // The contains check (by equals) keeps an entry from being added twice
                            // during one rebuild.
                            if (!shownContacts.contains(contact)) {
                                shownContacts.add(contact);
                            } 
                        } 
                    }
                    actiWorksAdapter.updateItems(shownContacts);
                    // An empty query matches every contact, since "" is contained in any string,
                    // so this branch clears the list again. The field being empty therefore always
                    // shows no results and hides the clear icon.
                    if (s.length() > 0) {
                        iv_xsearch_clear.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            shownContacts.clear();
                            actiWorksAdapter.updateItems(shownContacts);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        iv_xsearch_clear.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Replaces the `this` listener set on the same view above, so taps on the icon come here,
        // not to onClick.
        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty string, which empties the
                // results and hides this icon.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });
        refresh_acti_fragment = findViewById(R.id.refresh_acti_fragment);
        rl_acti_fragment = findViewById(R.id.rl_acti_fragment);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        rl_acti_fragment.setLayoutManager(linearLayoutManager);
        actiWorksAdapter = new ActiWorksAdapter(this);
        // allContacts is given to the adapter before the cache has loaded. Until the next text
        // change, the list reflects whatever the adapter shows for it at that time.
        if (allContacts == null) {
            allContacts = new ArrayList<ContXBean.DataBean>();
        }
        actiWorksAdapter.updateItems(allContacts);
        rl_acti_fragment.setAdapter(actiWorksAdapter);
        actiWorksAdapter.setListener(new ActiWorksAdapter.OnItemListener() {
            @Override
            public void onClick(ContXBean.DataBean itemLis, int position) {
                if (itemLis != null) {
                    // The position argument acts as an action code from the adapter; only 0 (open
                    // the chat) is handled.
                    switch (position) {
                        case 0: //会话跳转
                            // uitype "1" is set for friends in the cache merge, so any other
                            // value, here "2", is opened as a group chat with chatType 2.
                            if ("1".equals(itemLis.getUitype())) {//1 是个人
                                startActivity(new Intent(mActivity, ChatActivity.class).putExtra("userId", itemLis.getUser_id()));
                            } else {//群
                                Intent intent = new Intent(mActivity, ChatActivity.class);
                                intent.putExtra("chatType", 2);
                                intent.putExtra("userId", itemLis.getUser_id());
                                startActivityForResult(intent, 0);
                            }
                            break;
                    }
                }
            }
        });
        // Both gestures are disabled, so the listeners below run only if these flags are enabled
        // again.
        refresh_acti_fragment.setEnableRefresh(false);
        refresh_acti_fragment.setEnableLoadMore(false);
        refresh_acti_fragment.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Both branches call load(); being offline only adds the toast.
                if (RxNetTool.isNetworkAvailable(SearchActivity.this)) {
                    load();
                } else {
                    showToast("网络不给力，请检查网络设置");
                    load();
                }
            }
        });
        //加载更多
        refresh_acti_fragment.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (RxNetTool.isNetworkAvailable(SearchActivity.this)) {
                    load();
                } else {
                    showToast("网络不给力，请检查网络设置");
                    load();
                }
            }
        });
        //联系人缓存
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                // The cache reads run off the UI thread; allContacts is changed only inside
                // runOnUiThread, so the text watcher never sees it half-built.
                final List<FriendsCacheInfo> friendsCacheInfos = FriendsCacheManager.getAll();
                final List<GroupListCacheInfo> groupListCacheInfos = GroupListManager.getAll();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (allContacts != null) {
                            // Clearing first keeps a later run from adding every contact a second
                            // time.
                            allContacts.clear();
                        }
                        try {
                            if (friendsCacheInfos != null && friendsCacheInfos.size() > 0) {
                                for (FriendsCacheInfo info : friendsCacheInfos) {
                                    if (info != null) {
                                        ContXBean.DataBean dataBean = new ContXBean.DataBean();
                                        dataBean.setUser_id(info.getUserId());
                                        dataBean.setTarget_user_nickname(info.getTarget_user_nickname());
                                        dataBean.setPortrait(info.getPortrait());
                                        dataBean.setId_card(info.getId_card());
                                        dataBean.setFriend_self_name(info.getUsername());
                                        // uitype "1" marks a friend for the item click handler.
                                        dataBean.setUitype("1");
                                        allContacts.add(dataBean);
                                    }
                                }
                            }
                            if (groupListCacheInfos != null && groupListCacheInfos.size() > 0) {
                                for (GroupListCacheInfo info : groupListCacheInfos) {
                                    if (info != null) {
                                        ContXBean.DataBean dataBean = new ContXBean.DataBean();
                                        dataBean.setUser_id(info.getGroupId());
                                        dataBean.setTarget_user_nickname(info.getGroup_name());
                                        dataBean.setPortrait(info.getGroup_portrait());
                                        // Groups also store a group type, but friend_self_name and
                                        // id_card are not set for them.
                                        dataBean.setUigroup_type(info.getGroup_type());
                                        dataBean.setUitype("2");
                                        allContacts.add(dataBean);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.line_xsearch_back:
                finish();
                break;
        }
    }

    /**
     * Only ends any running refresh and load-more animations; no data is fetched.
     */
    private void load() {
        try {
            if (refresh_acti_fragment != null) {
                refresh_acti_fragment.finishRefresh();
                refresh_acti_fragment.finishLoadMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
