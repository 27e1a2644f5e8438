/*
 * Shows the list of incoming friend requests and lets the user act on them. On creation it resets
 * the local invite-message unread count, drops the cached new-friend notice, sets up a vertical
 * RecyclerView backed by FriendsXAdapter and fetches the invite list with the saved token.
 * Pull-to-refresh, load-more and returning from FriendsInfoActivity with a matching result code
 * all go through getDetail, which swaps the adapter's items when the server answers with code
 * "200". Agreeing or refusing first posts to the server through onAgree or onRefuse. After the
 * server accepts and a local InviteMessage is supplied, the matching Hyphenate SDK call runs on a
 * worker thread, the new status is written to the invite database, and the UI thread is used to
 * close the dialog.
 */
package com.talnoria.jpzclim.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.cache.SysMsgCacheManager;
import com.hyphenate.chatuidemo.db.InviteMessgeDao;
import com.hyphenate.chatuidemo.domain.InviteMessage;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.FriendsXAdapter;
import com.talnoria.jpzclim.bean.NewXFriendsBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.vondear.rxtools.RxNetTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Handles its own title-bar back click by implementing View.OnClickListener; every other view
 * listener is registered inline in onCreate.
 */
public class FriendsXActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "FriendsXActivity";
    /**
     * Request code for opening FriendsInfoActivity. onActivityResult refetches only when the
     * returned result code equals the request code, so the list reloads only if that screen
     * finishes with 121.
     */
    public static final int RESULT_CODE_FRIENDS = 121;
    private FriendsXAdapter friendsXAdapter = null;
    /**
     * Empty list handed to the adapter on creation. Fetched items are passed straight to the
     * adapter and are not stored in this field.
     */
    private List<NewXFriendsBean.DataBean> dataBeans = null;

    private SmartRefreshLayout refresh_friends_fragment;
    private RecyclerView rl_friends_fragment;
    private TitleBar titleBar = null;

    /**
     * Local store of SDK invite messages; it is also used from worker threads to write the new
     * status after an accept or refuse.
     */
    private InviteMessgeDao messgeDao;
    /**
     * Messages from the store in the reverse of the order the DAO returns them.
     */
    private List<InviteMessage> msgs = null;

    /**
     * Starts the screen with no extras, because it loads everything it shows by itself.
     */
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FriendsXActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newxfriends);

        // Opening this screen counts as reading the requests: the stored unread count is set to 0
        // and the cached new-friend message is removed before any network call.
        messgeDao = new InviteMessgeDao(this);
        msgs = messgeDao.getMessagesList();
        Collections.reverse(msgs);
        messgeDao.saveUnreadMessageCount(0);
        SysMsgCacheManager.deleNewFriendMsg();

        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("新的朋友");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        refresh_friends_fragment = findViewById(R.id.refresh_friends_fragment);
        rl_friends_fragment = findViewById(R.id.rl_friends_fragment);
        // A vertical LinearLayoutManager must be attached before the adapter so the RecyclerView
        // can lay out rows.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rl_friends_fragment.setLayoutManager(linearLayoutManager);
        friendsXAdapter = new FriendsXAdapter(this);
        if (dataBeans == null) {
            dataBeans = new ArrayList<>();
        }
        friendsXAdapter.updateItems(dataBeans);
        rl_friends_fragment.setAdapter(friendsXAdapter);

        // The bean is stored under the key "NewXFriendsBean.DataBean", so FriendsInfoActivity has
        // to read the same key. That putExtra call compiles only because the bean is Serializable
        // or Parcelable.
        friendsXAdapter.setListener(new FriendsXAdapter.OnItemListener() {
            @Override
            public void onClick(NewXFriendsBean.DataBean data, int type) {
                // Opens the detail screen only when ToolsUtils.isFastClick() returns true and the
                // tapped item is not null.
                if (ToolsUtils.isFastClick() && data != null) {
                    try {
                        Intent intent = new Intent(mActivity, FriendsInfoActivity.class);
                        intent.putExtra("NewXFriendsBean.DataBean", data);
                        startActivityForResult(intent, RESULT_CODE_FRIENDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        // When the device is offline, both gestures show a toast and call load() to stop the
        // spinning indicator without sending a request. Otherwise the indicator would keep
        // spinning with no callback to end it.
        refresh_friends_fragment.setEnableRefresh(true);
        refresh_friends_fragment.setEnableLoadMore(true);
        refresh_friends_fragment.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                if (RxNetTool.isNetworkAvailable(FriendsXActivity.this)) {
                    getDetail(true);
                } else {
                    showToast("网络不给力，请检查网络设置");
                    load();
                }
            }
        });

        refresh_friends_fragment.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (RxNetTool.isNetworkAvailable(FriendsXActivity.this)) {
                    // Load-more calls the same fetch as refresh, only with false as its argument.
                    getDetail(false);
                } else {
                    showToast("网络不给力，请检查网络设置");
                    load();
                }
            }
        });
        // The first fetch runs as soon as the screen is created, without waiting for a pull
        // gesture.
        getDetail(true);
    }

    /**
     * Ends both the refresh and the load-more states, because callers do not track which gesture
     * started the request. Exceptions are caught and printed.
     */
    private void load() {
        try {
            if (refresh_friends_fragment != null) {
                refresh_friends_fragment.finishRefresh();
                refresh_friends_fragment.finishLoadMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取数据
     *
     * @param isRefresh 是否刷新
     */
    private void getDetail(boolean isRefresh) {
        // With an empty token, no dialog is shown, no request is sent and no callback runs.
        String token = ShareTokenUtils.getToken(this);
        if (!TextUtils.isEmpty(token)) {
            showLogdingDialog("加载中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestInviteList(token);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false means cached content is not used, so the result arrives
                    // through onSuccess.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    // The dialog is closed and the spinner stopped before parsing, so a malformed
                    // body cannot leave either one on screen.
                    dismissLogdingDialog();
                    load();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            // The code is compared as a string. Android's JSONObject.getString
                            // turns a numeric 200 into "200", so both forms pass. A missing "code"
                            // key throws JSONException, which is printed, and no toast is shown.
                            if ("200".equals(jsonObject1.getString("code"))) {
                                Gson gson = new Gson();
                                NewXFriendsBean newXFriendsBean = gson.fromJson(result, NewXFriendsBean.class);
                                // Replaces the adapter contents with the whole server list. If the
                                // data is null, the current rows stay as they are.
                                if (newXFriendsBean != null && newXFriendsBean.getData() != null) {
                                    // This local list shadows the field of the same name, which is
                                    // left unchanged.
                                    List<NewXFriendsBean.DataBean> dataBeans = newXFriendsBean.getData();
                                    friendsXAdapter.updateItems(dataBeans);
                                }
                            } else {
                                // A missing "message" key throws here, and the catch below then
                                // handles it silently.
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
                    // On a network or server failure, the dialog and spinner are closed and the
                    // message is only logged, with no toast.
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
        // Only the title bar's left layout is registered, and it closes the screen.
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            default:
        }
    }

    /**
     * Sends the agreement to the server first, and touches the SDK only after the server has
     * answered with "200". If msg is null, only the dialog is closed and the list reloaded.
     */
    private void acceptInvitation(final NewXFriendsBean.DataBean data, final InviteMessage msg) {
        final ProgressDialog pd = new ProgressDialog(this);
        // str1 is the dialog text and str3 the failure toast; the middle lookup's result is not
        // kept.
        String str1 = getResources().getString(R.string.Are_agree_with);
        getResources().getString(R.string.Has_agreed_to);
        final String str3 = getResources().getString(R.string.Agree_with_failure);
        pd.setMessage(str1);
        // An outside touch cannot dismiss the dialog, so it stays until a callback closes it.
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        onAgree(data.getUser_id(), new OnCallback() {
            @Override
            public void onCompleted() {
                if (msg == null) {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    //刷新界面
                    getDetail(true);
                    //同意添加好友成功
                } else {
                    // The SDK calls and the database write run on a new thread. UI work is posted
                    // back with runOnUiThread.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // 调用sdk的同意方法
                                if (msg.getStatus() == InviteMessage.InviteMessageStatus.BEINVITEED) {
                                    EMClient.getInstance().contactManager().acceptInvitation(msg.getFrom());
                                    try {
                                        // Creates a local chat record, "我们是好友了", in the
                                        // conversation with the accepted user. saveMessage stores
                                        // it rather than sending it. Its failures are swallowed so
                                        // the status update still runs.
                                        EMMessage msgNotification = EMMessage.createTxtSendMessage("我们是好友了", data.getUser_id());
                                        msgNotification.setAttribute("em_recall", true);
                                        msgNotification.setMsgTime(System.currentTimeMillis());
                                        msgNotification.setLocalTime(System.currentTimeMillis());
                                        msgNotification.setStatus(EMMessage.Status.SUCCESS);
                                        EMClient.getInstance().chatManager().saveMessage(msgNotification);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else if (msg.getStatus() == InviteMessage.InviteMessageStatus.BEAPPLYED) {// 同意加群申请
                                    EMClient.getInstance().groupManager().acceptApplication(msg.getFrom(), msg.getGroupId());
                                } else if (msg.getStatus() == InviteMessage.InviteMessageStatus.GROUPINVITATION) {// 接受群邀请
                                    EMClient.getInstance().groupManager().acceptInvitation(msg.getGroupId(), msg.getGroupInviter());
                                }
                                // The status is stored as the enum ordinal. For example, AGREED is
                                // saved as its index in InviteMessageStatus, so reordering those
                                // constants would change what existing rows mean.
                                msg.setStatus(InviteMessage.InviteMessageStatus.AGREED);
                                // 更新db
                                ContentValues values = new ContentValues();
                                values.put("status", msg.getStatus().ordinal());
                                messgeDao.updateMessage(msg.getId(), values);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            if (pd != null) {
                                                pd.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        //刷新界面
                                        getDetail(true);
                                    }
                                });

                            } catch (Exception e) {
                                // Any failure from the SDK or the database still reloads the list
                                // and closes the dialog. It then shows str3 as a long toast, and
                                // the stored status stays unchanged.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        //刷新界面
                                        getDetail(true);
                                        try {
                                            if (pd != null) {
                                                pd.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Toast.makeText(FriendsXActivity.this, str3, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }).start();

                }
            }

            // Reached after a server rejection, a parse error, an empty body or a network error.
            // No SDK call or status change happens; the dialog closes and the list reloads.
            @Override
            public void onError() {
                try {
                    if (pd != null) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //刷新界面
                getDetail(true);
            }
        });
    }


    /**
     * Mirrors acceptInvitation with the refuse endpoint. When msg is null or the server fails, it
     * only closes the dialog and does not reload. The failure toast also adds the exception text.
     */
    private void refuseInvitation(final NewXFriendsBean.DataBean data, final InviteMessage msg) {
        final ProgressDialog pd = new ProgressDialog(this);
        String str1 = getResources().getString(R.string.Are_refuse_with);
        getResources().getString(R.string.Has_refused_to);
        final String str3 = getResources().getString(R.string.Refuse_with_failure);
        pd.setMessage(str1);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        onRefuse(data.getUser_id(), new OnCallback() {
            @Override
            public void onCompleted() {
                if (msg == null) {
                    pd.dismiss();
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            // 调用sdk的拒绝方法
                            try {
                                if (msg.getStatus() == InviteMessage.InviteMessageStatus.BEINVITEED) {
                                    EMClient.getInstance().contactManager().declineInvitation(msg.getFrom());
                                } else if (msg.getStatus() == InviteMessage.InviteMessageStatus.BEAPPLYED) {// 拒绝加群申请
                                    // An empty string is passed as the decline reason for both
                                    // group cases.
                                    EMClient.getInstance().groupManager().declineApplication(msg.getFrom(), msg.getGroupId(), "");
                                } else if (msg.getStatus() == InviteMessage.InviteMessageStatus.GROUPINVITATION) {
                                    //拒绝群邀请
                                    EMClient.getInstance().groupManager().declineInvitation(msg.getGroupId(), msg.getGroupInviter(), "");
                                }
                                // REFUSED is written even when the status matched no branch above,
                                // the same way the accept path writes AGREED.
                                msg.setStatus(InviteMessage.InviteMessageStatus.REFUSED);
                                // 更新db
                                ContentValues values = new ContentValues();
                                values.put("status", msg.getStatus().ordinal());
                                messgeDao.updateMessage(msg.getId(), values);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            pd.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        //刷新界面
                                        getDetail(true);
                                    }
                                });
                            } catch (final Exception e) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            pd.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Toast.makeText(FriendsXActivity.this, str3 + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    }).start();
                }
            }

            @Override
            public void onError() {
                try {
                    pd.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /****
     * 同意添加
     *
     * @param target_user_id
     */
    private void onAgree(String target_user_id, final OnCallback callback) {
        // onAgree and onRefuse share one outcome mapping. Code "200" calls onCompleted. Any other
        // code calls onError and then toasts optString("message"), which is empty if the key is
        // missing. A JSONException, an empty body or a transport error calls onError. Cancellation
        // or an empty token calls neither.
        String token = ShareTokenUtils.getToken(this);
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req = RequestBuilderUtil.requestAgree(token, target_user_id);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            if ("200".equals(jsonObject1.getString("code"))) {
                                if (callback != null) {
                                    callback.onCompleted();
                                }
                            } else {
                                if (callback != null) {
                                    // onError runs before the toast, so the caller's dialog is
                                    // closed before the server message appears.
                                    callback.onError();
                                }
                                showToast(jsonObject1.optString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError();
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (callback != null) {
                        // The callback is notified before logging, whether or not the exception
                        // carries a message.
                        callback.onError();
                    }
                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e(TAG, "异常 result:" + ex.getMessage());
                    }
                }

                // On cancellation nothing is reported, so a dialog opened by the caller stays
                // open.
                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }


    /****
     * 拒绝添加
     *
     * @param target_user_id
     */
    private void onRefuse(String target_user_id, final OnCallback callback) {
        // Same flow as onAgree but built with requestRefuse. Outcomes map to the callback the same
        // way.
        String token = ShareTokenUtils.getToken(this);
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req = RequestBuilderUtil.requestRefuse(token, target_user_id);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            if ("200".equals(jsonObject1.getString("code"))) {
                                if (callback != null) {
                                    callback.onCompleted();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError();
                                }
                                // optString returns "" for a missing key, so a non-200 reply
                                // without a message shows an empty toast instead of throwing.
                                showToast(jsonObject1.optString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError();
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (callback != null) {
                        callback.onError();
                    }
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


    /***
     * 请求后返回回调
     */
    public interface OnCallback {
        /**
         * Called only after the server returns code "200"; the caller then performs the SDK step.
         */
        void onCompleted();

        /**
         * Called for every other received outcome; cancellation and an empty token call neither
         * method.
         */
        void onError();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base call runs first so BaseActivity keeps its own result handling.
        super.onActivityResult(requestCode, resultCode, data);
        // Compares the result code with the request code, so only an info screen finishing with
        // 121 triggers the reload.
        if (resultCode == requestCode) {
            getDetail(true);
        }
    }
}
