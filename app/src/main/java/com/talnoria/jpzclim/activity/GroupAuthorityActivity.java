/*
 * Shows a group management screen for toggling group-wide muting and opening two related screens,
 * and reports outcomes to the caller under result code GroupDetailsXActivity.REQUEST_GROUPAUTH.
 * onCreate reads the group id and a serializable group bean from the launching intent. The bean
 * seeds the mute switch, and it hides two rows when getIsmanager() is true. Tapping the mute
 * switch calls setSheild, which posts a mute or unmute request. On a "200" reply, setopen or
 * setclose runs on a background thread: it sends a group command message, broadcasts
 * "GroupDetails.ALLSheild", then flips the switch and dismisses the loading dialog on the UI
 * thread. A receiver for "GroupChat.MSG" is registered only when a group id is present and is
 * unregistered in onDestroy.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.view.TitleBar;
import com.talnoria.jpzclim.fragment.ChatclFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 群权限开关
 */

public class GroupAuthorityActivity extends BaseActivity implements View.OnClickListener {


    private TitleBar titleBar;
    /**
     * Replaced in onCreate by the intent extra, which can be null; every later check uses
     * TextUtils.isEmpty, so null and "" are treated alike.
     */
    private String groupId = "";

    private RelativeLayout rl_switch_one = null;
    private RelativeLayout rl_switch_two = null;
    private RelativeLayout rl_switch_three = null;
    private RelativeLayout rl_switch_five = null;

    private EaseSwitchButton switch_one = null;
    private EaseSwitchButton switch_two = null;

    private String username = "";
    private BroadcastReceiver messageReceiver;

    /**
     * Result code that, when a child returns it with a matching request code, makes
     * onActivityResult pass "code" 2 to the caller and close this screen.
     */
    public static final int REQUEST_GROUPADMIN = 99;

    /**
     * Group details handed over by launch; when null, no rows are hidden and the mute switch keeps
     * the closed state set in onCreate.
     */
    private GroupWebBean.DataBean groupAdminBean = null;

    private static final String TAG = "GroupAuthorityActivity";

