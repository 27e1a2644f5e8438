/*
 * Shows the user's friends as a list fetched from the app server with the saved token. Starred
 * friends come first under the letter ☆, and the rest are grouped by initial letter with "#" last.
 * initView binds the list, adapter, sidebar and pull-to-refresh. setUpView registers a chat
 * connection listener, starts the first fetch and attaches the click handler. onResume,
 * onHiddenChanged, refresh() and pull-down all lead to update(), whose successful response goes to
 * uiDataUp. uiDataUp refills the shared dataBeans list that the adapter shows, stores per-friend
 * shield flags and cache rows, and rewrites the friend cache on a worker thread. The connection
 * listener is removed in onDestroy.
 */
package com.talnoria.jpzclim.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.exceptions.HyphenateException;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talnoria.jpzclim.Base.BaseFragment;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.OldContXAdapter;
import com.talnoria.jpzclim.bean.ContXBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.widget.OldSidebar;
import com.vondear.rxtools.RxNetTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class BaseContactListFragment extends BaseFragment {
    private static final String TAG = "BaseContactListFragment";
    /**
     * 显示好友列表
     */
    public ListView listView = null;
    /**
     * ContX适配器
     */
    private OldContXAdapter oldContXAdapter = null;
    /**
     * 数据
     */
    public List<ContXBean.DataBean> dataBeans = null;
    /**
     * Mirrors the last onHiddenChanged value; while true, onResume skips the fetch.
     */
    protected boolean hidden;
    protected Handler handler = new Handler();
    protected FrameLayout contentContainer;
    protected OldSidebar sidebar;

    /**
     * Set when the chat connection drops because the account was removed, logged in on another
     * device or restricted; those three cases skip onConnectionDisconnected.
     */
    protected boolean isConflict;

    /**
     * Prefix for every per-friend shield key written in uiDataUp; fetched again in onSuccess if it
     * is still empty then.
     */
    private String currentUserName = "";

    /**
     * Must be set before setUpView runs, because the item click handler is attached only if this
     * is non-null at that moment.
     */
    private EaseContactListItemClickListener listItemClickListener;

    private SmartRefreshLayout refresh_xcontact_list = null;

    /**
     * Both callbacks move onto the UI thread through runOnUiThread before calling the overridable
     * hooks, so subclasses can touch views there.
     */
    protected EMConnectionListener connectionListener = new EMConnectionListener() {
        @Override
        public void onDisconnected(int error) {
            if (error == EMError.USER_REMOVED || error == EMError.USER_LOGIN_ANOTHER_DEVICE || error == EMError.SERVER_SERVICE_RESTRICTED) {
                isConflict = true;
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionDisconnected();
                    }
                });
            }
        }

        @Override
        public void onConnected() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onConnectionConnected();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_xcontact_list, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The superclass step runs unless the saved state carries isConflict set to true; a null
        // bundle always lets it run.
        if (!(savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))) {
            super.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    protected void initView() {
        try {
            TextView tv_login_top = getView().findViewById(R.id.tv_login_top);
            // The spacer ends up GONE in both branches; a positive status bar height is only
            // written into its layout params. Any exception here is printed and setup goes on.
            int height = ShareTokenUtils.getBarHeight(getActivity());
            if (height > 0) {
                tv_login_top.setVisibility(View.GONE);
                ViewGroup.LayoutParams lp = tv_login_top.getLayoutParams();
                lp.height = height;
            } else {
                tv_login_top.setVisibility(View.GONE);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        contentContainer = getView().findViewById(R.id.content_container);
        currentUserName = DemoHelper.getInstance().getCurrentUserName();
        refresh_xcontact_list = getView().findViewById(R.id.refresh_xcontact_list);
        // An existing list is kept because dataBeans is public and can be filled from outside; the
        // adapter and uiDataUp share this one list object.
        if (dataBeans == null) {
            dataBeans = new ArrayList<>();
        }
        listView = getView().findViewById(R.id.list);
        oldContXAdapter = new OldContXAdapter(getActivity(), dataBeans);
        listView.setAdapter(oldContXAdapter);
        sidebar = getView().findViewById(R.id.sidebar);
        sidebar.setListView(listView);

        refresh_xcontact_list.setEnableRefresh(true);
        // Pull-down refresh only; load-more stays off.
        refresh_xcontact_list.setEnableLoadMore(false);
        refresh_xcontact_list.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // When offline, no request is sent, so the spinner is stopped here; otherwise
                // stopRefreshing runs from the request's success or error callback.
                if (RxNetTool.isNetworkAvailable(getContext())) {
                    update();
                } else {
                    showToast("网络不给力，请检查网络设置");
                    stopRefreshing();
                }
            }
        });
    }

    /**
     * Ends both the refresh and load-more animations; null-guarded for calls made before initView
     * has bound the layout.
     */
    private void stopRefreshing() {
        try {
            if (refresh_xcontact_list != null) {
                refresh_xcontact_list.finishRefresh();
                refresh_xcontact_list.finishLoadMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setUpView() {
        // Paired with the removal in onDestroy.
        EMClient.getInstance().addConnectionListener(connectionListener);
        update();
        if (listItemClickListener != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ContXBean.DataBean user = (ContXBean.DataBean) listView.getItemAtPosition(position);
                    listItemClickListener.onListItemClicked(user);
                }
            });
        }

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the list, so scrolling and item clicks still
                // work after the keyboard is hidden.
                hideSoftKeyboard();
                return false;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        // Each time the fragment is shown again, the list is fetched anew.
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume a visible fragment fetches again; a hidden one waits for
        // onHiddenChanged(false).
        if (!hidden) {
            refresh();
        }
    }

    /**
     * 把user移入到黑名单
     */
    protected void moveToBlacklist(final String username) {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        String st1 = getResources().getString(R.string.Is_moved_into_blacklist);
        final String st2 = getResources().getString(R.string.Move_into_blacklist_success);
        final String st3 = getResources().getString(R.string.Move_into_blacklist_failure);
        pd.setMessage(st1);
        // Touches outside the progress dialog cannot close it while the blacklist call runs.
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        // The blacklist call blocks, so it runs on a new thread. Dismissing the dialog, the toast
        // and the list refresh go back through runOnUiThread of the activity held here, since
        // getActivity() is null once the user has left the screen; the list is refreshed only
        // while the fragment is still added.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            public void run() {
                try {
                    //移入黑名单
                    EMClient.getInstance().contactManager().addUserToBlackList(username, false);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            Toast.makeText(activity, st2, Toast.LENGTH_SHORT).show();
                            if (isAdded()) {
                                refresh();
                            }
                        }
                    });
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            Toast.makeText(activity, st3, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * 刷新联系人列表
     */
    public void refresh() {
        // Unlike pull-down, no network check is made here; update() itself only checks for a
        // token.
        update();
    }

    /**
     * 当列表数据改变时刷新这里的列表数据显示
     */
    public void refreshDel() {
        // Hands the current list back to the adapter without fetching, for callers that changed
        // dataBeans in place.
        if (oldContXAdapter != null) {
            oldContXAdapter.setUserList(dataBeans);
        }
    }

    @Override
    public void onDestroy() {
        // Stops connection callbacks from reaching a destroyed fragment.
        EMClient.getInstance().removeConnectionListener(connectionListener);
        super.onDestroy();
    }

    /**
     * 连接到服务器
     */
    protected void onConnectionConnected() {
    }

    /**
     * 连接断开
     */
    protected void onConnectionDisconnected() {
    }

    /**
     * Does nothing; the list is built only from the server response in update().
     */
    public void setContactsMap(Map<String, EaseUser> contactsMap) {
    }

    /**
     * 设置联系人列表点击事件
     */
    public void setContactListItemClickListener(EaseContactListItemClickListener listItemClickListener) {
        this.listItemClickListener = listItemClickListener;
    }

    /**
     * 联系人列表点击事件
     */
    public interface EaseContactListItemClickListener {
        /**
         * 联系人列表项被点击事件
         *
         * @param user 被点击的联系人
         */
        void onListItemClicked(ContXBean.DataBean user);
    }

    /**
     * Sends the friend-list request only when a token is saved; without one nothing is sent. On
     * success the parsed rows go to uiDataUp; on error the message is only logged and the current
     * list stays.
     */
    private void update() {

        String token = ShareTokenUtils.getToken(getActivity());
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req = RequestBuilderUtil.requestFriendList(token);
            RequestService.getInstance(getActivity()).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false rejects the cached copy, so the list is built only from the
                    // network result.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    stopRefreshing();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            // getString also turns a numeric 200 into "200". A missing code key
                            // throws JSONException, which is printed and leaves the list as it
                            // was.
                            if ("200".equals(new JSONObject(result).getString("code"))) {
                                // Filled before uiDataUp runs, because the name prefixes every
                                // shield key.
                                if (TextUtils.isEmpty(currentUserName)) {
                                    currentUserName = DemoHelper.getInstance().getCurrentUserName();
                                }
                                Gson gson = new Gson();
                                // The JSON is parsed twice: once above for the code, then fully
                                // into ContXBean.
                                ContXBean contXBean = gson.fromJson(result, ContXBean.class);
                                if (contXBean != null && contXBean.getData() != null) {
                                    uiDataUp(contXBean.getData());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    stopRefreshing();
                    // Errors leave dataBeans and the adapter untouched.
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

    /**
     * Rebuilds dataBeans in display order, and synchronized so two rebuilds on this fragment never
     * interleave. The first pass writes each friend's shield flag and collects the starred ones.
     * The second pass stores every friend in UserCacheManager and collects the non-starred ones
     * after giving each an initial letter. Starred friends keep server order and get the letter ☆,
     * while the rest are sorted.
     */
    private synchronized void uiDataUp(List<ContXBean.DataBean> fetchedFriends) {
        try {
            dataBeans.clear();
            List<ContXBean.DataBean> starredFriends = new ArrayList<>();
            List<ContXBean.DataBean> otherFriends = new ArrayList<>();
            synchronized (fetchedFriends) {
                for (ContXBean.DataBean dataBean : fetchedFriends) {
                    if (dataBean.getIs_star() == 1) {
                        // Keys are currentUserName followed by user_id, e.g. "u100" and 25 give
                        // "u10025".
                        ShareTokenUtils.setUserShield(getActivity(), currentUserName + dataBean.getUser_id(), true);
                        starredFriends.add(dataBean);
                    }
                    if (dataBean.getIs_shield() == 1) {
                        ShareTokenUtils.setUserShield(getActivity(), currentUserName + dataBean.getUser_id(), true);
                    } else {
                        ShareTokenUtils.setUserShield(getActivity(), currentUserName + dataBean.getUser_id(), false);
                    }
                }
                for (ContXBean.DataBean dataBean : fetchedFriends) {
                    // Every friend, starred or not, is cached by user id with nickname, portrait
                    // and id card.
                    UserCacheManager.saveNum(dataBean.getUser_id(), dataBean.getTarget_user_nickname(), dataBean.getPortrait(), dataBean.getId_card());
                    if (dataBean.getIs_star() != 1) {
                        ToolsUtils.setUserInitialLetter(dataBean);
                        otherFriends.add(dataBean);
                    }
                }
            }

            // Rows with the same letter sort by nickname. Otherwise "#" sorts after every other
            // letter and the rest compare as strings, so letters A, #, B end up in the order A, B,
            // #.
            Collections.sort(otherFriends, new Comparator<ContXBean.DataBean>() {
                @Override
                public int compare(ContXBean.DataBean lhs, ContXBean.DataBean rhs) {
                    if (lhs.getInitialLetter().equals(rhs.getInitialLetter())) {
                        return lhs.getTarget_user_nickname().compareTo(rhs.getTarget_user_nickname());
                    } else {
                        if ("#".equals(lhs.getInitialLetter())) {
                            return 1;
                        } else if ("#".equals(rhs.getInitialLetter())) {
                            return -1;
                        }
                        return lhs.getInitialLetter().compareTo(rhs.getInitialLetter());
                    }
                }
            });
            synchronized (fetchedFriends) {
                for (ContXBean.DataBean dataBean : starredFriends) {
                    // Every starred row shares the ☆ letter and goes ahead of all sorted rows.
                    dataBean.setInitialLetter("☆");
                    dataBeans.add(dataBean);
                }
                for (ContXBean.DataBean dataBean : otherFriends) {
                    dataBeans.add(dataBean);
                }
            }
            // The adapter is null if initView has not run yet; dataBeans is filled either way.
            if (oldContXAdapter != null) {
                oldContXAdapter.setUserList(dataBeans);
            }
            // 在子线程中更新好友缓存
            final List<ContXBean.DataBean> friends = new ArrayList<>(dataBeans);
            ThreadTool.I().executeSafe(new Runnable() {
                @Override
                public void run() {
                    // The cache is wiped and rewritten from a copy of the rows just shown, so a
                    // later refresh refilling the shared list cannot change it mid-walk.
                    try {
                        FriendsCacheManager.deleAll();
                        FriendsCacheManager.save(friends);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
