/*
 * Shows the members of one group, minus the signed-in user, and lets that user hand the group's
 * admin role to a chosen member. onCreate reads the group id and wires the list, search box and
 * clear button. getDetail then loads the members into allMembers, and shownMembers holds the
 * filtered copy the adapter draws. Tapping a member opens a confirm dialog, and confirming calls
 * setAuth. Only after the server answers with code 200 does it update the local cache and hand off
 * to setopenAdmin, which sends a group CMD message in the background and finishes with result
 * 1234.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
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

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GusNCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.GroupMembAdapter;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.bean.MemberBean;
import com.talnoria.jpzclim.dialog.PublicDialog;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Implements View.OnClickListener only for the title bar's back area, handled in onClick.
 */
public class GroupXStarActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GroupXStarActivity";
    private TitleBar titleBar = null;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;

    /**
     * getStringExtra returns null when the extra is absent, replacing this default; the isEmpty
     * check in onCreate treats null and "" alike.
     */
    private String groupid = "";
    /**
     * The signed-in user's name serves two roles: members whose user id equals it are left out of
     * the list, and it is sent as the old admin in the CMD message.
     */
    private String username = "";
    private ArrayList<MemberBean> shownMembers = new ArrayList<>();
    private ArrayList<MemberBean> allMembers = new ArrayList<>();
    private GroupMembAdapter adapter = null;
    /**
     * Non-null exactly while a transfer confirm dialog is open; the dismiss listener sets it back
     * to null.
     */
    private PublicDialog transferDialog = null;

    /**
     * Request code 2334 identifies this screen to the caller's onActivityResult, where result code
     * 1234 means a transfer succeeded.
     */
    public static void launch(Activity context, String groupid) {
        Intent intent = new Intent();
        intent.setClass(context, GroupXStarActivity.class);
        intent.putExtra("groupid", groupid);
        context.startActivityForResult(intent, 2334);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupstar);
        groupid = getIntent().getStringExtra("groupid");
        username = DemoHelper.getInstance().getCurrentUserName();
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("群成员");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        RecyclerView rvPick = findViewById(R.id.rv_groupstar);
        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        try {
            //隐藏软键盘并在弹出时调整布局大小
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter shows shownMembers, the filtered view. allMembers keeps the full list
        // that each search is run against.
        adapter = new GroupMembAdapter(this, shownMembers);
        adapter.setGrouptype(1);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rvPick.setLayoutManager(manager);
        rvPick.setAdapter(adapter);
        // 设置分割线
        rvPick.addItemDecoration(getRecyclerViewDivider(R.drawable.recyclerview_divider));
        // The type argument is ignored, so any tap on any row opens the transfer confirmation for
        // that member.
        adapter.setListener(new GroupMembAdapter.OnItemListener() {
            @Override
            public void onClick(MemberBean member, int type) {
                if (member != null) {
                    setAdmin(member);
                }
            }
        });

        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    String string = charSequence.toString();
                    // The shown list is rebuilt from allMembers on every keystroke, so no
                    // earlier filter carries over. Empty text matches every member, because
                    // contains("") is true, so clearing the box restores the full list.
                    shownMembers.clear();

                    for (MemberBean member : allMembers) {
                        // Every field and the query are lowercased, so typing "ab" matches a
                        // nickname "Abby"; a null field makes toLowerCase throw, and the catch
                        // below then skips the rest of this pass and the adapter update.
                        if (member.group_user_nickname.toLowerCase().contains(string.toLowerCase())
                                || member.user_name.toLowerCase().contains(string.toLowerCase())
                                || member.id_card.toLowerCase().contains(string.toLowerCase())
                                || member.friend_name.toLowerCase().contains(string.toLowerCase())) {
                            // Keeps a member from appearing twice if allMembers holds equal
                            // entries.
                            if (!shownMembers.contains(member)) {
                                shownMembers.add(member);
                            }
                        }
                    }
                    adapter.update(shownMembers);
                    // The clear icon is visible only while the box holds text.
                    if (charSequence.length() > 0) {
                        iv_xsearch_clear.setVisibility(View.VISIBLE);
                    } else {
                        iv_xsearch_clear.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged with empty text, which refills the list
                // and hides this icon.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });

        // With a null or empty group id no request is made and the list stays empty.
        if(TextUtils.isEmpty(groupid)) {

        }else{
            getDetail(groupid);
        }

        AppManager.getAppManager().addActivityGroupid(this);
    }

    public RecyclerView.ItemDecoration getRecyclerViewDivider(@DrawableRes int drawableId) {
        // 创建 RecyclerView 分割线，可以不添加
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(drawableId));
        return itemDecoration;
    }

    /***
     * 修改当前管理分成员
     * @param member
     */
    private void setAdmin(final MemberBean member) {
        // Only one confirm dialog exists at a time. Taps while it is open are ignored until
        // dismissal clears transferDialog.
        if (transferDialog == null) {
            // The prompt names the member by group nickname so the user confirms the right person.
            transferDialog = new PublicDialog(mActivity, "确定要转让给:", member.getGroupnickname() + "?");
            transferDialog.setClicklistener(new PublicDialog.OnListener() {
                @Override
                public void doConfirm() {
                    if (member != null) {
                        //修改后台
                        setAuth(groupid, member.user_id);
                    }
                }

                @Override
                public void doCancel() {

                }
            });
            transferDialog.show();
            // The dismiss listener covers confirm, cancel and back alike, so a new dialog can open
            // after any of them.
            transferDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    transferDialog = null;
                }
            });
        }
    }

    /***
     * 修改后台管理员
     * @param groupid
     * @param user_id
     */
    private void setAuth(final String groupid, final String user_id) {
        // Without a saved token nothing happens: no loading dialog and no request.
        String token = ShareTokenUtils.getToken(this);
        if (!TextUtils.isEmpty(token)) {
            showLogdingDialog("转让中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestChatGroup(token, groupid, user_id);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    /**
                     * 处理结果
                     */
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            // getString throws if "code" is missing; the catch only prints it, so
                            // after the dismissed loading dialog the user sees nothing.
                            String state = jsonObject1.getString("code");
                            // Android's getString turns a numeric 200 into "200", so the check
                            // passes whether the server sends the code as a number or a string.
                            if ("200".equals(state)) {
                                // Runs only after the server accepts, so the local cache and the
                                // group members are told of the change only once it is stored.
                                GusNCacheManager.editGroupUSNAdmin(groupid, username, user_id);
                                setopenAdmin(groupid, user_id);
                            } else {
                                // On a refused transfer the server's message is shown and the
                                // screen stays open for another try.
                                showToast(jsonObject1.getString("message"));

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Failure shows a generic toast; the cache and group are left untouched.
                    dismissLogdingDialog();
                    showToast("请求失败");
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

    /***
     * 获取群成员列表
     * @param groupid
     */
    private void getDetail(String groupid) {
        String token = ShareTokenUtils.getToken(this);
        if (!TextUtils.isEmpty(token)) {
            // Blank loading text while the member list is fetched.
            showLogdingDialog("");
            RequestService.Request req = RequestBuilderUtil.requestGroupUList(token, groupid);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    /**
                     * 处理结果
                     */
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            String state = jsonObject1.getString("code");
                            if ("200".equals(state)) {
                                Gson gson = new Gson();
                                // The whole response is parsed again, this time into the typed
                                // bean that holds the member list.
                                GroupUserListBean groupUserListBean = gson.fromJson(result, GroupUserListBean.class);
                                if (groupUserListBean != null && groupUserListBean.getData() != null) {
                                    upDataUI(groupUserListBean.getData());
                                }
                            } else {
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Unlike setAuth, a failed load shows no toast, and the list simply stays
                    // empty.
                    dismissLogdingDialog();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /***
     * 发送透传给环信
     *
     * @param groupId
     */
    private void setopenAdmin(final String groupId, final String userid) {
        // The IM send runs off the main thread; since sentMsg swallows its exceptions, the result
        // and finish below happen even if sending fails.
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                sentMsg(groupId, username, userid);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 1234 tells the caller of launch that the transfer went through.
                        setResult(1234);
                        finish();
                    }
                });
            }
        });
    }

    /***
     * 发送透传消息
     *
     * @param groupid
     */
    private void sentMsg(String groupid, String oldadmin, String userid) {
        try {
            // The CMD body's action is empty, so receivers tell this message apart by its "type"
            // attribute "qunAdmin" and read the group id, old admin and new admin from the other
            // attributes.
            EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
            EMCmdMessageBody cmdBody = new EMCmdMessageBody("");
            cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
            cmdMsg.setAttribute("type", "qunAdmin");
            cmdMsg.setAttribute("id", groupid);
            cmdMsg.setAttribute("oldadmin", oldadmin);
            cmdMsg.setAttribute("userid", userid);
            // Addressed to the group id with GroupChat type, so it goes to the group rather than
            // to one user.
            cmdMsg.setTo(groupid);
            cmdMsg.addBody(cmdBody);
            EMClient.getInstance().chatManager().sendMessage(cmdMsg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 刷新成员列表（不含当前用户）
     *
     * @param groupUserAll
     */
    private void upDataUI(List<GroupUserListBean.DataBean> groupUserAll) {
        // Rebuilt from scratch on each load, so stale members never linger.
        allMembers.clear();
        for (GroupUserListBean.DataBean dataBean : groupUserAll) {
            MemberBean memberBean = new MemberBean(dataBean.getIs_administrator(), dataBean.getPortrait(), dataBean.getGroupuser_id(), dataBean.getGroup_user_nickname(), dataBean.getUser_id(), dataBean.getGroup_id(), dataBean.getIs_manager(), dataBean.getUser_name(), dataBean.getFriend_name(), dataBean.getId_card());
            // Members whose user id equals the signed-in name are dropped, so users cannot
            // transfer to themselves; a null user id here would throw.
            if(!dataBean.getUser_id().equals(username)) {
                allMembers.add(memberBean);
            }
        }
        // The shown list is reset to every member regardless of any text already typed; the filter
        // applies again on the next keystroke.
        shownMembers.clear();
        shownMembers.addAll(allMembers);
        adapter.update(shownMembers);
    }

}
