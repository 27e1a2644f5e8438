package com.talnoria.jpzclim;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMClientListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMMultiDeviceListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.DemoModel;
import com.hyphenate.chatuidemo.HMSPushHelper;
import com.hyphenate.chatuidemo.cache.ExprCacheManager;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.cache.GusNCacheManager;
import com.hyphenate.chatuidemo.cache.SysMsgCacheManager;
import com.hyphenate.chatuidemo.cache.UserCacheInfo;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.cache.UserWebBean;
import com.hyphenate.chatuidemo.cache.UserWebManager;
import com.hyphenate.chatuidemo.db.InviteMessgeDao;
import com.hyphenate.chatuidemo.db.UserDao;
import com.hyphenate.chatuidemo.runtimepermissions.PermissionsManager;
import com.hyphenate.chatuidemo.runtimepermissions.PermissionsResultAction;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.chatuidemo.ui.GroupsActivity;
import com.hyphenate.easeui.model.EaseDingMessageHelper;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EasePhoneInfo;
import com.hyphenate.util.EMLog;
import com.hyphenate.util.EasyUtils;
import com.talnoria.jpzclim.activity.DouFriendActivity;
import com.talnoria.jpzclim.activity.DouNewActivity;
import com.talnoria.jpzclim.activity.LoginXMsgActivity;
import com.talnoria.jpzclim.bean.ExprBean;
import com.talnoria.jpzclim.bean.GroupListBean;
import com.talnoria.jpzclim.bean.GroupXListBean;
import com.talnoria.jpzclim.cache.GroupCacheUtil;
import com.talnoria.jpzclim.fragment.ChatListFragment;
import com.talnoria.jpzclim.fragment.ContclListFragment;
import com.talnoria.jpzclim.fragment.SettingsclFragment;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.ImPhoneNum;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.fragment.ChatclFragment;
import com.vondear.rxtools.RxAppTool;
import com.vondear.rxtools.RxKeyboardTool;
import com.vondear.rxtools.model.Banbeiinfo;
import com.xheng.view.bottombar.BottomBarItem;
import com.xheng.view.bottombar.BottomBarLayout;
import com.xheng.xoss.UpdateBroadcastReceiver;
import com.xheng.xoss.UpdateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class MainXActivity extends BaseActivity {

    protected static final String TAG = "MainXActivity";

    public static final String exitlogon="MainHXActivity.Exitlogon";
    private BroadcastReceiver exitMainlogon;

    // 底部导航栏
    private BottomBarLayout mBottomBarLayout;

    private BroadcastReceiver internalDebugReceiver;
    private ChatListFragment chatListFragment;
    private ContclListFragment contclListFragment;
    private SettingsclFragment settingclFragment;
    private Fragment[] fragments;
    private int index;
    // 当前fragment的index
    private int currentTabIndex;
    // 账号在别处登录
    public boolean isConflict = false;
    // 账号被移除
    private boolean isCurrentAccountRemoved = false;

    private Handler mHandler = new Handler();

    /**
     * 检查当前用户是否被删除
     */
    public boolean getCurrentAccountRemoved() {
        return isCurrentAccountRemoved;
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        initViewHuanxin();
        setContentView(R.layout.activity_xmain);
        initBundleHuanxin(arg0);
        // 預加载
        GroupCacheUtil.I().getGroupsName();
        //开启消息漫游
        settingsModel = DemoHelper.getInstance().getModel();
        settingsModel.setMsgRoaming(true);
        //设置是否显示正在输入
        settingsModel.showMsgTyping(true);
        receDownapk();
    }

    private void receDownapk() {
        receiver = new UpdateBroadcastReceiver(new UpdateBroadcastReceiver.DownloadCompleteCallBack() {
            @Override
            public void canInstall(long id) {
                ToolsUtils.installApp(mActivity, id);
            }
        });
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction("EXTRA_DOWNLOAD_APK");
        registerReceiver(receiver, filter);
    }

    private void initViewHuanxin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String pkgName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(pkgName)) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + pkgName));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        }
        if (getIntent() != null && (getIntent().getBooleanExtra("account_removed", false) ||
                getIntent().getBooleanExtra("kicked_by_change_password", false) ||
                getIntent().getBooleanExtra("kicked_by_another_device", false))) {
            DemoHelper.getInstance().logout(false, null);
            finish();
            startActivity(new Intent(this, LoginXMsgActivity.class));
        }else if(getIntent() != null && getIntent().getBooleanExtra("isConflict", false)){
            finish();
            startActivity(new Intent(this, LoginXMsgActivity.class));
        }
    }

    private void initBundleHuanxin(Bundle savedInstanceState) {
        requestPermissions();
        showExceptionDialogFromIntent(getIntent());
        inviteMessgeDao = new InviteMessgeDao(this);
        new UserDao(this);

        if (savedInstanceState != null) {
            EMLog.d(TAG,"get fragments from saveInstanceState");
            chatListFragment = (ChatListFragment) getSupportFragmentManager().getFragment(savedInstanceState, ChatListFragment.class.getSimpleName());
            contclListFragment = (ContclListFragment) getSupportFragmentManager().getFragment(savedInstanceState, ContclListFragment.class.getSimpleName());
            settingclFragment = (SettingsclFragment) getSupportFragmentManager().getFragment(savedInstanceState, SettingsclFragment.class.getSimpleName());
            fragments = new Fragment[] { chatListFragment, contclListFragment, settingclFragment };
            getSupportFragmentManager().beginTransaction()
                    .show(chatListFragment)
                    .hide(contclListFragment)
                    .hide(settingclFragment)
                    .commit();
        } else {
            chatListFragment = new ChatListFragment();
            contclListFragment = new ContclListFragment();
            settingclFragment = new SettingsclFragment();
            fragments = new Fragment[] { chatListFragment, contclListFragment, settingclFragment };
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, chatListFragment)
                    .add(R.id.fragment_container, contclListFragment).hide(contclListFragment)
                    .add(R.id.fragment_container, settingclFragment).hide(settingclFragment)
                    .show(chatListFragment)
                    .commit();
        }
        // 注册一个接收消息的BroadcastReceiver
        registerBroadcastReceiver();

        EMClient.getInstance().contactManager().setContactListener(new MyContactListener());

        EMClient.getInstance().addClientListener(clientListener);

        EMClient.getInstance().addMultiDeviceListener(new MyMultiDeviceListener());

        registerInternalDebugReceiver();

        HMSPushHelper.getInstance().getHMSToken(this);

        registerMessageReceiver();
        initView();
        meuser = DemoHelper.getInstance().getCurrentUserName();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBanBei(false);
            }
        }, 500);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateGroupShields();
                //请求大图标
                updateStickerCache();
            }
        }, 1000);
    }

    @TargetApi(23)
    private void requestPermissions() {
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied(String permission) {
            }
        });
    }

    private int getExceptionMessageId(String exceptionType) {
        if(exceptionType.equals("conflict")) {
            return R.string.connect_conflict;
        } else if(exceptionType.equals("account_removed")) {
            return R.string.em_user_remove;
        } else if(exceptionType.equals("user_forbidden")) {
            return R.string.user_forbidden;
        }
        return R.string.Network_error;
    }

    /**
     * generate a alert dialog with content of message.
     * @param exceptionType account removed, login in another device.
     */
    private void showExceptionDialog(String exceptionType) {
        isExceptionDialogShow = true;
        DemoHelper.getInstance().logout(false,null);
        ShareTokenUtils.setCleanToken(this);

        String st = getResources().getString(R.string.Logoff_notification);
        if (!MainXActivity.this.isFinishing()) {
            try {
                if (exceptionBuilder == null)
                    exceptionBuilder = new AlertDialog.Builder(MainXActivity.this);
                exceptionBuilder.setTitle(st);
                exceptionBuilder.setMessage(getExceptionMessageId(exceptionType));
                exceptionBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        exceptionBuilder = null;
                        isExceptionDialogShow = false;
                        finish();
                        Intent intent = new Intent(MainXActivity.this, LoginXMsgActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
                exceptionBuilder.setCancelable(false);
                exceptionDialog = exceptionBuilder.create();
                exceptionDialog.show();
                isConflict = true;
            } catch (Exception e) {
                EMLog.e(TAG, "---------color conflictBuilder error" + e.getMessage());
            }

        }
    }

    private AlertDialog.Builder exceptionBuilder;
    private AlertDialog exceptionDialog;
    private boolean isExceptionDialogShow = false;
    private InviteMessgeDao inviteMessgeDao;
    private LocalBroadcastManager broadcastManager;

    private DemoModel settingsModel;

    private void showExceptionDialogFromIntent(Intent intent) {
        EMLog.e(TAG, "showExceptionDialogFromIntent");
        if (!isExceptionDialogShow && intent.getBooleanExtra("conflict", false)) {
            showExceptionDialog("conflict");
        } else if (!isExceptionDialogShow && intent.getBooleanExtra("account_removed", false)) {
            showExceptionDialog("account_removed");
        } else if (!isExceptionDialogShow && intent.getBooleanExtra("user_forbidden", false)) {
            showExceptionDialog("user_forbidden");
        }else if (intent.getBooleanExtra("kicked_by_change_password", false) ||
                intent.getBooleanExtra("kicked_by_another_device", false)) {
            finish();
            startActivity(new Intent(this, LoginXMsgActivity.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showExceptionDialogFromIntent(intent);
    }

    /**
     * 广播接收者
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isConflict", isConflict);
        outState.putBoolean("account_removed", isCurrentAccountRemoved);
        FragmentManager fm = getSupportFragmentManager();
        for (Fragment f : fragments) {
            if (f.isAdded()) {
                fm.putFragment(outState, f.getClass().getSimpleName(), f);
            }
        }
        super.onSaveInstanceState(outState);
    }

    private void registerInternalDebugReceiver() {
        internalDebugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DemoHelper.getInstance().logout(false,new EMCallBack() {

                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                finish();
                                startActivity(new Intent(MainXActivity.this, LoginXMsgActivity.class));
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress, String status) {}

                    @Override
                    public void onError(int code, String message) {}
                });
            }
        };
        IntentFilter filter = new IntentFilter(getPackageName() + ".em_internal_debug");
        registerReceiver(internalDebugReceiver, filter, ChatclFragment.chatPermission, null);
    }

    EMClientListener clientListener = new EMClientListener() {
        @Override
        public void onMigrate2x(boolean success) {
        if(success){
            refreshUIWithMessage();
        }

    }
};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);

        if (exceptionBuilder != null) {
            exceptionDialog.dismiss();
            exceptionBuilder = null;
            isExceptionDialogShow = false;
        }
        unregisterBroadcastReceiver();

        try {
            unregisterReceiver(exitMainlogon);
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(internalDebugReceiver);
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
        }

    }

    private UpdateBroadcastReceiver receiver = null;
    private String meuser = "";
    private volatile boolean isrefreshUI = false;

    EMMessageListener messageListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            try {
                boolean isOpen;
                for (EMMessage message : messages) {
                    if (message != null) {
                        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                            isOpen = ShareTokenUtils.getUserShield(mActivity, meuser + message.getTo());
                        } else {
                            isOpen = ShareTokenUtils.getUserShield(mActivity, meuser + message.getFrom());
                        }
                        if (!isOpen && EasyUtils.isAppRunningForeground(mActivity)) {
                            isrefreshUI = true;
                            DemoHelper.getInstance().getNotifier().vibrateAndPlayTone(message);
                        }
                    }
                }
                if (isrefreshUI) {
                    // 提示新消息
                    refreshUIWithMessage();
                    isrefreshUI = false;
                }else{
                    if (chatListFragment != null) {
                        chatListFragment.refreshConversations();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            try {
                for (EMMessage message : messages) {
                    if (messages != null) {
                        if ("msgid".equals(message.getStringAttribute("type", ""))) {
                            String msgid = message.getStringAttribute("msgid", "");
                            String groupid = message.getStringAttribute("id", "");
                            chehui(groupid, msgid);
                        } else if ("deleteMSG".equals(message.getStringAttribute("type", ""))) {
                            String msgid = message.getStringAttribute("msgid", "");
                            String groupid = message.getStringAttribute("id", "");
                            String userid = message.getStringAttribute("userid", "");
                            if (!TextUtils.isEmpty(userid) && meuser.equals(userid)) {
                                chehui(groupid, msgid);
                            } else {
                                chehuiDele(groupid, msgid);
                            }
                        } else if ("personMSG".equals(message.getStringAttribute("type", ""))) {
                            String msgid = message.getStringAttribute("msgid", "");
                            String userid = message.getStringAttribute("userid", "");
                            if (!TextUtils.isEmpty(userid) && meuser.equals(userid)) {
                                chehuiMe(userid, msgid);
                            }
                        } else if ("qun".equals(message.getStringAttribute("type", ""))) {
                            String groupid = message.getStringAttribute("id", "");
                            String grouptype = message.getStringAttribute("grouptype", "");
                            String authtype = message.getStringAttribute("qun_auth", "");
                            if (!TextUtils.isEmpty(authtype)) {
                                String managementid = message.getStringAttribute("managementid", "");
                                int auth = message.getIntAttribute("auth", 0);
                                setQun(mActivity, groupid, authtype, managementid, auth);
                            } else {
                                if ("2".equals(grouptype)) {
                                    setGroupType(groupid, true);
                                } else if ("1".equals(grouptype)) {
                                    setGroupType(groupid, false);
                                }
                            }
                        } else if ("qunAdmin".equals(message.getStringAttribute("type", ""))) {
                            //修改群管理员
                            String groupid = message.getStringAttribute("id", "");
                            String userid = message.getStringAttribute("userid", "");
                            String oldadmin = message.getStringAttribute("oldadmin", "");
                            setGroupAdmin(groupid, userid, oldadmin);
                        } else if ("qun_shield".equals(message.getStringAttribute("type", ""))) {
                            //修改是否成员屏蔽了群消息
                            String groupid = message.getStringAttribute("id", "");
                            String userid = message.getStringAttribute("userid", "");
                            String isshield = message.getStringAttribute("qun_shield", "");
                            if (!TextUtils.isEmpty(isshield)) {
                                setGroupUserShield(groupid, userid, isshield);
                            }
                        } else if ("dyd".equals(message.getStringAttribute("type", ""))) {
                            //组群点叫
                            String groupid = message.getStringAttribute("id", "");
                            String groupname = message.getStringAttribute("groupname", "");
                            String grouphead = message.getStringAttribute("grouphead", "");
                            String adminname = message.getStringAttribute("adminname", "");
                            int grade = message.getIntAttribute("grade", 0);
                            if (!AppManager.getAppManager().isActivity(DouNewActivity.class) &&
                                    !AppManager.getAppManager().isActivity(DouFriendActivity.class) &&
                                    !AppManager.getAppManager().isVideoVice()) {
                                DouNewActivity.launch(mActivity, groupid, groupname, grouphead, adminname, grade);
                            }
                        } else if ("dydfriend".equals(message.getStringAttribute("type", ""))) {
                            String userid = message.getStringAttribute("id", "");
                            String name = message.getStringAttribute("name", "");
                            if (!TextUtils.isEmpty(userid) && !meuser.equals(userid))
                                if (!AppManager.getAppManager().isActivity(DouNewActivity.class) &&
                                        !AppManager.getAppManager().isActivity(DouFriendActivity.class) &&
                                        !AppManager.getAppManager().isVideoVice()) {
                                    DouFriendActivity.launch(mActivity, userid, name);
                                }
                        } else if (message.getBooleanAttribute("AllMsg", false)) {
                            if (mHandler != null) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            removeGroupSendCopies(message.getJSONArrayAttribute("own"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 100);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 提示新消息
            refreshUIWithMessage();
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> message) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
            // 提示新消息
            refreshUIWithMessage();
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };

    public void setQun(Context context, String groupid, String authtype, String managementid, int auth) {
        try {
            Intent intent = new Intent("GroupDetails.Exit");
            intent.putExtra("groupid", groupid);
            if (!TextUtils.isEmpty(authtype)) {
                intent.putExtra("qun_auth", authtype);
                intent.putExtra("managementid", managementid);
                intent.putExtra("auth", auth);
            }
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void chehui(final String groupid, final String msgid) {
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    EMMessage message = EMClient.getInstance().chatManager().getMessage(msgid);
                    if (message != null && msgid.equals(message.getMsgId())) {
                        EMClient.getInstance().chatManager().recallMessage(message);
                        //删除 ding
                        EaseDingMessageHelper.get().delete(message);
                        setUpGroupChat(groupid, msgid, false);
                    }
                } catch (Exception e) {
                    LogUtils.e("MainXActivity", "e:" + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    private void chehuiMe(final String userid, final String msgid) {
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    EMMessage message = EMClient.getInstance().chatManager().getMessage(msgid);
                    if (message != null && msgid.equals(message.getMsgId())) {
                        EMClient.getInstance().chatManager().recallMessage(message);
                        //删除 ding
                        EaseDingMessageHelper.get().delete(message);
                        setUpMyChat(userid);
                    }
                } catch (Exception e) {
                    LogUtils.e("MainXActivity", "e:" + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    private void chehuiDele(final String groupid, final String msgid) {
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    EMMessage message = EMClient.getInstance().chatManager().getMessage(msgid);
                    if (message != null) {
                        EaseDingMessageHelper.get().delete(message);
                        setUpGroupChat(groupid, msgid, true);
                    }
                } catch (Exception e) {
                    LogUtils.e("MainXActivity", "e:" + e.toString());
                    e.printStackTrace();
                }
            }
        });

    }

    private void removeGroupSendCopies(final JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            final List<EMConversation> list = loadConversationList();
            ThreadTool.I().executeSafe(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            final String msgid = jsonObject.getString("mesasageId");
                            final String userid = jsonObject.getString("userid");

                            if (!TextUtils.isEmpty(userid) && !TextUtils.isEmpty(msgid)) {
                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String chatUserid = "";
                                                if (ChatActivity.activityInstance != null) {
                                                    chatUserid = ChatActivity.activityInstance.getToChatUsername();
                                                }
                                                boolean isdele = true;
                                                try {
                                                    if (list != null && list.size() > 0) {
                                                        for (EMConversation em : list) {
                                                            if (em.conversationId().equals(userid)) {
                                                                isdele = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if (TextUtils.isEmpty(chatUserid) || !chatUserid.equals(userid)) {
                                                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userid, EaseCommonUtils.getConversationType(1), true);
                                                    if (conversation != null) {
                                                        conversation.removeMessage(msgid);
                                                        if (isdele) {
                                                            EMClient.getInstance().chatManager().deleteConversation(userid, false);
                                                        }
                                                    }
                                                    EMMessage message = EMClient.getInstance().chatManager().getMessage(msgid);
                                                    if (message != null) {
                                                        EaseDingMessageHelper.get().delete(message);
                                                    }
                                                }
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
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void refreshUIWithMessage() {
        runOnUiThread(new Runnable() {
            public void run() {
                // 刷新bottom bar消息未读数
                updateUnreadLabel();
                if (currentTabIndex == 0) {
                    // 当前页面如果为会话列表，刷新页面
                    if (chatListFragment != null) {
                        chatListFragment.refresh();
                    }
                }
            }
        });
    }

    private void registerBroadcastReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_contact_changed");
        intentFilter.addAction("action_group_changed");
        intentFilter.addAction("action_ADD_changed");
        intentFilter.addAction("action_group_newchanged");
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("action_ADD_changed".equals(intent.getAction())) {
                    if (currentTabIndex == 0) {
                        // 刷新会话页面
                        if (chatListFragment != null) {
                            chatListFragment.refresh();
                        }
                    } else if (currentTabIndex == 1) {
                        // 刷新联系人列表
                        if (contclListFragment != null) {
                            contclListFragment.refresh();
                        }
                    }
                } else if ("action_group_newchanged".equals(intent.getAction())) {
                    // 刷新未读消息数
                    updateUnreadLabel();
                    updateUnreadAddressLable();
                    if (currentTabIndex == 0) {
                        // 刷新会话页面
                        if (chatListFragment != null) {
                            chatListFragment.refresh();
                        }
                    } else if (currentTabIndex == 1) {
                        // 刷新联系人列表
                        if (contclListFragment != null) {
                            contclListFragment.refresh();
                        }
                    }
                } else {
                    // 刷新未读消息数
                    updateUnreadLabel();
                    updateUnreadAddressLable();
                    if (currentTabIndex == 0) {
                        // 刷新会话页面
                        if (chatListFragment != null) {
                            chatListFragment.refresh();
                        }
                    } else if (currentTabIndex == 1) {
                        // 刷新联系人列表
                        if (contclListFragment != null) {
                            contclListFragment.refresh();
                        }
                    }
                }

                if (intent.getAction().equals("action_group_changed")) {
                    String topActivitiy = EaseCommonUtils.getTopActivity(MainXActivity.this);
                    if (topActivitiy.equals(GroupsActivity.class.getName())) {
                        GroupsActivity.instance.onResume();
                    }
                }
            }
        };
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void upUserFriend(final String friendid) {
        UserCacheManager.upUseridData(friendid, new UserWebManager.UserCallback() {
            @Override
            public void onCompleted(UserWebBean.DataBean dataBean) {
                try {
                    if (dataBean != null) {
                        FriendsCacheManager.saveSingle(dataBean.getUser_id(), dataBean.getUser_name(), dataBean.getPortrait());
                    }
                    if (currentTabIndex == 0) {
                        if (chatListFragment != null) {
                            chatListFragment.refresh();
                        }
                    } else if (currentTabIndex == 1) {
                        if (contclListFragment != null) {
                            contclListFragment.refresh();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                UserCacheInfo userCacheInfo = UserCacheManager.getFromCache(friendid);
                if (userCacheInfo != null) {
                    FriendsCacheManager.saveSingle(userCacheInfo.getUserId(), userCacheInfo.getNickName(), userCacheInfo.getAvatarUrl());
                }
            }
        });
    }

    private void unregisterBroadcastReceiver() {
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    public void updateUnreadLabel() {
        int count = getUnreadMsgCountTotal();

        try {
            if (count > 0) {
                mBottomBarLayout.setUnread(0, count);
            } else {
                mBottomBarLayout.setUnread(0, 0);
            }

            if (count >= 99) {
                count = 99;
            }
            if (EasePhoneInfo.isHuaWei()) {
                ImPhoneNum.setHUAWEIIconBadgeNum(getApplicationContext(), count);
            } else if (EasePhoneInfo.isVivo()) {
                ImPhoneNum.vivoShortCut(getApplicationContext(), count);
            } else if (EasePhoneInfo.isOppo()) {
                ImPhoneNum.setoppoNum(getApplicationContext(), count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateUnreadAddressLable() {

        runOnUiThread(new Runnable() {
            public void run() {
                int count = SysMsgCacheManager.getAll();
                try {
                    if (count > 0) {
                        mBottomBarLayout.setUnread(1, count);
                    } else {
                        mBottomBarLayout.setUnread(1, count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * get unread message count, excluding shielded conversations
     */
    public int getUnreadMsgCountTotal() {
        int num = 0;
        int pingbi = 0;
        List<EMConversation> list = loadConversationList();
        if (list != null && list.size() > 0) {
            boolean isOpen;
            for (EMConversation conversation : list) {
                isOpen = ShareTokenUtils.getUserShield(mActivity, meuser + conversation.conversationId());
                if (isOpen) {
                    pingbi = pingbi + conversation.getUnreadMsgCount();
                }
            }
        }

        int cont = EMClient.getInstance().chatManager().getUnreadMessageCount();
        int k = cont - pingbi;
        if (k > 0) {
            num = k;
        }
        return num;

    }

    /**
     * get unread event notification count, including application, accepted, etc
     */
    public int getUnreadAddressCountTotal() {
        return inviteMessgeDao.getUnreadMessagesCount();
    }

    private synchronized List<EMConversation> loadConversationList() {
        // 获取所有会话，包括陌生人
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        // 过滤掉messages size为0的conversation
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!isConflict && !isCurrentAccountRemoved) {
            updateUnreadLabel();
            updateUnreadAddressLable();
        }
        DemoHelper sdkHelper = DemoHelper.getInstance();
        sdkHelper.pushActivity(this);
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        EMClient.getInstance().addClientListener(clientListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EMClient.getInstance().removeClientListener(clientListener);
        DemoHelper sdkHelper = DemoHelper.getInstance();
        sdkHelper.popActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public class MyContactListener implements EMContactListener {
        @Override
        public void onContactAdded(String username) {
        }

        @Override
        public void onContactDeleted(final String username) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ChatActivity.activityInstance != null && ChatActivity.activityInstance.toChatUsername != null &&
                            username.equals(ChatActivity.activityInstance.toChatUsername)) {
                        UserCacheManager.getUser(ChatActivity.activityInstance.getToChatUsername(), new UserCacheManager.OnUsCallback() {
                            @Override
                            public void onSuccess(final String username) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String st10 = getResources().getString(R.string.have_you_removed);
                                        Toast.makeText(MainXActivity.this, username + st10, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                        ChatActivity.activityInstance.finish();
                    }
                }
            });
            updateUnreadAddressLable();
        }

        @Override
        public void onContactInvited(String username, String reason) {
        }

        @Override
        public void onFriendRequestAccepted(String username) {
        }

        @Override
        public void onFriendRequestDeclined(String username) {
        }
    }

    public class MyMultiDeviceListener implements EMMultiDeviceListener {

        @Override
        public void onContactEvent(int event, String target, String ext) {

        }

        @Override
        public void onGroupEvent(int event, String target, List<String> username) {
            switch (event) {
                case EMMultiDeviceListener.GROUP_LEAVE:
                    if (ChatActivity.activityInstance != null) {
                        ChatActivity.activityInstance.finish();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    public void initView() {
        try {
            mBottomBarLayout = findViewById(R.id.bottom_nav);
            mBottomBarLayout.setOnItemSelectedListener(new BottomBarLayout.OnItemSelectedListener() {
                @Override
                public void onItemSelected(BottomBarItem bottomBarItem, int previousPosition, int currentPosition) {
                    try {
                        index = currentPosition % 3;
                        if (currentTabIndex != index) {
                            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
                            trx.hide(fragments[currentTabIndex]);
                            if (!fragments[index].isAdded()) {
                                trx.add(R.id.fragment_container, fragments[index]);
                            }
                            trx.show(fragments[index]).commit();
                        }
                        currentTabIndex = index;
                        try {
                            if (currentTabIndex == index) {
                                if (index == 0) {
                                    if (ToolsUtils.isMsgClick()) {
                                        EMClient.getInstance().chatManager().markAllConversationsAsRead();
                                        updateUnreadLabel();
                                        if (chatListFragment != null) {
                                            chatListFragment.refresh();
                                        }
                                    }
                                }
                            }
                            switch (index) {
                                case 0:
                                    if (chatListFragment != null) {
                                        chatListFragment.onStatusBar(R.color.colormain);
                                    }
                                    break;
                                case 1:
                                    if (contclListFragment != null) {
                                        contclListFragment.onStatusBar(R.color.colormain);
                                        contclListFragment.refresh();
                                    }
                                    break;
                                case 2:
                                    if (settingclFragment != null) {
                                        settingclFragment.onStatusBar(R.color.colormain);
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (currentPosition != 1) {
                            try {
                                RxKeyboardTool.hideSoftInput(MainXActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppManager.getAppManager().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void registerMessageReceiver() {
        try {
            exitMainlogon = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        LogUtils.e("Main广播", intent.getAction());
                        if (exitlogon.equals(intent.getAction())) {
                            finish();
                        } else if ("action_ADD_new_Friend".equals(intent.getAction())) {
                            final String friendid = intent.getStringExtra("friendid");
                            if (!TextUtils.isEmpty(friendid)) {
                                upUserFriend(friendid);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(exitlogon);
            filter.addAction("action_ADD_new_Friend");
            registerReceiver(exitMainlogon, filter, ChatclFragment.chatPermission, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setGroupType(String groupid, boolean type) {
        try {
            Intent intent = new Intent("GroupChat.MSG");
            intent.putExtra("groupid", groupid);
            if (type) {
                intent.putExtra("type", "2");
            } else {
                intent.putExtra("type", "1");
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setGroupAdmin(String groupid, String userid, String oldadmin) {
        try {
            Intent intent = new Intent("GroupChat.Admin");
            intent.putExtra("groupid", groupid);
            intent.putExtra("userid", userid);
            intent.putExtra("oldadmin", oldadmin);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setGroupUserShield(String groupid, String userid, String ishield) {
        try {
            Intent intent = new Intent("GroupChat.SHIELD");
            intent.putExtra("groupid", groupid);
            intent.putExtra("userid", userid);
            intent.putExtra("qun_shield", ishield);
            sendBroadcast(intent);
            GusNCacheManager.editGroupUSNShield(groupid, userid, ishield);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUpMyChat(String userid) {
        try {
            Intent intent = new Intent("GroupChat.UPDATEMYMSG");
            intent.putExtra("userid", userid);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUpGroupChat(String groupid, String msgid, boolean isDele) {
        try {
            Intent intent = new Intent("GroupChat.UPDATEMSG");
            intent.putExtra("groupid", groupid);
            intent.putExtra("msgid", msgid);
            if (isDele) {
                intent.putExtra("isDele", isDele);
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkBanBei(boolean isApp) {
        //检查版本
        if (isApp) {
            showLogdingDialog("");
        }

        RequestService.Request req = RequestBuilderUtil.requestApp();
        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(final String result) {
                dismissLogdingDialog();
                try {
                    LogUtils.e("MainXActivity升级", result);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject1 = new JSONObject(result);
                        if (jsonObject1.getString("code").equals("200")) {
                            Gson gson = new Gson();
                            Banbeiinfo banbeiinfo = gson.fromJson(result, Banbeiinfo.class);
                            if (banbeiinfo != null && banbeiinfo.getData() != null) {
                                int new_number = banbeiinfo.getData().getAndroid_code();
                                int old_number = RxAppTool.getAppVersionCode(mActivity);
                                if (new_number > 0 && old_number > 0 && new_number > old_number) {
                                    UpdateUtil.checkVersionApk(mActivity, result, false);
                                }
                            }
                        } else {
                            showToast(jsonObject1.getString("code"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissLogdingDialog();
                if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                    LogUtils.e(TAG, "异常+升级result:" + ex.toString());
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                dismissLogdingDialog();
            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ToolsUtils.REQUEST_INSTALL_PERMISSION:
                try {
                    if (resultCode == RESULT_OK) {
                        ToolsUtils.installApp(mActivity, ToolsUtils.DOWNLOAD_ID);
                    } else {
                        Toast.makeText(this, "授权失败，应用未能安装", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void updateStickerCache() {
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            dismissLogdingDialog();
            return;
        }

        RequestService.Request req = RequestBuilderUtil.requestPhizList(token);
        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(final String result) {
                LogUtils.e(TAG, result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String code = jsonObject.getString("code");
                        if ("200".equals(code)) {
                            Gson gson = new Gson();
                            ExprBean exprBean = gson.fromJson(result, ExprBean.class);
                            if (exprBean != null && exprBean.getData() != null) {
                                final List<ExprBean.DataBean> dataBeans = exprBean.getData();
                                ThreadTool.I().executeSafe(new Runnable() {
                                    @Override
                                    public void run() {
                                        ExprCacheManager.deleAll();
                                        ExprCacheManager.save(dataBeans);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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

    private void updateGroupShields() {
        String token = ShareTokenUtils.getToken(this);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        RequestService.Request req = RequestBuilderUtil.requestGroupSlist(token);
        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject1 = new JSONObject(result);
                        if (jsonObject1.getString("code").equals("200")) {
                            Gson gson = new Gson();
                            GroupListBean groupListBean = gson.fromJson(result, GroupListBean.class);
                            if (groupListBean != null && groupListBean.getData() != null && groupListBean.getData().size() > 0) {
                                for (GroupListBean.DataBean dataBean : groupListBean.getData()) {
                                    if (dataBean.getIs_pingbi() == 1) {
                                        //屏蔽
                                        ShareTokenUtils.setUserShield(MainXActivity.this, meuser + dataBean.getGroup_id(), true);
                                    } else {
                                        ShareTokenUtils.setUserShield(MainXActivity.this, meuser + dataBean.getGroup_id(), false);
                                    }
                                }
                                updateGroupList();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                    LogUtils.e(TAG, "异常+升级result:" + ex.toString());
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                dismissLogdingDialog();
            }

            @Override
            public void onFinished() {
            }
        });
    }

    //更新群聊
    public void updateGroupList() {
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        RequestService.Request req = RequestBuilderUtil.requestMyGroup(token);
        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(final String result) {
                LogUtils.e(TAG, result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String code = jsonObject.getString("code");
                        if ("200".equals(code)) {
                            Gson gson = new Gson();
                            GroupXListBean groupXListBean = gson.fromJson(result, GroupXListBean.class);
                            if (groupXListBean != null && groupXListBean.getData() != null && groupXListBean.getData().size() > 0) {
                                for (GroupXListBean.DataBean dataBean : groupXListBean.getData()) {
                                    UserCacheManager.saveGroupNameimg(dataBean.getGroup_id(), dataBean.getGroup_name(), dataBean.getGroup_portrait());
                                    GroupListManager.saveGroups(dataBean.getGroup_id(), dataBean.getGroup_name(), dataBean.getGroup_portrait(), dataBean.getGroup_type());
                                }
                                if (chatListFragment != null) {
                                    chatListFragment.refreshConversations();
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