    /**
     * Starts this screen for a result with GroupDetailsXActivity.REQUEST_GROUPAUTH, so the caller
     * receives the "code" extras set in onActivityResult; the bean travels as a Serializable
     * extra.
     */
    public static void launch(Activity context, String groupId, GroupWebBean.DataBean dataBean) {
        Intent intent = new Intent();
        intent.setClass(context, GroupAuthorityActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("GroupWebBean.DataBean", dataBean);
        context.startActivityForResult(intent, GroupDetailsXActivity.REQUEST_GROUPAUTH);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extra keys must match the ones written in launch, or the fields stay null.
        groupId = getIntent().getStringExtra("groupId");
        groupAdminBean = (GroupWebBean.DataBean) getIntent().getSerializableExtra("GroupWebBean.DataBean");
        username = DemoHelper.getInstance().getCurrentUserName();
        setContentView(R.layout.activity_auth_name);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("群管理");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        rl_switch_one = findViewById(R.id.rl_switch_one);
        rl_switch_two = findViewById(R.id.rl_switch_two);
        rl_switch_three = findViewById(R.id.rl_switch_three);
        rl_switch_five = findViewById(R.id.rl_switch_five);

        switch_one = findViewById(R.id.switch_one);
        switch_two = findViewById(R.id.switch_two);

        // Gives the switch a defined closed state before upIsopen, which may open it from the
        // bean.
        switch_two.closeSwitch();

        rl_switch_three.setOnClickListener(this);
        switch_one.setOnClickListener(this);
        switch_two.setOnClickListener(this);

        // For a manager bean the two rows that open other screens are hidden, leaving only the
        // mute toggle.
        if (groupAdminBean != null) {
            if (groupAdminBean.getIsmanager()) {
                rl_switch_three.setVisibility(View.GONE);
                rl_switch_five.setVisibility(View.GONE);
            }
        }

        rl_switch_five.setOnClickListener(this);
        // Without a group id the switch state is not loaded and no receiver is registered.
        if (!TextUtils.isEmpty(groupId)) {
            upIsopen(groupId);
            registerMessageReceiver();
        }
    }


    //接收群聊消息
    private void registerMessageReceiver() {
        try {
            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        LogUtils.e(TAG, intent.getAction());
                        if ("GroupChat.MSG".equals(intent.getAction())) {

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("GroupChat.MSG");
            // Only senders holding ChatclFragment.chatPermission can deliver this broadcast.
            registerReceiver(messageReceiver, iFilter, ChatclFragment.chatPermission, null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        try {
            // An exception here, for instance when groupId was empty and no receiver was
            // registered, is swallowed so super.onDestroy still runs.
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.left_layout:
                finish();
                break;

            case R.id.rl_switch_five:

                GroupAddAdminActivity.launch(this, groupId);
                break;

            case R.id.rl_switch_three:
                // Request code 1234 reaches the first case of onActivityResult only if
                // GroupXStarActivity also returns result code 1234.
                startActivityForResult(new Intent(GroupAuthorityActivity.this, GroupXStarActivity.class).putExtra("groupid", groupId), 1234);
                break;

            // Requests the opposite of the switch's current state: open means unmute (false),
            // closed means mute (true); the callbacks in setSheild then set the switch to the
            // server's answer.
            case R.id.switch_two:
                if (!TextUtils.isEmpty(groupId)) {
                    if (switch_two.isSwitchOpen()) {
                        setSheild(groupId, false);
                    } else {
                        setSheild(groupId, true);
                    }
                }
                break;

            default:
                break;


        }

    }


    /**
     * 查询当前群组是否设置全员禁言
     */
    private void upIsopen(String groupId) {

        // State comes only from the bean passed at launch; no request is made here.
        if (groupAdminBean != null) {

            if (groupAdminBean.getIsallbanned()) {
                switch_two.openSwitch();
            } else {
                switch_two.closeSwitch();
            }

        }

    }


    /**
     * 设置开启
     *
     * @param groupId 群组ID
     */
    private void setopen(final String groupId) {

        // Sending and broadcasting run off the UI thread; the switch and dialog are then updated
        // through runOnUiThread.
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                //开启全员禁言

                sentMsg(groupId, "2");

                // Broadcast goes out after the command message has been handed to the SDK.
                setGroupType();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLogdingDialog();
                        switch_two.openSwitch();
                    }
                });
            }
        });
    }


    /**
     * 发送指令消息
     */
    private void sentMsg(String groupid, String type) {

        try {
            // Builds a group CMD message with an empty action; receivers tell it apart by
            // attributes: type "qun", the group id, and grouptype "2" for mute on or "1" for mute
            // off.
            EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
            cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
            EMCmdMessageBody cmdBody = new EMCmdMessageBody("");
            cmdMsg.setAttribute("type", "qun");
            cmdMsg.setAttribute("id", groupid);
            cmdMsg.setAttribute("grouptype", type);
            cmdMsg.setTo(groupid);
            cmdMsg.addBody(cmdBody);
            //发送消息
            EMClient.getInstance().chatManager().sendMessage(cmdMsg);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * 关闭全员禁言
     *
     * @param groupId 群组ID
     */
    private void setclose(final String groupId) {

        // Mirror of setopen: sends grouptype "1", broadcasts, then closes the switch.
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                //关闭全员禁言
                sentMsg(groupId, "1");
                setGroupType();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLogdingDialog();
                        switch_two.closeSwitch();
                    }
                });
            }
        });
    }


    public void setGroupType() {
        try {
            // Carries no extras, so receivers learn only that the mute-all state changed.
            Intent intent = new Intent("GroupDetails.ALLSheild");
            sendBroadcast(intent);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 设置群组禁言
     *
     * @param type true 禁言  false 取消禁言
     */
    public void setSheild(final String groupId, final boolean type) {
        // Without a token nothing happens: no dialog, no request, and the switch is left
        // unchanged.
        final String token = ShareTokenUtils.getToken(mActivity);
        if (!TextUtils.isEmpty(token)) {
            showLogdingDialog("加载中,请稍后");
            RequestService.Request req;
            if (type) {
                req = RequestBuilderUtil.requestGroupSheild(token, groupId);
            } else {
                req = RequestBuilderUtil.requestCancelGroupSheild(token, groupId);
            }
            // Returning false from onCache means a cached reply is not accepted in place of the
            // network reply.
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
                            JSONObject jsonObject1 = new JSONObject(result);
                            // On "200" the dialog stays open until setopen or setclose dismisses
                            // it after the background work.
                            if ("200".equals(jsonObject1.getString("code"))) {

                                if (type) {
                                    setopen(groupId);
                                } else {
                                    setclose(groupId);
                                }

                            } else if ("501".equals(jsonObject1.getString("code"))) {
                                // On "501" the server's current state is in "data": 1 opens the
                                // switch, any other value closes it, and then the server message
                                // is shown.
                                dismissLogdingDialog();
                                if (jsonObject1.getInt("data") == 1) {
                                    switch_two.openSwitch();
                                } else {
                                    switch_two.closeSwitch();
                                }
                                showToast(jsonObject1.getString("message"));
                            } else {
                                dismissLogdingDialog();
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            // A malformed reply only closes the dialog; there is no toast and the
                            // switch keeps its state.
                            dismissLogdingDialog();
                            e.printStackTrace();
                        }
                    } else {
                        dismissLogdingDialog();
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Network errors close the dialog and log; the switch is not changed.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the child's result code equals the request code. For example, request
        // 1234 with result 1234 sends "code" 1 upstream, and 99 with 99 sends "code" 2.
        if (requestCode == resultCode) {
            switch (resultCode) {

                case 1234:
                    Intent d = new Intent();
                    d.putExtra("code", 1);
                    // Both cases reply with the same result code, so the caller tells them apart
                    // by the "code" extra.
                    setResult(GroupDetailsXActivity.REQUEST_GROUPAUTH, d);
                    finish();
                    break;
                case REQUEST_GROUPADMIN:
                    Intent addam = new Intent();
                    addam.putExtra("code", 2);
                    setResult(GroupDetailsXActivity.REQUEST_GROUPAUTH, addam);
                    finish();
                    break;
            }
        }
    }
}
