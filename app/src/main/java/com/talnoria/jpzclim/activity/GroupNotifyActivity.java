/*
 * Lists group notifications held as messages in one local chat conversation, whose id arrives as
 * the "usetid" extra. updata reads every message of that conversation, marks them read, decrypts
 * and parses each text body into a GroupNotifyBean, refills the shared allNotifications list in
 * reverse of the conversation's order, and hands it to the adapter. It runs on each onResume, on
 * pull-to-refresh, after the dialog's clear action, and for incoming messages that belong to this
 * conversation. The activity is registered as a message listener only between onResume and
 * onPause; load just ends the refresh indicators.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.easeui.utils.AesUtils;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.GroupNotifyAdapter;
import com.talnoria.jpzclim.bean.GroupNotifyBean;
import com.talnoria.jpzclim.dialog.DeleGroupMsgDialog;
import com.talnoria.jpzclim.view.TitleBar;
import com.vondear.rxtools.RxNetTool;

import java.util.ArrayList;
import java.util.List;

public class GroupNotifyActivity extends BaseActivity implements View.OnClickListener,EMMessageListener {
    private static final String TAG = "GroupNotifyActivity";


    private TitleBar titleBar = null;
    /**
     * Conversation id from the "usetid" extra; reading, clearing and the matching of incoming
     * messages on this screen are all keyed on it.
     */
    private String usetid = "";
    private String username = "";

    private SmartRefreshLayout refresh_groupnotify;
    private RecyclerView rv_groupnotify;
    private GroupNotifyAdapter groupNotifyAdapter;
    /**
     * Backing list handed to the adapter; updata clears and refills it on each run.
     */
    private List<GroupNotifyBean> allNotifications = new ArrayList<>();


    public static void launch(Activity context, String usetid){
        Intent intent = new Intent();
        intent.setClass(context, GroupNotifyActivity.class);
        intent.putExtra("usetid",usetid);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usetid = getIntent().getStringExtra("usetid");
        username = DemoHelper.getInstance().getCurrentUserName();
        setContentView(R.layout.activity_groupnotify);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("群通知");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightImageResource(R.mipmap.ic_userprofile_info);
        titleBar.getRightLayout().setOnClickListener(this);


        refresh_groupnotify = findViewById(R.id.refresh_groupnotify);
        rv_groupnotify = findViewById(R.id.rv_groupnotify);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        rv_groupnotify.setLayoutManager(linearLayoutManager);
        groupNotifyAdapter = new GroupNotifyAdapter(this);
        if (allNotifications == null) {
            allNotifications = new ArrayList<>();
        }
        groupNotifyAdapter.updateItems(allNotifications);
        rv_groupnotify.setAdapter(groupNotifyAdapter);
        rv_groupnotify.addItemDecoration(getRecyclerViewDivider(R.drawable.recyclerview_divider));
        groupNotifyAdapter.setListener(new GroupNotifyAdapter.OnItemListener() {
            @Override
            public void onClick(GroupNotifyBean data, int type) {
                if (data != null) {
                    switch (type) {
                        case 0:
                            break;

                    }
                }
            }
        });
        // Load-more is switched off, so the pull gesture that reaches a listener here is refresh;
        // the load-more listener below would only end the animation.
        refresh_groupnotify.setEnableRefresh(true);
        refresh_groupnotify.setEnableLoadMore(false);
        refresh_groupnotify.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // updata reads only the local conversation, yet it runs only when the network is
                // reported available; offline, load just stops the refresh spinner and the list
                // stays as it was.
                if (RxNetTool.isNetworkAvailable(GroupNotifyActivity.this)) {
                    updata();
                } else {
                    showToast("网络不给力，请检查网络设置");
                    load();
                }
            }
        });
        refresh_groupnotify.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (RxNetTool.isNetworkAvailable(GroupNotifyActivity.this)) {
                    load();
                } else {
                    showToast("网络不给力，请检查网络设置");
                    load();
                }
            }
        });
    }

    public RecyclerView.ItemDecoration getRecyclerViewDivider(@DrawableRes int drawableId) {
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(drawableId));
        return itemDecoration;
    }

    private EMConversation conversation = null;


    private void updata(){
        if(!TextUtils.isEmpty(usetid)){
            // Passing true asks the SDK to create the conversation if none exists yet, so a user
            // with no notifications still gets a conversation object and an empty list.
            conversation = EMClient.getInstance().chatManager().getConversation(usetid, EaseCommonUtils.getConversationType(1), true);
            if(conversation != null){
                if(allNotifications == null){
                    allNotifications = new ArrayList<>();
                }
                // Cleared before reading, so after the messages are wiped the adapter receives an
                // empty list rather than the old entries.
                allNotifications.clear();
                List<EMMessage> emMessageList = conversation.getAllMessages();
                if(emMessageList != null && emMessageList.size() > 0){
                    // Opening or refreshing the screen marks the whole conversation read, but only
                    // when it holds at least one message.
                    conversation.markAllMessagesAsRead();
                    List<GroupNotifyBean> groupNotifyBeanList = null;
                    try {
                        groupNotifyBeanList  = new ArrayList<>();
                        Gson gson = new Gson();
                        for (EMMessage emMessage : emMessageList){
                            // A bean is added for each message even when the body is not text or
                            // cannot be parsed, so such a message still takes a row.
                            GroupNotifyBean groupNotifyBean = new GroupNotifyBean();
                            // Only a text body is read. A non-text message (image, voice, file)
                            // is treated like a null body and gives a blank entry.
                            EMTextMessageBody emMessageBody = emMessage.getBody() instanceof EMTextMessageBody ? (EMTextMessageBody)emMessage.getBody() : null;
                            if(emMessageBody != null ){
                                String content = emMessageBody.getMessage();
                                if(!TextUtils.isEmpty(content)){
                                    // Each non-empty text body goes through AesUtils decryption
                                    // before parsing. An empty body is left as is, and Gson
                                    // returns null for empty input, so it gives an entry with
                                    // blank fields.
                                    content = AesUtils.I().decryptI(content);
                                }
                                GroupNotifyBean groupNotifyBean1 = null;
                                try {
                                    groupNotifyBean1 = gson.fromJson(content,GroupNotifyBean.class);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                if(groupNotifyBean1 != null){
                                    groupNotifyBean.setGroup_id(groupNotifyBean1.getGroup_id());
                                    groupNotifyBean.setGroup_name(groupNotifyBean1.getGroup_name());
                                    groupNotifyBean.setGroup_portrait(groupNotifyBean1.getGroup_portrait());
                                    groupNotifyBean.setMsg(groupNotifyBean1.getMsg());
                                }
                                // content holds the decrypted text whether or not parsing
                                // succeeded.
                                groupNotifyBean.setContent(content);
                            }
                            groupNotifyBeanList.add(groupNotifyBean);
                        }
                        try {
                            // Copies the beans in reverse; i % size equals i because i runs from
                            // size-1 down to 0. With beans [a, b, c] the list becomes [c, b, a],
                            // so the conversation's last message is shown first.
                            for(int i =  groupNotifyBeanList.size() - 1; i > -1; i--){
                                GroupNotifyBean groupNotifyBean  = groupNotifyBeanList.get(i %  groupNotifyBeanList.size());
                                allNotifications.add(groupNotifyBean);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                try {
                    // The adapter update is posted with runOnUiThread because updata is also
                    // entered from onMessageReceived, the SDK's listener callback; on the main
                    // thread the Runnable runs at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (allNotifications != null && groupNotifyAdapter != null) {
                                groupNotifyAdapter.updateItems(allNotifications);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }



        }
        // Runs on every path, including an empty usetid, so a pull-to-refresh that triggered
        // updata always has its indicator ended.
        load();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Messages arriving while paused are not seen by the listener; the updata call here picks
        // them up when the screen returns.
        EMClient.getInstance().chatManager().addMessageListener(this);
        updata();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deleMsgDialog = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                setMsg();
                break;
        }
    }
    private DeleGroupMsgDialog deleMsgDialog = null;
    /**
     * Builds and shows the clear dialog only when none is open, so repeated taps while it is
     * showing do nothing; onDismiss resets the field so the next tap builds a fresh one.
     */
    private void setMsg(){
        if (deleMsgDialog == null) {
            deleMsgDialog = new DeleGroupMsgDialog(this);
            deleMsgDialog.setClicklistener(new DeleGroupMsgDialog.OnListener() {
                @Override
                public void onOne() {
                    // Clearing uses the conversation cached by the last updata; if none was
                    // loaded, as with an empty usetid, nothing is deleted, but updata still runs
                    // and ends any refresh.
                    if(conversation != null){
                        conversation.clearAllMessages();
                    }
                    updata();
                }

                @Override
                public void onTwo() {

                }
            });
            deleMsgDialog.show();
            deleMsgDialog.setCanceledOnTouchOutside(true); //可取消
            deleMsgDialog.setCancelable(true);
            deleMsgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    deleMsgDialog = null;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
    /**
     * Ends both the refresh and the load-more indicators; it is called whether or not either is
     * running.
     */
    private void load() {
        try {
            if (refresh_groupnotify != null) {
                refresh_groupnotify.finishRefresh();
                refresh_groupnotify.finishLoadMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        for (EMMessage message : messages) {
            try {
                String username = null;
                // group or chat room message
                if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
                    username = message.getTo();
                } else {
                    // single chat message
                    username = message.getFrom();
                }
             // 如果是当前会话的消息，刷新列表
                if (username.equals(usetid) || message.getTo().equals(usetid) || message.conversationId().equals(usetid)) {
                  // Each matching message re-reads the whole conversation, so a batch of three
                  // matches rebuilds the list three times.
                  updata();
                   if(conversation != null){
                        conversation.markMessageAsRead(message.getMsgId());
                   }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The remaining EMMessageListener callbacks are empty, so command messages, read and delivery
     * receipts, recalls and changes do not refresh the list.
     */
    @Override
    public void onCmdMessageReceived(List<EMMessage> list) {

    }

    @Override
    public void onMessageRead(List<EMMessage> list) {

    }

    @Override
    public void onMessageDelivered(List<EMMessage> list) {

    }

    @Override
    public void onMessageRecalled(List<EMMessage> list) {

    }

    @Override
    public void onMessageChanged(EMMessage emMessage, Object o) {

    }
}
