/*
 * Shows the members of one group, leaving out the signed-in user, and lets that user grant or
 * revoke manager rights on them. onCreate wires a search box, a letter side bar and the
 * AddAdminAdapter list, then getDetail loads the members and upDataUI copies them into allMembers
 * and shownMembers. A row tap calls addManager or delManager. On a server code of "200", these
 * update the local cache, apply the change through EMClient, send a group CMD message and reload
 * with getDetail. The istype flag decides in finish whether a result goes back, and a receiver
 * registered in onCreate reloads on permission broadcasts.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GusNCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.exceptions.HyphenateException;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.AddAdminAdapter;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.bean.MemberBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.view.TitleBar;
import com.talnoria.jpzclim.fragment.ChatclFragment;
import com.xheng.country.SideBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * The activity is also its own click listener, used only for the title bar's back area in onClick.
 */
public class GroupAddAdminActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GroupAddAdminActivity";
    private TitleBar titleBar = null;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    /**
     * Filled from the "groupId" extra in onCreate; every server call checks it with
     * TextUtils.isEmpty first, so without the extra nothing is loaded or changed.
     */
    private String groupId = "";
    /**
     * The current user's name, which upDataUI compares with each member's user id so that the
     * current user never appears in the list.
     */
    private String username = "";

    /**
     * Starts the screen for a result with GroupAuthorityActivity.REQUEST_GROUPADMIN as request
     * code; finish uses the same constant as result code, and the group id travels as the
     * "groupId" extra read in onCreate.
     */
    public static void launch(Activity context, String groupId) {
        Intent intent = new Intent();
        intent.setClass(context, GroupAddAdminActivity.class);
        intent.putExtra("groupId", groupId);
        context.startActivityForResult(intent, GroupAuthorityActivity.REQUEST_GROUPADMIN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getStringExtra("groupId");
        username = DemoHelper.getInstance().getCurrentUserName();
        setContentView(R.layout.activity_groupadmin);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("群成员");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        RecyclerView rvPick = findViewById(R.id.rv_pick);
        SideBar side = findViewById(R.id.side);
        TextView tvLetter = findViewById(R.id.tv_letter);
        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        try {
            // ADJUST_RESIZE shrinks the layout while the soft keyboard is open so the list stays
            // above it, and STATE_HIDDEN keeps the keyboard closed when the screen first appears.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
         iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged below with an empty string, which
                // matches every member, refills the list and hides this clear button again.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });
        // The adapter gets shownMembers, the same list that search and upDataUI later clear
        // and refill in place.
        adapter = new AddAdminAdapter(this, shownMembers);
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        rvPick.setLayoutManager(manager);
        rvPick.setAdapter(adapter);
        rvPick.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The match is a case-insensitive substring test on nickname, id_card,
                    // friend_name and user_name. An empty query keeps every member because any
                    // string contains "". Example: typing "Li" becomes "li" and keeps a member
                    // whose friend_name is "Lily".
                    String string = s.toString();
                    // shownMembers is emptied and refilled in place rather than replaced, so the
                    // adapter keeps holding the same list object.
                    shownMembers.clear();
                    for (MemberBean member : allMembers) {
                        if (member.group_user_nickname.toLowerCase().
                                contains(string.toLowerCase()) ||
                                member.id_card.toLowerCase().
                                        contains(string.toLowerCase()) ||
                                member.friend_name.toLowerCase().
                                        contains(string.toLowerCase()) ||
                                member.user_name.toLowerCase().
                                        contains(string.toLowerCase())) {
                            // The contains check stops a member from being added twice, and
                            // because allMembers is walked in order, the filtered list keeps the
                            // server order.
                            if (!shownMembers.contains(member)) {
                                shownMembers.add(member);
                            }
                        }
                    }
                    adapter.update(shownMembers);
                    // The clear button is shown only while the box holds text.
                    if (s.length() > 0) {
                        iv_xsearch_clear.setVisibility(View.VISIBLE);
                    } else {
                        iv_xsearch_clear.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 设置字母导航栏
        side.addIndex("#", side.indexes.size());
        side.setOnLetterChangeListener(new SideBar.OnLetterChangeListener() {
            @Override
            public void onLetterChange(String letter) {
                try {
                    tvLetter.setVisibility(View.VISIBLE);
                    tvLetter.setText(letter);
                    // 该字母首次出现的位置
                    int position = adapter.getLetterPosition(letter);
                    if (position != -1) {
                        // An offset of 0 places the first row for the letter at the very top of
                        // the list.
                        manager.scrollToPositionWithOffset(position, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReset() {
                try {
                    // onReset hides the floating letter once the finger leaves the side bar.
                    tvLetter.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        adapter.setListener(new AddAdminAdapter.OnItemListener() {
            @Override
            public void onClick(MemberBean member, int type) {
                if (member != null) {
                    // isnum defaults to 2, so a missing or non-numeric is_manager counts as not a
                    // manager. The value 1 means manager, matching the "1" and "2" values written
                    // to the cache.
                    int isnum = 2;
                    try {
                        isnum = Integer.parseInt(member.is_manager);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // istype is set on every non-null row click, before any request is sent, so
                    // finish reports a result whenever a row was tapped, whatever the request's
                    // outcome.
                    istype = true;
                    // For type 0, the action toggles according to is_manager. Type 1 always adds
                    // and type 2 always removes, and any other type does nothing.
                    switch (type) {
                        case 0:
                            if (isnum == 1) {
                                //移除管理
                                if (!TextUtils.isEmpty(groupId)) {
                                    delManager(groupId, member.user_id);
                                }
                            } else {
                                //设为管理
                                if (!TextUtils.isEmpty(groupId)) {
                                    addManager(groupId, member.user_id);
                                }
                            }
                            break;
                        case 1:
                            if (!TextUtils.isEmpty(groupId)) {
                                addManager(groupId, member.user_id);
                            }
                            break;
                        case 2:
                            if (!TextUtils.isEmpty(groupId)) {
                                delManager(groupId, member.user_id);
                            }
                            break;
                    }
                }
            }
        });
        // Members load only when a group id was passed; without one the list stays empty.
        if (!TextUtils.isEmpty(groupId)) {
            getDetail(groupId);
        }
        // The receiver registered here is removed in onDestroy.
        registerMessageReceiver();
    }

    private void registerMessageReceiver() {
        try {
            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        LogUtils.e(TAG, intent.getAction());
                        // Reloads only when the broadcast names this same group and carries a
                        // non-empty qun_auth extra; changes to other groups are ignored.
                        if ("GroupDetails.Exit".equals(intent.getAction())) {
                            String newgroupid = intent.getStringExtra("groupid");
                            String auth = intent.getStringExtra("qun_auth");
                            if (!TextUtils.isEmpty(newgroupid)) {
                                if (groupId.equals(newgroupid)) {
                                    if (!TextUtils.isEmpty(auth)) {
                                        getDetail(groupId);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("GroupDetails.Exit");
            // Passing ChatclFragment.chatPermission as the broadcast permission means only senders
            // holding that permission can deliver the "GroupDetails.Exit" action here.
            registerReceiver(messageReceiver, filter, ChatclFragment.chatPermission, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The exception is dropped so onDestroy still finishes if registerMessageReceiver
            // failed earlier and left the receiver unregistered.
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Sends a CMD message to the whole group whose content sits only in attributes. These are type
     * "qun", a qun_auth marker, the group id, the affected user as managementid and auth, which is
     * 1 when the role was granted and 2 when removed. Any failure is only printed.
     */
    private void sentQunMsg(String groupid, String managementid, int auth) {
        try {
            EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
            cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
            // The CMD action is an empty string; everything the message says is in the attributes
            // set below.
            EMCmdMessageBody cmdBody = new EMCmdMessageBody("");
            //群权限修改
            cmdMsg.setAttribute("type", "qun");
            cmdMsg.setAttribute("qun_auth", "qun_auth");
            cmdMsg.setAttribute("id", groupid);
            cmdMsg.setAttribute("managementid", managementid);
            cmdMsg.setAttribute("auth", auth);
            // With ChatType.GroupChat, the group id as target addresses the message to every
            // member of that group.
            cmdMsg.setTo(groupid);
            cmdMsg.addBody(cmdBody);
            EMClient.getInstance().chatManager().sendMessage(cmdMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设为管理
     *
     * @param groupid
     * @param admin
     */
    private void addManager(final String groupid, final String admin) {
        // Without a token, no request is sent and only a dismiss of the loading dialog happens.
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            dismissLogdingDialog();
        } else {
            showLogdingDialog("添加中,请稍后");
            // The server is changed first; the local cache and the EMClient group are touched only
            // after it answers with code "200".
            RequestService.Request req = RequestBuilderUtil.requestAddManager(token, groupid, admin);
            RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false means any cached response is not used as the answer, so the
                    // network result decides.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            // getString throws JSONException when "code" is missing, and the catch
                            // below then closes the dialog.
                            String identifier = jsonObject1.getString("code");
                            if ("200".equals(identifier)) {
                                // The local cache records the manager ("1", the same code as
                                // is_manager) only once the server has accepted the change.
                                GusNCacheManager.editGroupUSNManager(groupid, admin, "1");
                                // addGroupAdmin and sentQunMsg run inside the Runnable given to
                                // executeSafe, and only the dialog dismissal and reload are posted
                                // back with runOnUiThread.
                                ThreadTool.I().executeSafe(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            EMClient.getInstance().groupManager().addGroupAdmin(groupId, admin);
                                            // The CMD message goes out only if addGroupAdmin did
                                            // not throw; auth 1 marks the user as added.
                                            sentQunMsg(groupId, admin, 1);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dismissLogdingDialog();
                                                    istype = true;
                                                    if (!TextUtils.isEmpty(groupId)) {
                                                        // Reloading from the server makes the row show the
                                                        // new is_manager value instead of patching the list
                                                        // locally.
                                                        getDetail(groupId);
                                                    }
                                                }
                                            });
                                        } catch (HyphenateException e) {
                                            // If the EMClient call throws, the server and cache
                                            // already hold the change, but no group message is
                                            // sent and the list is not reloaded.
                                            dismissLogdingDialog();
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                dismissLogdingDialog();
                                // For any code other than "200", the server's "message" text is
                                // shown as a toast.
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            dismissLogdingDialog();
                            e.printStackTrace();
                        }
                    } else {
                        dismissLogdingDialog();
                        // An empty response body counts as a failed request.
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Network errors close the dialog and are only logged; the user gets no toast.
                    dismissLogdingDialog();
                    if (ex != null) {
                        if (!TextUtils.isEmpty(ex.getMessage())) {
                            LogUtils.e(TAG, "异常 result:" + ex.getMessage());
                        }
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * 移除管理
     *
     * @param groupid
     * @param admin
     */
    private void delManager(final String groupid, final String admin) {
        // delManager mirrors addManager step by step, using requestOldManager, the cache value
        // "2", removeGroupAdmin and auth 2.
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            dismissLogdingDialog();
        } else {
            showLogdingDialog("移除中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestOldManager(token, groupid, admin);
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
                            String identifier = jsonObject1.getString("code");
                            if ("200".equals(identifier)) {
                                // "2" is the non-manager value, the same one onClick assumes by
                                // default for an unreadable is_manager.
                                GusNCacheManager.editGroupUSNManager(groupid, admin, "2");
                                ThreadTool.I().executeSafe(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            EMClient.getInstance().groupManager().removeGroupAdmin(groupId, admin);
                                            // Auth 2 in the CMD message marks the user as removed
                                            // from management.
                                            sentQunMsg(groupId, admin, 2);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dismissLogdingDialog();
                                                    istype = true;
                                                    if (!TextUtils.isEmpty(groupId)) {
                                                        getDetail(groupId);
                                                    }
                                                }
                                            });
                                        } catch (HyphenateException e) {
                                            dismissLogdingDialog();
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                dismissLogdingDialog();
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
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
                    dismissLogdingDialog();
                    if (ex != null) {
                        if (!TextUtils.isEmpty(ex.getMessage())) {
                            LogUtils.e(TAG, "异常 result:" + ex.getMessage());
                        }
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * Fetches the group's member list with the user's token and passes it to upDataUI. Without a
     * token it does nothing, and no dialog is shown.
     */
    private void getDetail(String groupId) {
        String token = ShareTokenUtils.getToken(GroupAddAdminActivity.this);
        if (!TextUtils.isEmpty(token)) {
            showLogdingIsDialog("");
            RequestService.Request req = RequestBuilderUtil.requestGroupUList(token, groupId);
            RequestService.getInstance(GroupAddAdminActivity.this).requestData(req,
                    new Callback.CacheCallback<String>() {
                        @Override
                        public boolean onCache(String result) {
                            return false;
                        }

                        @Override
                        public void onSuccess(String result) {
                            // The dialog is dismissed first, so it closes for every answer,
                            // including an empty body or a code other than "200".
                            dismissLogdingDialog();
                            LogUtils.e(TAG, result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject1 = new JSONObject(result);
                                    String identifier = jsonObject1.getString("code");
                                    // Only code "200" is parsed with Gson into GroupUserListBean;
                                    // any other code leaves the current list unchanged.
                                    if ("200".equals(identifier)) {
                                        Gson gson = new Gson();
                                        // Gson parses the whole response again into beans;
                                        // jsonObject1 was used only to read the code.
                                        GroupUserListBean groupUserListBean = gson.fromJson(result, GroupUserListBean.class);
                                        if (groupUserListBean != null) {
                                            if (groupUserListBean.getData() != null) {
                                                List<GroupUserListBean.DataBean> dataBeans = groupUserListBean.getData();
                                                upDataUI(dataBeans);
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
                            dismissLogdingDialog();
                            if (ex != null) {
                                if (!TextUtils.isEmpty(ex.getMessage())) {
                                    LogUtils.e("UserWeb", "异常 result:" + ex.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onCancelled(CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
        }
    }

    /**
     * shownMembers is the filtered list the adapter displays, and allMembers is the full list that
     * search filters from.
     */
    private ArrayList<MemberBean> shownMembers = new ArrayList<>();
    private ArrayList<MemberBean> allMembers = new ArrayList<>();
    private AddAdminAdapter adapter = null;

    /**
     * Rebuilds allMembers from the server beans and resets shownMembers to every member. The list
     * therefore shows everyone until the search box is next edited, even if text remains in it.
     */
    private void upDataUI(List<GroupUserListBean.DataBean> groupUserAll) {
        allMembers.clear();
        for (GroupUserListBean.DataBean dataBean : groupUserAll) {
            MemberBean memberBean = new MemberBean(
                    dataBean.getIs_administrator(),
                    dataBean.getPortrait(),
                    dataBean.getGroupuser_id(),
                    dataBean.getGroup_user_nickname(),
                    dataBean.getUser_id(),
                    dataBean.getGroup_id(),
                    dataBean.getIs_manager(),
                    dataBean.getUser_name(),
                    dataBean.getFriend_name(),
                    dataBean.getId_card());
            // Members whose user id equals the current user's name are skipped, so the current
            // user cannot pick themselves.
            if (!dataBean.getUser_id().equals(username)) {
                allMembers.add(memberBean);
            }
        }
        shownMembers.clear();
        shownMembers.addAll(allMembers);
        adapter.update(shownMembers);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                // The back area goes through finish, so it reports the result set by istype.
                finish();
                break;
        }
    }

    /**
     * istype is written from click listeners and UI-thread runnables and read in finish; volatile
     * makes each write visible to whichever thread reads it next.
     */
    private volatile boolean istype = false;
    private BroadcastReceiver messageReceiver;

    @Override
    public void finish() {
        // A result with code REQUEST_GROUPADMIN and an empty Intent is set only when istype is
        // true. Otherwise setResult is never called, and the caller receives Android's default
        // canceled result.
        if (istype) {
            Intent intent = new Intent();
            setResult(GroupAuthorityActivity.REQUEST_GROUPADMIN, intent);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base class; this screen starts no activities for results itself.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
