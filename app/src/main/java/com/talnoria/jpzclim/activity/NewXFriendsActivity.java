/*
 * Shows the server's list of pending friend and group requests and lets the user accept or refuse
 * each one. On create it reads the local invite messages once, resets the unread count, clears
 * cached new-friend messages and asks the server for the list. A tap on an item finds the local
 * InviteMessage whose sender matches the item's user id and goes through acceptInvitation or
 * refuseInvitation. Each of those calls the server first through onAgree or onRefuse. After server
 * success it calls the EMClient SDK on a background thread, stores the new status, then returns to
 * the UI thread to close the dialog and reload.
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
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.db.InviteMessgeDao;
import com.hyphenate.chatuidemo.domain.InviteMessage;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.NewXFriendsAdapter;
import com.talnoria.jpzclim.bean.NewXFriendsBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.vondear.rxtools.RxNetTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新朋友和群聊
 */
public class NewXFriendsActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Log tag for request results and errors from the three server calls.
     */
    private static final String TAG = "NewXFriendsActivity";

    /**
     * Adapter for the server list; its items are replaced on each successful getDetail response.
     */
    private NewXFriendsAdapter newXFriendsAdapter = null;
    /**
     * Only used to give the adapter an empty starting list; server results go straight to the
     * adapter.
     */
    private List<NewXFriendsBean.DataBean> dataBeans = null;

    private TitleBar titleBar = null;
    /**
     * Local store of SDK invite messages, read in onCreate and updated after each SDK accept or
     * refuse.
     */
    private InviteMessgeDao messgeDao;
    /**
     * Snapshot taken once in onCreate; later changes in the DAO are not read again, but status
     * changes are made on these same objects.
     */
    private List<InviteMessage> msgs = null;

    /**
     * Drives pull-to-refresh and load-more; load() ends both states after every response.
     */
    private SmartRefreshLayout refresh_friends_fragment;
    private RecyclerView rl_friends_fragment;

    /**
     * Starts this screen with a plain explicit intent and no extras.
     */
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, NewXFriendsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_newxfriends);

        // The DAO is built here, before the click listener below, which can use it.
        messgeDao = new InviteMessgeDao(this);
        // With the list reversed, the click lookup, which stops at its first match, picks the
        // entry that came last in the DAO's order when one sender has several invites.
        msgs = messgeDao.getMessagesList();
        Collections.reverse(msgs);
        // Opening the screen counts as reading every invite, so the stored unread count goes to
        // zero.
        messgeDao.saveUnreadMessageCount(0);
        //清除本地的记录
        SysMsgCacheManager.deleNewFriendMsg();


        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("新的朋友");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        refresh_friends_fragment = findViewById(R.id.refresh_friends_fragment);
        rl_friends_fragment = findViewById(R.id.rl_friends_fragment);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rl_friends_fragment.setLayoutManager(linearLayoutManager);
        newXFriendsAdapter = new NewXFriendsAdapter(this);
        // The field is still null here on a fresh create, so the list starts empty until the first
        // response arrives.
        if(dataBeans == null){
            dataBeans = new ArrayList<>();
        }
        newXFriendsAdapter.updateItems(dataBeans);
        rl_friends_fragment.setAdapter(newXFriendsAdapter);
        // Type 0 means accept and type 1 means refuse; any other type does nothing. msg stays null
        // when no local invite has a sender equal to the item's user id, and the server call is
        // still made in that case.
        newXFriendsAdapter.setListener(new NewXFriendsAdapter.OnItemListener() {
            @Override
            public void onClick(NewXFriendsBean.DataBean data, int type) {
                //查询到需要处理的msg
                InviteMessage msg = null;
                if(msgs != null){
                    for (InviteMessage invite : msgs) {
                        if(invite.getFrom().equals(data.getUser_id())){
                            msg = invite;
                            break;
                        }
                    }
                }

                if(data != null){
                    switch (type){
                        case 0://同意
                            acceptInvitation(data,msg);
                            // Name, portrait and id card go into the local user cache as soon as
                            // accept starts, before any server or SDK result is known.
                            UserCacheManager.saveNum(data.getUser_id(), data.getUser_name(), data.getPortrait(), data.getId_card());
                            break;
                        case 1://拒绝
                            refuseInvitation(data,msg);
                            break;
                    }
                }
            }
        });


        refresh_friends_fragment.setEnableRefresh(true);
        refresh_friends_fragment.setEnableLoadMore(true);
        //刷新、加载
        refresh_friends_fragment.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // When there is no network, load() still ends the refresh or load-more animation
                // so the spinner does not keep running.
                if (RxNetTool.isNetworkAvailable(NewXFriendsActivity.this)) {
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
                if (RxNetTool.isNetworkAvailable(NewXFriendsActivity.this)) {
                    getDetail(false);
                } else {
                    showToast("网络不给力，请检查网络设置");
                    load();
                }
            }
        });
        // First fetch on open; it is the same full-list request used by pull-to-refresh.
        getDetail(true);
    }

    /**
     * Ends both refresh and load-more on the layout, whichever one is active. Any exception is
     * only printed.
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
     * Fetches the whole invite list and replaces the adapter items. Without a saved token nothing
     * happens: no dialog is shown, no request is sent, and a running refresh is not ended here.
     */
    private void getDetail(boolean isRefresh) {
        String token = ShareTokenUtils.getToken(this);
        if (!TextUtils.isEmpty(token)) {
            showLogdingDialog("加载中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestInviteList(token);
            RequestService requestService = RequestService.getInstance(this);
            // onCache returns false, so the cached body is declined as the answer and the response
            // flows through onSuccess or onError.
            requestService.requestData(req,new org.xutils.common.Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    // The loading dialog is closed and the refresh ends before parsing, so a parse
                    // failure cannot leave either of them open.
                    dismissLogdingDialog();
                    load();
                    LogUtils.e(TAG, result);
                    //解析出result
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // getString turns a numeric code into text, so both {"code":200} and
                            // {"code":"200"} match here. A body without "code" throws and reaches
                            // the catch, which only prints the error and shows no toast.
                            if ("200".equals(jsonObject.getString("code"))) {
                                //成功
                                Gson gson = new Gson();
                                NewXFriendsBean newXFriendsBean = gson.fromJson(result, NewXFriendsBean.class);
                                if (newXFriendsBean != null && newXFriendsBean.getData() != null) {
                                    List<NewXFriendsBean.DataBean> newDataBeans = newXFriendsBean.getData();
                                    // The adapter's items are replaced only when the parsed data
                                    // array is present; a null data field leaves the old list on
                                    // screen.
                                    newXFriendsAdapter.updateItems(newDataBeans);
                                }
                            } else {
                                // If "message" is missing, getString throws and the catch below
                                // swallows it, so no toast appears.
                                showToast(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //失败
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
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        // Only the title bar's left layout is registered with this listener, and tapping it closes
        // the screen.
        switch (v.getId()) {
            case R.id.left_layout://返回
                finish();
                break;
        }
    }


    /**
     * The server is asked first. Only when it reports code 200 is the local SDK invite, if there
     * is one, accepted and marked AGREED. Every outcome ends by closing the dialog and reloading
     * the list, and only an SDK failure also shows the st3 toast.
     */
    private void acceptInvitation(final NewXFriendsBean.DataBean data, final InviteMessage msg) {
        final ProgressDialog pd = new ProgressDialog(this);
        String st1 = getResources().getString(R.string.Are_agree_with);
        getResources().getString(R.string.Has_agreed_to);
        final String st3 = getResources().getString(R.string.Agree_with_failure);
        pd.setMessage(st1);
        // Touching outside does not close the dialog; only the callbacks below dismiss it.
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        onAgree(data.getUser_id(), new OnCallback() {
            @Override
            public void onCompleted() {
                // The server accepted, but there is no local invite to pass to the SDK, so the
                // list is simply reloaded.
                if(msg == null){
                    if(pd != null) {
                        pd.dismiss();
                    }
                    //再查询一次，为了保险
                    getDetail(true);
                }else{
                    // The EMClient accept and decline calls here run synchronously and can throw,
                    // so they are kept off the UI thread. Dialog and toast work goes back through
                    // runOnUiThread.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // 调用sdk的同意方法
                                if (msg.getStatus() == InviteMessage.InviteMessageStatus.BEINVITEED) {
                                    EMClient.getInstance().contactManager().acceptInvitation(msg.getFrom());

                                    // This has its own try, so a failure while saving the greeting
                                    // does not undo the accept or trigger the failure toast.
                                    try {
                                        // The greeting is written to the local conversation with
                                        // the user with status SUCCESS and the current time. It is
                                        // only saved locally, not sent through the chat manager.
                                        EMMessage msgNotification = EMMessage.createTxtSendMessage("我们是好友了",data.getUser_id());
                                        msgNotification.setAttribute("em_recall", true);
                                        msgNotification.setMsgTime(System.currentTimeMillis());
                                        msgNotification.setLocalTime(System.currentTimeMillis());
                                        msgNotification.setStatus(EMMessage.Status.SUCCESS);
                                        EMClient.getInstance().chatManager().saveMessage(msgNotification);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }else if (msg.getStatus() == InviteMessage.InviteMessageStatus.BEAPPLYED) {
                                        EMClient.getInstance().groupManager().acceptApplication(msg.getFrom(), msg.getGroupId());
                                }else if (msg.getStatus() == InviteMessage.InviteMessageStatus.GROUPINVITATION){
                                    EMClient.getInstance().groupManager().acceptInvitation(msg.getGroupId(), msg.getGroupInviter());
                                    }
                                // This is reached only if the SDK call above did not throw;
                                // otherwise the stored status stays as it was.
                                msg.setStatus(InviteMessage.InviteMessageStatus.AGREED);
                                // 更新db
                                ContentValues values = new ContentValues();
                                // Status is stored as the enum ordinal, so reordering
                                // InviteMessageStatus would change the meaning of rows already
                                // saved.
                                values.put("status", msg.getStatus().ordinal());
                                messgeDao.updateMessage(msg.getId(), values);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            if(pd != null) {
                                                pd.dismiss();
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        //再查询一次，为了保险
                                        getDetail(true);
                                    }
                                });

                            } catch (Exception e) {
                                // On SDK failure the DB row is left unchanged. The list is
                                // reloaded anyway because the server side has already accepted.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        //再查询一次，为了保险
                                        getDetail(true);
                                        try {
                                            if(pd != null) {
                                                pd.dismiss();
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        Toast.makeText(NewXFriendsActivity.this, st3, Toast.LENGTH_LONG).show();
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
                    if(pd != null) {
                        pd.dismiss();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                //再查询一次，为了保险
                getDetail(true);
            }
        });

    }


    /**
     * Mirrors acceptInvitation but marks the invite REFUSED and saves no greeting. It also differs
     * on some paths: a null msg or a server error only closes the dialog with no reload, and an
     * SDK failure shows a short toast made of st3 plus the exception message.
     */
    private void refuseInvitation(NewXFriendsBean.DataBean data, final InviteMessage msg) {
        final ProgressDialog pd = new ProgressDialog(this);
        String st1 = getResources().getString(R.string.Are_refuse_with);
        getResources().getString(R.string.Has_refused_to);
        final String st3 = getResources().getString(R.string.Refuse_with_failure);
        pd.setMessage(st1);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        onRefuse(data.getUser_id(), new OnCallback() {
            @Override
            public void onCompleted() {
                if(msg == null){
                    // The server refused, but with no local invite there is no SDK call or status
                    // write, and no reload follows.
                    pd.dismiss();
                }else{
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // 调用sdk的拒绝方法
                                if (msg.getStatus() == InviteMessage.InviteMessageStatus.BEINVITEED) {
                                    // For a friend invite the sender id alone identifies it to the
                                    // SDK.
                                    EMClient.getInstance().contactManager().declineInvitation(msg.getFrom());
                                }else if (msg.getStatus() == InviteMessage.InviteMessageStatus.BEAPPLYED) {
                                    // Group refusals pass an empty reason string to the SDK.
                                    EMClient.getInstance().groupManager().declineApplication(msg.getFrom(), msg.getGroupId(), "");
                                }else if (msg.getStatus() == InviteMessage.InviteMessageStatus.GROUPINVITATION){
                                    EMClient.getInstance().groupManager().declineInvitation(msg.getGroupId(), msg.getGroupInviter(), "");
                                }
                                // As with accepting, this runs only when the SDK call above
                                // returned normally.
                                msg.setStatus(InviteMessage.InviteMessageStatus.REFUSED);
                                // 更新db
                                ContentValues values = new ContentValues();
                                values.put("status", msg.getStatus().ordinal());
                                messgeDao.updateMessage(msg.getId(), values);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            pd.dismiss();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        //再查询一次，为了保险
                                        getDetail(true);
                                    }
                                });

                            } catch (final Exception e) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            pd.dismiss();
                                        }catch (Exception e1){
                                            e1.printStackTrace();
                                        }
                                        Toast.makeText(NewXFriendsActivity.this, st3 + e.getMessage(), Toast.LENGTH_SHORT).show();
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
                    // A server refusal error only closes the dialog; the list is not fetched
                    // again.
                    pd.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Tells the server to accept the invite from target_user_id. onCompleted fires only for code
     * "200". Other codes, an empty or unreadable body and transport errors fire onError. Without a
     * token nothing is sent and the callback never runs.
     */
    private void onAgree(String target_user_id,final OnCallback callback){
        // The same token used by getDetail; an empty one makes this method do nothing.
        String token = ShareTokenUtils.getToken(this);
        if(!TextUtils.isEmpty(token)){

            RequestService.Request req = RequestBuilderUtil.requestAgree(token,target_user_id);
            RequestService requestService = RequestService.getInstance(this);
            requestService.requestData(req,new org.xutils.common.Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e(TAG,result);
                    //解析出result
                    if(!TextUtils.isEmpty(result)){
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Same text comparison as in getDetail, so a numeric 200 also counts
                            // as success.
                            if("200".equals(jsonObject.getString("code"))){

                                if(callback != null){
                                    callback.onCompleted();
                                }
                            }else{
                                if(callback != null){
                                    // The callback runs before the toast. optString gives an empty
                                    // string for a missing "message", so this path cannot throw.
                                    callback.onError();
                                }
                                showToast(jsonObject.optString("message"));
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or that has no "code", is reported to the
                            // caller as an error.
                            e.printStackTrace();
                            if(callback != null){
                                callback.onError();
                            }
                        }
                    }else {
                        //失败
                        if(callback != null){
                            callback.onError();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if(callback != null){
                        callback.onError();
                    }
                    if(ex != null && !TextUtils.isEmpty(ex.getMessage())){
                        LogUtils.e(TAG,"异常 result:"+ex.getMessage());
                    }
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }


    /**
     * Same contract as onAgree, but it sends the refuse request built for target_user_id. Code
     * "200" leads to onCompleted, and any other outcome that arrives leads to onError.
     */
    private void onRefuse(String target_user_id,final OnCallback callback){
        String token = ShareTokenUtils.getToken(this);
        if(!TextUtils.isEmpty(token)){

            RequestService.Request req = RequestBuilderUtil.requestRefuse(token,target_user_id);
            RequestService requestService = RequestService.getInstance(this);
            requestService.requestData(req,new org.xutils.common.Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Declines the cached body, as in getDetail and onAgree.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e(TAG,result);
                    //解析出result
                    if(!TextUtils.isEmpty(result)){
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if("200".equals(jsonObject.getString("code"))){

                                if(callback != null){
                                    callback.onCompleted();
                                }
                            }else{
                                if(callback != null){
                                    callback.onError();
                                }
                                // As in onAgree, the caller's onError runs first, then the server
                                // message is shown as a toast; it may be empty.
                                showToast(jsonObject.optString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(callback != null){
                                callback.onError();
                            }
                        }
                    }else {
                        //失败
                        if(callback != null){
                            callback.onError();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if(callback != null){
                        // A transport failure is passed to the caller, which decides what the user
                        // sees.
                        callback.onError();
                    }
                    if(ex != null && !TextUtils.isEmpty(ex.getMessage())){
                        LogUtils.e(TAG,"异常 result:"+ex.getMessage());
                    }
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }


    /**
     * Result hook for onAgree and onRefuse. At most one of the two methods runs per request, and a
     * cancelled request calls neither.
     */
    public interface OnCallback {
        void onCompleted();

        void onError();
    }
}
