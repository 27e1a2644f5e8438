/*
 * Shows a group's details: a header with its profile, role-dependent controls and two switches,
 * above a paged, pull-to-refresh member list. update loads the profile into groupAdminBean and
 * passes it to updataUIQ, which rebuilds the header for the current user's role; updateList loads
 * member pages into dataBeanArrayList for the adapter. A broadcast receiver, live from onCreate to
 * onDestroy, and onActivityResult re-run these fetches when the group changes. A new avatar goes
 * through a chooser, uCrop, an upload and a group edit request; leaving or dissolving the group
 * clears local records and closes this screen and the chat. addHead must bind the header views
 * before updataUIQ writes to them.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.GroupDetailsAdapter;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.cache.GroupCacheUtil;
import com.talnoria.jpzclim.dialog.HeadDialog;
import com.talnoria.jpzclim.dialog.PublicDialog;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.RealPathFromUriUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.talnoria.jpzclim.view.ViewAdd;
import com.talnoria.jpzclim.fragment.ChatclFragment;
import com.vondear.rxtools.RxNetTool;
import com.vondear.rxtools.view.dialog.RxDialogChooseImage;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.Callback.CacheCallback;

/**
 * One onClick switch serves the title bar's back area and the header controls that addHead and
 * updataUIQ register with this activity as their listener.
 */
public class GroupDetailsXActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GroupDetailsXActivity";
    private TitleBar titleBar;

    /**
     * Starts this screen for a result so the caller's onActivityResult sees requestCode reqCode;
     * the extra keys groupId, grouptype and admin must match the ones onCreate reads back.
     */
    public static void launch(Activity context, String id, int groupType, boolean admin, int reqCode) {
        Intent intent = new Intent();
        intent.setClass(context, GroupDetailsXActivity.class);
        intent.putExtra("groupId", id);
        intent.putExtra("grouptype", groupType);
        intent.putExtra("admin", admin);
        context.startActivityForResult(intent, reqCode);
    }

    private LinearLayout line_new_set_head = null;
    private RelativeLayout deleteBtn, exitBtn;
    private LinearLayout line_group_view = null;
    private TextView tv_mine_name = null;
    private TextView tv_mine_num = null;
    private EaseImageView iv_mine_head = null;
    /**
     * Replaced in onCreate by the groupId extra, so it is null when that extra is missing; most
     * calls below guard it with TextUtils.isEmpty before use.
     */
    private String groupId = "";
    /**
     * Broadcast actions handled by messageReceiver, alongside the literal GroupChat actions added
     * to the same filter; they are public so other classes can send them.
     */
    public static final String groupidName = "GroupDetails.OTHERNAME";
    public static final String groupAllSheild = "GroupDetails.ALLSheild";
    public static final String groupChange = "GroupDetails.CHANGE";
    public static final String exitGroup = "GroupDetails.Exit";
    private BroadcastReceiver messageReceiver;
    /**
     * Defaults to 0 here, but onCreate stores the grouptype extra with a fallback of 2; a value of
     * 1, or a true admin extra, switches the adapter to grouptype 1.
     */
    private int grouptype = 0;
    /**
     * Stays null until the first successful update response; onClick checks it before the edit and
     * avatar-preview actions, while the delete-member and member-list screens receive it as it
     * stands.
     */
    private GroupWebBean.DataBean groupAdminBean = null;
    private ListView list_groupdetails = null;
    private GroupDetailsAdapter groupDetailsAdapter = null;
    /**
     * Only the list given to the adapter's constructor; rows fetched later reach the adapter
     * through setUserList with dataBeanArrayList instead.
     */
    private List<GroupUserListBean.DataBean> dataBeanList = null;
    private TextView tv_group_size = null;
    private TextView tv_groupname = null;
    /**
     * Current user id, compared with the managementid and newOwner broadcast extras and
     * concatenated with the group id to form the shield flag key.
     */
    private String username = "";
    private LinearLayout line_groupinfo_head = null;
    private LinearLayout line_groupinfo_add = null;
    private LinearLayout line_groupinfo_del = null;
    /**
     * Builds the dynamic rows that updataUIQ adds to line_group_view.
     */
    private ViewAdd viewAdd = null;

    private Handler mHandler = new Handler();
    private SmartRefreshLayout refresh_group_deta = null;
    /**
     * Next member page to request. A refresh resets it to 1, and it rises by one only when a
     * response holds at least one row: a first page of 20 rows leaves page at 2, and an empty
     * second page keeps it at 2, so the next load-more asks for page 2 again.
     */
    private int page = 1;
    /**
     * Accumulated member rows shown by the adapter; a refresh clears it before adding page 1, a
     * load-more appends to it.
     */
    private List<GroupUserListBean.DataBean> dataBeanArrayList = new ArrayList<>();
    private EaseSwitchButton switch_deta_zhiding = null;
    private EaseSwitchButton switch_deta_pingbi = null;
    /**
     * Request codes matched in the switch of onActivityResult's first branch; REQUEST_GROUPTITLE
     * has no case there and is only tested in the else branch.
     */
    public static final int REQUEST_GROUPNAME = 23;//修改群名
    public static final int REQUEST_GROUPUSERNAME = 212;//修改群内昵称
    public static final int REQUEST_GROUPAUTH = 233;//修改群权限
    public static final int REQUEST_GROUPTITLE = 234;//公告修改
    public static final int REQUEST_GROUPUSER = 2333;//移除群成员
    public static final int REQUEST_GROUPADD=2777;
    private LinearLayout line_groupinfo_memb = null;
    private ImageView iv_group_work = null;
    private ImageView iv_group_arrow = null;
    private boolean isadmin = false;
    private HeadDialog headDialog = null;
    private PublicDialog dialogEmpty = null;
    private RxDialogChooseImage dialogChooseImage = null;
    /**
     * Image request codes acted on in onActivityResult only when the result is RESULT_OK, next to
     * uCrop's own crop request code.
     */
    private static final int REQUEST_SAOMA_IMG = 3;//显示图片
    private static final int REQUEST_SAOMA_PZ = 5001;//打开 相机
    private static final int REQUEST_SAOMA_XC = 5002;//打开 相册
    /**
     * Set by the chooser dialog's doConfirm and read when a REQUEST_SAOMA_PZ result arrives; while
     * it is null the camera branch does nothing.
     */
    private Uri imageUriFromCamera = null;
    /**
     * Both names are joined to filePath by getFilePath; the file at fileheadNewname is the uCrop
     * output, the upload source and the file deleted after a successful group edit.
     */
    private String fileheadname = "ide.jpg";//没有裁剪过
    private String fileheadNewname = "newide.jpg";//裁剪后

    /**
     * Folder for avatar files; it ends with a slash because getFilePath appends bare file names,
     * giving <storage root>/jpzim/newide.jpg.
     */
    private String filePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() +
            "/jpzim/";
    /**
     * Shared by the leave and dissolve confirmations; both only build a dialog while this is null,
     * so at most one of them is open at a time, and dismissal clears it.
     */
    private PublicDialog dialogexit = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras read here are the ones launch writes; a missing admin extra means false and a
        // missing grouptype means 2.
        groupId = getIntent().getStringExtra("groupId");
        grouptype = getIntent().getIntExtra("grouptype", 2);
        isadmin = getIntent().getBooleanExtra("admin", false);
        username = DemoHelper.getInstance().getCurrentUserName();
        // The layout must be set before the findViewById calls below resolve the title bar, the
        // two buttons, the refresh layout and the list.
        setContentView(R.layout.activity_groupdetailsx);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("群详情");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        exitBtn = findViewById(R.id.btn_exit_grp);
        deleteBtn = findViewById(R.id.btn_exitdel_group);
        refresh_group_deta = findViewById(R.id.refresh_group_deta);
        list_groupdetails = findViewById(R.id.list_groupdetails);
        // Switches filePath to the external storage root when ToolsUtils.getImagePath yields
        // nothing for the jpzim folder, so getFilePath then builds paths directly under the root.
        if (TextUtils.isEmpty(ToolsUtils.getImagePath(filePath))) {
            filePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() +
                    "/";
        }

        if (dataBeanList == null) dataBeanList = new ArrayList<>();
        groupDetailsAdapter = new GroupDetailsAdapter(mActivity, dataBeanList);
        // Admins and groups of type 1 put the adapter in grouptype 1; for everyone else the
        // adapter keeps its own default.
        if (isadmin || grouptype == 1) {
            groupDetailsAdapter.setGrouptype(1);
        }
        // addHead binds every header view field that update and updataUIQ later write to, and the
        // header goes in before setAdapter because older ListView versions reject headers added
        // after the adapter.
        list_groupdetails.addHeaderView(addHead());
        list_groupdetails.setAdapter(groupDetailsAdapter);

        list_groupdetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() is the ListView's header wrapper, so position counts the
                // header row; that row's item is null since the header was added without data, and
                // the null check below then ignores the tap.
                GroupUserListBean.DataBean dataBean = (GroupUserListBean.DataBean) parent.getAdapter().getItem(position);
                // Taps on the current user's own row open nothing, and the profile screen opens
                // only when ToolsUtils.isFastClick returns true.
                if (dataBean != null && !dataBean.getUser_id().equals(DemoHelper.getInstance().getCurrentUserName())) {
                    if (ToolsUtils.isFastClick()) {
                        Intent intent = new Intent(GroupDetailsXActivity.this, GroupProfileXActivity.class);
                        intent.putExtra("GroupUserListBean.DataBean", dataBean);
                        intent.putExtra("GroupWebBean.DataBean", groupAdminBean);
                        // Both the member bean and groupAdminBean, possibly still null, are passed
                        // on; a result code equal to RESULT_CODE_GROUPPRO later reloads the member
                        // list from page 1.
                        startActivityForResult(intent,GroupProfileXActivity.RESULT_CODE_GROUPPRO);
                    }
                }
            }
        });
        viewAdd = new ViewAdd(mActivity);
        registerMessageReceiver();
        // The first load runs only with a group id: update fills the header and updateList with
        // true starts the member list at page 1.
        if (!TextUtils.isEmpty(groupId)) {
            update(groupId);
            updateList(groupId, true);
        }
        refresh_group_deta.setEnableRefresh(true);
        refresh_group_deta.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Offline, nothing is requested; load() ends the pull-to-refresh animation so the
                // spinner does not stay up.
                if (RxNetTool.isNetworkAvailable(GroupDetailsXActivity.this)) {
                    updateList(groupId, true);
                } else {
                    GroupDetailsXActivity.this.showToast("网络不给力，请检查网络设置");
                    load();
                }
            }
        });
        refresh_group_deta.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (RxNetTool.isNetworkAvailable(GroupDetailsXActivity.this)) {
                    // Load-more fetches the next page only once some rows exist; with an empty
                    // list it just ends the load-more animation, as it does offline.
                    if (dataBeanArrayList != null && dataBeanArrayList.size() > 0) {
                        updateList(groupId, false);
                    } else {
                        load();
                    }
                } else {
                    GroupDetailsXActivity.this.showToast("网络不给力，请检查网络设置");
                    load();
                }
            }
        });
        AppManager.getAppManager().addActivityGroupid(this);
    }

    /**
     * register message CMD receiver
     */
    private void registerMessageReceiver() {
        try {
            // Every handled action ends in update, updateList(groupId, true) or both; exceptions
            // from missing or bad extras are caught at the end of onReceive and only printed.
            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        LogUtils.e(TAG, intent.getAction());
                        // With a qun_auth extra, only broadcasts naming this group matter: the
                        // profile reloads only when the current user is the managementid, while
                        // the member list reloads in either case. Without qun_auth, a matching
                        // groupid reloads both.
                        if (exitGroup.equals(intent.getAction())) {
                            //更新自己的群身份,管理，群主。。。
                            String newgroupid = intent.getStringExtra("groupid");
                            String authtype = intent.getStringExtra("qun_auth");
                            if (!TextUtils.isEmpty(authtype)) {
                                if (!TextUtils.isEmpty(newgroupid) && groupId.equals(newgroupid)) {
                                    String managementid = intent.getStringExtra("managementid");
                                    int auth = intent.getIntExtra("auth", 0);
                                    if (username.equals(managementid)) {
                                        if (!TextUtils.isEmpty(groupId)) update(groupId);
                                        if (!TextUtils.isEmpty(groupId)) {
                                            if (null != refresh_group_deta) {
                                                // Load-more is switched off before a fresh page-1
                                                // fetch; updateList turns it back on once page 1
                                                // returns rows.
                                                refresh_group_deta.setEnableLoadMore(false);
                                            }
                                            updateList(groupId, true);
                                        }
                                    } else {
                                        if (!TextUtils.isEmpty(groupId)) {
                                            if (null != refresh_group_deta) {
                                                refresh_group_deta.setEnableLoadMore(false);
                                            }
                                            updateList(groupId, true);
                                        }
                                    }

                                }
                            } else {
                                if (!TextUtils.isEmpty(newgroupid) && groupId.equals(newgroupid)) {
                                    if (!TextUtils.isEmpty(groupId)) update(groupId);
                                    if (!TextUtils.isEmpty(groupId)) {
                                        if (null != refresh_group_deta) {
                                            refresh_group_deta.setEnableLoadMore(false);
                                        }
                                        updateList(groupId, true);
                                    }
                                }
                            }
                        } else if (groupidName.equals(intent.getAction())) {
                            //刷新昵称
                            if (!TextUtils.isEmpty(groupId)) {
                                // A nickname change only affects member rows, so only the list is
                                // reloaded here.
                                if (null != refresh_group_deta) {
                                    refresh_group_deta.setEnableLoadMore(false);
                                }
                                updateList(groupId, true);
                            }
                        } else if (groupAllSheild.equals(intent.getAction())) {
                            // groupAllSheild and GroupChat.Focus reload just the profile, which
                            // carries the switch states and member count; GroupChat.MSG reloads
                            // both profile and members.
                            if (!TextUtils.isEmpty(groupId)) update(groupId);
                        } else if ("GroupChat.MSG".equals(intent.getAction())) {
                            if (!TextUtils.isEmpty(groupId)) {
                                update(groupId);
                                updateList(groupId, true);
                            }
                        } else if ("GroupChat.Focus".equals(intent.getAction())) {
                            if (!TextUtils.isEmpty(groupId)) update(groupId);
                        } else if (groupChange.equals(intent.getAction())) {
                            //群转让 刷新
                            String groupid = intent.getStringExtra("groupId");
                            String newOwner = intent.getStringExtra("newOwner");
                            if (!TextUtils.isEmpty(groupid) && !TextUtils.isEmpty(groupId)) {
                                if (groupId.equals(groupid)) {
                                    //新群主是自己 刷新
                                    if (!TextUtils.isEmpty(newOwner)) {
                                        if (username.equals(newOwner)) {
                                            update(groupId);
                                        }
                                    }
                                    updateList(groupId, true);
                                }
                            }
                        } else if ("GroupChat.SHIELD".equals(intent.getAction())) {
                            //有人屏蔽 刷新列表
                            String newgroupid = intent.getStringExtra("groupid");
                            String userid = intent.getStringExtra("userid");
                            String qun_shield = intent.getStringExtra("qun_shield");
                            // Only the groupid extra is used; the member list reloads from page 1
                            // when it names this group.
                            if (newgroupid.equals(groupId)) {
                                updateList(groupId, true);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(groupidName);
            filter.addAction(groupAllSheild);
            filter.addAction("GroupChat.MSG");
            filter.addAction("GroupChat.Focus");
            filter.addAction(exitGroup);
            filter.addAction(groupChange);
            filter.addAction("GroupChat.SHIELD");
            // Passing ChatclFragment.chatPermission means only senders holding that permission
            // reach this receiver; the null scheduler runs onReceive on the main thread, where the
            // header and list are touched.
            registerReceiver(messageReceiver, filter, ChatclFragment.chatPermission, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver was never registered, so the exception
            // is ignored and super.onDestroy still runs.
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.line_new_set_head://修改群资料
                // The edit action needs a loaded profile; before update succeeds this tap does
                // nothing.
                if (groupAdminBean != null) {
                    ModifyGroupActivity.launch(mActivity, groupId, groupAdminBean.getGroup_name());
                }
                break;
            case R.id.line_groupinfo_head://设置群头像
                showChooseDialog();
                break;

            case R.id.rl_date_zhiding://设置置顶
                // The request asks for the opposite of what the switch shows; the switch itself
                // only moves after the server accepts, so a failed request leaves it showing the
                // old state for the next tap.
                if (switch_deta_zhiding.isSwitchOpen()) {
                    setZHiding(false, groupId);
                } else {
                    setZHiding(true, groupId);
                }
                break;

            case R.id.rl_date_pingbi://设置屏蔽
                if (switch_deta_pingbi.isSwitchOpen()) {
                    setPing(false, groupId);
                } else {
                    setPing(true, groupId);
                }

                break;

            case R.id.line_groupinfo_add://增加群成员
                GroupXAddActivity.launch(mActivity,groupId);
                break;

            case R.id.line_groupinfo_del://减少群成员
                GroupXDelActivity.launch(mActivity,groupId,groupAdminBean);
                break;

            case R.id.line_groupinfo_empty://清空聊天记录
                setIsEmpty();
                break;

            case R.id.line_groupinfo_memb://群成员列表
                GroupMemberActivity.launch(mActivity, groupId, groupAdminBean);
                break;
            // left_layout is the title bar's back area, registered in onCreate.
            case R.id.left_layout:
                finish();
                break;

            case R.id.line_groupinfo_report://举报
                ReportActivity.launch(this,groupId);
                break;

            // The avatar's click listener is attached in updataUIQ, after groupAdminBean is set,
            // so this case only fires once a profile has loaded.
            case R.id.iv_group_head:
                if (groupAdminBean != null) {
                    showHeadDialog(groupAdminBean.getGroup_portrait());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens at most one preview at a time: a tap while headDialog is set does nothing, and
     * dismissal clears the field. A null portrait shows no dialog; any exception while building it
     * is printed and ignored.
     */
    private void showHeadDialog(String head) {
        try {
            if (head != null && headDialog == null) {
                headDialog = new HeadDialog(this, head, true);
                headDialog.show();
                headDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        headDialog = null;
                    }
                });
                headDialog.setCanceledOnTouchOutside(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 清空群聊天记录
     */
    private void setIsEmpty() {
        // Same single-instance pattern as showHeadDialog: a tap while the confirmation is open is
        // ignored.
        if (dialogEmpty == null) {
            dialogEmpty = new PublicDialog(mActivity, "温馨提示", "确定要清空群消息记录吗?");
            dialogEmpty.setClicklistener(new PublicDialog.OnListener() {
                @Override
                public void doConfirm() {
                    try {
                        // On confirm this screen only sends the GroupChat.EmptyHistory broadcast;
                        // it deletes no messages itself.
                        Intent intent = new Intent("GroupChat.EmptyHistory");
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void doCancel() {

                }
            });
            dialogEmpty.show();
            dialogEmpty.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogEmpty = null;
                }
            });
        }
    }


    /**
     * Loads the group profile and the current user's role in it, then rebuilds the header.
     */
    public void update(String group_id) {
        String token = ShareTokenUtils.getToken(mActivity);
        // Without a token no request is made; the header name and count text are blanked and the
        // avatar falls back to ic_set_head.
        if (TextUtils.isEmpty(token)) {
            tv_mine_name.setText("");
            tv_mine_num.setText("");
            iv_mine_head.setImageResource(R.mipmap.ic_set_head);
        } else {
            // The loading dialog shown here is dismissed in onSuccess and onError.
            showLogdingDialog("加载中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestGroupDetail(token, group_id);
            RequestService.getInstance(mActivity).requestData(req, new CacheCallback<String>() {

                @Override
                public boolean onCache(String result) {
                    // Returning false from xUtils' onCache leaves the network response to decide
                    // the result; the same holds in every request callback below.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);

                            // org.json's getString also turns a numeric code into text, so both
                            // 200 and "200" match; a missing code key throws JSONException, which
                            // is printed and leaves the header as it was.
                            if ("200".equals(jsonObject1.getString("code"))) {
                                Gson gson = new Gson();
                                GroupWebBean groupWebBean = gson.fromJson(result, GroupWebBean.class);
                                if (groupWebBean != null) {
                                    if (groupWebBean.getData() != null) {
                                        // The field is set before updataUIQ so the row clicks
                                        // registered there, and onClick, see the new profile; the
                                        // name, portrait and raw response are then cached under
                                        // groupId.
                                        groupAdminBean = groupWebBean.getData();
                                        updataUIQ(groupAdminBean);
                                        //缓存数据
                                        UserCacheManager.saveGroupAdmin(groupId, groupAdminBean.getGroup_name(), groupAdminBean.getGroup_portrait(), result);
                                        ///缓存群
                                        GroupListManager.saveGroups(groupId, groupAdminBean.getGroup_name(), groupAdminBean.getGroup_portrait(), groupAdminBean.getGroup_type() + "");
                                    }
                                }
                                return;
                            } else if ("501".equals(jsonObject1.getString("code"))) {

                                try {
                                    EMClient.getInstance().chatManager().deleteConversation(groupId, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Any other code shows the server's message field as a toast.
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        dismissLogdingDialog();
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
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {

                }

            });
        }
    }

    /**
     * Fetches one page of members. type true starts over at page 1 and replaces the list; false
     * appends the next page.
     */
    public void updateList(String group_id, boolean type) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            // Without a token no request is made; load() still ends any running refresh or
            // load-more animation.
            load();
        } else {
            // A refresh restarts at page 1 and keeps load-more off until page 1 comes back with
            // rows.
            if (type) {
                page = 1;
                if (null != refresh_group_deta) {
                    refresh_group_deta.setEnableLoadMore(false);
                }
            }
            // page is sent as a decimal string; for a load-more it is the value left by the last
            // non-empty response.
            RequestService.Request req = RequestBuilderUtil.requestGroupUserList(token, group_id, String.valueOf(page));
            RequestService.getInstance(mActivity).requestData(req, new CacheCallback<String>() {

                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    // load() runs first so the pull or load-more animation ends whatever the body
                    // contains.
                    load();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);

                            if ("200".equals(jsonObject1.getString("code"))) {
                                Gson gson = new Gson();
                                GroupUserListBean groupUserListBean = gson.fromJson(result, GroupUserListBean.class);
                                if (groupUserListBean != null) {
                                    if (groupUserListBean.getData() != null) {
                                        List<GroupUserListBean.DataBean> dataBeans = groupUserListBean.getData();
                                        // Refresh: a non-empty page 1 moves page to 2 and
                                        // re-enables load-more, then the list is replaced.
                                        // Load-more: a non-empty page moves page on by one and is
                                        // appended; an empty page leaves page and the list
                                        // unchanged.
                                        if (type) {
                                            if (dataBeans.size() > 0) {
                                                page++;
                                                if (null != refresh_group_deta) {
                                                    refresh_group_deta.setEnableLoadMore(true);
                                                }
                                            }
                                            // clear then addAll keeps the same list object, which
                                            // is the one setUserList receives every time.
                                            dataBeanArrayList.clear();
                                            dataBeanArrayList.addAll(dataBeans);
                                        } else {
                                            if (dataBeans.size() > 0) page++;
                                            dataBeanArrayList.addAll(dataBeans);
                                        }
                                        // Called even for an empty page, so the adapter is handed
                                        // the current list after every 200 response that has a
                                        // data field.
                                        groupDetailsAdapter.setUserList(dataBeanArrayList);
                                    }
                                }
                                return;
                            }
                            else {
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty body dismisses the loading dialog and shows a failure toast; a
                        // non-200 code shows the server message instead.
                        dismissLogdingDialog();
                        GroupDetailsXActivity.this.showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A failed request only ends the animations and logs the message; page and the
                    // list stay as they were, so a retry asks for the same page.
                    load();
                    if (ex != null) {
                        if (!TextUtils.isEmpty(ex.getMessage())) {
                            LogUtils.e(TAG, "异常 result:" + ex.getMessage());
                        }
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
     * Opens the image chooser once; doConfirm keeps the URI it reports for the camera result
     * handled in onActivityResult, and dismissal clears the field so the next tap builds a new
     * dialog.
     */
    private void showChooseDialog() {
        if (dialogChooseImage == null) {
            dialogChooseImage = new RxDialogChooseImage(mActivity, RxDialogChooseImage.LayoutType.NO_TITLE);
            dialogChooseImage.setOnInterface(new RxDialogChooseImage.OnInterface() {
                @Override
                public void doConfirm(Uri uri) {
                    imageUriFromCamera = uri;
                }

                @Override
                public void doCancel() {

                }
            });
            dialogChooseImage.show();
            dialogChooseImage.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogChooseImage = null;
                }
            });
        }
    }

    /**
     * Sends a CMD message to the group carrying attributes type=qun and id set to the group id
     * with an empty action, so clients in the group can pick up the change; the work is handed to
     * ThreadTool's executeSafe and failures are only printed.
     */
    private void sentMsg(final String groupid) {

        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    //创建一条透传消息
                    EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                    // GroupChat makes setTo treat groupid as a group rather than a single user.
                    cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
                    //支持单聊和群聊，默认单聊，如果是群聊添加下面这行
                    EMCmdMessageBody cmdBody = new EMCmdMessageBody("");
                    //设置自定义属性
                    cmdMsg.setAttribute("type", "qun");
                    cmdMsg.setAttribute("id", groupid);

                    //设置接收人
                    cmdMsg.setTo(groupid);
                    //增加发送的透传消息
                    cmdMsg.addBody(cmdBody);
                    //发送消息
                    EMClient.getInstance().chatManager().sendMessage(cmdMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e(TAG, "resultCode:" + resultCode + "~~~~requestCode:" + requestCode);

        // The edit screens return resultCode == requestCode. Anything else falls to the else
        // branch, where RESULT_OK image results are acted on and a failed crop is reported.
        if (requestCode == resultCode) {
            switch (requestCode) {
                // A renamed group is announced by CMD message, then the header is reloaded.
                case REQUEST_GROUPNAME://修改群名
                    if (!TextUtils.isEmpty(groupId)) sentMsg(groupId);
                    if (!TextUtils.isEmpty(groupId)) update(groupId);
                    break;
                case REQUEST_GROUPUSERNAME://修改群用户昵称
                    // A returned name and user id update that member's cached nickname for this
                    // group; missing data drops the cached group user data through deletGroupUs
                    // instead. Either way the group is notified and profile and member list reload
                    // from page 1.
                    if (data != null && !TextUtils.isEmpty(groupId)) {
                        String name = data.getStringExtra("name");
                        String userid = data.getStringExtra("userid");
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(userid)) {
                            //缓存个人
                            GroupCacheUtil.I().editGroupName(groupId, userid, name);
                        } else {
                            //删除缓存群
                            GroupCacheUtil.I().deletGroupUs();
                        }
                    } else {
                        GroupCacheUtil.I().deletGroupUs();
                    }
                    //广播通知群聊
                    if (!TextUtils.isEmpty(groupId)) sentMsg(groupId);
                    if (!TextUtils.isEmpty(groupId)) {
                        update(groupId);//更新群信息
                        if (null != refresh_group_deta) {
                            refresh_group_deta.setEnableLoadMore(false);
                        }
                        updateList(groupId, true);
                    }
                    break;
                case REQUEST_GROUPAUTH://修改群的权限
                    // code 1 notifies the group, then closes any open ChatActivity and this
                    // screen; code 2 reloads the members; any other code, or no data, reloads the
                    // profile.
                    if (data != null) {
                        int code = data.getIntExtra("code", 0);
                        if (code == 1) {
                            if (!TextUtils.isEmpty(groupId)) sentMsg(groupId);
                            if (ChatActivity.activityInstance != null) {
                                ChatActivity.activityInstance.finish();
                            }
                            finish();
                        } else if (code == 2) {
                            if (null != refresh_group_deta) {
                                refresh_group_deta.setEnableLoadMore(false);
                                updateList(groupId, true);
                            }

                        } else {
                            if (!TextUtils.isEmpty(groupId)) update(groupId);
                        }
                    } else {
                        if (!TextUtils.isEmpty(groupId)) update(groupId);
                    }
                    break;

                case REQUEST_GROUPUSER://移除群成员
                    // Member removal and member addition both reload the member list from page 1.
                    if (!TextUtils.isEmpty(groupId)) {
                        if (null != refresh_group_deta) {
                            refresh_group_deta.setEnableLoadMore(false);
                        }
                        updateList(groupId, true);
                    }
                    break;

                case REQUEST_GROUPADD://添加群成员
                    if (!TextUtils.isEmpty(groupId)) {
                        if (null != refresh_group_deta) {
                            refresh_group_deta.setEnableLoadMore(false);
                        }
                        updateList(groupId, true);
                    }
                    break;

                case GroupProfileXActivity.RESULT_CODE_GROUPPRO://群成员资料页返回
                    // Reloads the members from page 1 when the member profile screen returns its
                    // own request code.
                    if (null != refresh_group_deta) {
                        refresh_group_deta.setEnableLoadMore(false);
                        updateList(groupId, true);
                    }
                    break;
                default:
                    break;
            }

            return;
        }else {
            // A member-profile or announcement result whose code differs from its request stops
            // here, so it never reaches the RESULT_OK image handling.
            if(requestCode==GroupProfileXActivity.RESULT_CODE_GROUPPRO){

            }else
            if (requestCode == REQUEST_GROUPTITLE) {//修改群公告
                if (!TextUtils.isEmpty(groupId)) {

                }
            } else if (resultCode == RESULT_OK) {//-1 为OK
                try {
                    switch (requestCode) {
                        case REQUEST_SAOMA_IMG:
                            try {
                                // Shows the cropped file at fileheadNewname as the header avatar
                                // if it decodes to a bitmap.
                                Bitmap bitmap = ToolsUtils.getFilePathUri(getFilePath(fileheadNewname), this);
                                if (bitmap != null) {
                                    iv_mine_head.setImageBitmap(bitmap);//显示新头像
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        // UCrop.REQUEST_CROP is the request code used by uCrop's start; the
                        // cropped file sits at the destination beginCrop was given, so it is
                        // uploaded from that path.
                        case UCrop.REQUEST_CROP:
                            //裁减后的结果
                            try {
                                File fileone = new File(getFilePath(fileheadNewname));
                                updateFile(fileone);//更新文件到服务器
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case UCrop.RESULT_ERROR:
                            showToast("裁剪失败");
                            break;

                        // The stored camera URI is resolved to a file path. From API 24 the crop
                        // source is a FileProvider URI for that file, which needs a provider
                        // declared with this authority or getUriForFile throws; below 24 the
                        // source is the fileheadname path in filePath. The destination is
                        // fileheadNewname in both cases.
                        case REQUEST_SAOMA_PZ://拍照
                            if (imageUriFromCamera != null) {
                                String isImag = ToolsUtils.getRealPathFromURI(mActivity, imageUriFromCamera);
                                LogUtils.e("wen", "isImag:" + isImag);
                                File file = new File(isImag);
                                if (file != null) {
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        Uri imageUri = FileProvider.getUriForFile(mActivity, "com.talnoria.jpzclim.provider", file);
                                        beginCrop(imageUri, Uri.parse("file:///" + getFilePath(fileheadNewname)));
                                    } else {
                                        beginCrop(Uri.parse("file:///" + getFilePath(fileheadname)), Uri.parse("file:///" + getFilePath(fileheadNewname)));
                                    }

                                }
                            }
                            break;

                        // The album result's URI is resolved, checked and cropped in setImgPath.
                        case REQUEST_SAOMA_XC://相册
                            setImgPath(data);
                            break;

                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "" + e.toString());
                    e.printStackTrace();
                }
            } else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
                showToast("裁剪失败");
            }
        }
    }

    /**
     * 选择图片后，获取图片的路径
     *
     * @param data
     */
    private void setImgPath(Intent data) {
        // The picked URI is turned into a file path; an image whose reported width is 0 or less is
        // refused with a toast. If reading the size throws, the pick is still cropped.
        String isImgPath = RealPathFromUriUtils.getRealPathFromUri(this, data.getData());
        try {
            int[] imgwh = RealPathFromUriUtils.getImageWidthHeight(isImgPath);
            if (null != imgwh && imgwh.length > 0) {
                if (imgwh[0] <= 0) {
                    showToast("图片小不能选择");
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File file = new File(isImgPath);
        if (file != null) {
            // Same source rule as the camera branch: a FileProvider URI from API 24, otherwise the
            // album's own URI; the crop writes to fileheadNewname either way.
            if (Build.VERSION.SDK_INT >= 24) {
                Uri imageUri = FileProvider.getUriForFile(mActivity, "com.talnoria.jpzclim.provider", new File(isImgPath));
                beginCrop(imageUri, Uri.parse("file:///" + getFilePath(fileheadNewname)));
            } else {
                beginCrop(data.getData(), Uri.parse("file:///" + getFilePath(fileheadNewname)));
            }
        }
    }

    /**
     * 裁剪图片
     *
     * @param source
     */
    private void beginCrop(Uri source, Uri destination) {
        // Crops to a square of at most 800 by 800 pixels written to destination; start(mActivity)
        // makes uCrop's result come back through onActivityResult with UCrop.REQUEST_CROP.
        UCrop.of(source, destination).withAspectRatio(1.0F, 1.0F).withMaxResultSize(800, 800).start(mActivity);
    }

    public String getFilePath(String name) {
        // Plain concatenation, so filePath must end with a slash; after the onCreate fallback the
        // cropped file is <storage root>/newide.jpg.
        return filePath + name;
    }

    /**
     * 上传更新文件到服务器
     *
     * @param file 文件
     */
    public void updateFile(File file) {
        // The upload dialog stays up through updatehead, which dismisses it; only a failed upload
        // dismisses it here.
        showLogdingDialog("上传中,请稍后...");
        ToolsUtils.upImg(mActivity, file.getPath(), new ToolsUtils.OnCallback() {
            @Override
            public void onSuccess(String name) {
                updatehead(name);//提交头像到数据库
            }

            @Override
            public void onError() {
                dismissLogdingDialog();
                showToast("上传失败");
            }
        });
    }

    /**
     * 上传头像
     */
    public void updatehead(String file) {
        // Sends the name returned by the upload as the group's new portrait, with an empty string
        // in the other edit field; without a token or group id it only closes the dialog.
        String token = ShareTokenUtils.getToken(mActivity);
        if (TextUtils.isEmpty(token)) {
            dismissLogdingDialog();
        } else {
            if (TextUtils.isEmpty(groupId)) {
                dismissLogdingDialog();
            } else {
                RequestService.Request req = RequestBuilderUtil.requestGroupEdit(token, groupId, "", file);
                RequestService.getInstance(mActivity).requestData(req, new CacheCallback<String>() {
                    @Override
                    public boolean onCache(String result) {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        dismissLogdingDialog();
                        LogUtils.e(TAG, result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject1 = new JSONObject(result);
                                if ("200".equals(jsonObject1.getString("code"))) {
                                    // On success the local cropped file is shown instead of
                                    // loading the new portrait from the server, and the file is
                                    // deleted only if it decoded; an undecodable file is left in
                                    // place.
                                    Bitmap bitmap = ToolsUtils.getFilePathUri(getFilePath(fileheadNewname), mActivity);
                                    if (bitmap != null) {
                                        iv_mine_head.setImageBitmap(bitmap);//显示新头像
                                        //删除原始
                                        File file = new File(getFilePath(fileheadNewname));
                                        if (file != null) file.delete();
                                    }
                                } else {
                                    showToast(jsonObject1.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            GroupDetailsXActivity.this.showToast("请求失败");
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
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        }
    }


    /**
     * 退出群
     */
    public void exitGroud() {
        String token = ShareTokenUtils.getToken(mActivity);
        // Nothing is sent without both a token and a group id.
        if (!TextUtils.isEmpty(token)) {
            if (!TextUtils.isEmpty(groupId)) {
                RequestService.Request req = RequestBuilderUtil.requestGroupUserExit(token, groupId);
                RequestService.getInstance(mActivity).requestData(req, new CacheCallback<String>() {

                    @Override
                    public boolean onCache(String result) {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        dismissLogdingDialog();
                        LogUtils.e(TAG, result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject1 = new JSONObject(result);
                                // On success the local side follows in this order: conversation
                                // and messages deleted, group dropped from GroupListManager, the
                                // shield flag for username plus groupId reset, a CMD message sent
                                // to the group, any open ChatActivity finished, the cached group
                                // data removed, and this screen closed.
                                if ("200".equals(jsonObject1.getString("code"))) {
                                    //删除群保留id
                                    if (!TextUtils.isEmpty(groupId)) {
                                        deleMsg();//删除聊天记录

                                        //删除群列表，退群可见
                                        GroupListManager.deleGroup(groupId);
                                        //取消屏蔽
                                        ShareTokenUtils.setUserShield(GroupDetailsXActivity.this, username + groupId, false);
                                        //通知退群
                                        sentMsg(groupId);
                                        //退出群
                                        if (ChatActivity.activityInstance != null) {
                                            ChatActivity.activityInstance.finish();
                                        }
                                        UserCacheManager.getDeleGroup(groupId);
                                        GroupDetailsXActivity.this.finish();
                                    }
                                    return;
                                } else {
                                    showToast(jsonObject1.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            GroupDetailsXActivity.this.showToast("请求失败");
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
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        }
    }

    /**
     * Marks all messages read before deleting the conversation with its messages; getConversation
     * is called with its create flag true, so it returns a conversation object even when none was
     * stored. Errors are printed only.
     */
    private void deleMsg() {
        try {
            // 判断聊天用户，是否在数据库存在
            EMConversation emConversation = EMClient.getInstance().chatManager().getConversation(groupId, EaseCommonUtils.getConversationType(2), true);
            if (emConversation != null) {
                emConversation.markAllMessagesAsRead();
            }
            EMClient.getInstance().chatManager().deleteConversation(groupId, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除群
     */
    public void delGroud() {
        String token = ShareTokenUtils.getToken(mActivity);
        if (!TextUtils.isEmpty(token)) {
            if (!TextUtils.isEmpty(groupId)) {
                // The loading dialog is dismissed in onSuccess and onError before anything else
                // runs.
                showLogdingDialog("解散中.请稍后...");
                RequestService.Request req = RequestBuilderUtil.requestGroupDel(token, groupId);
                RequestService.getInstance(mActivity).requestData(req, new CacheCallback<String>() {

                    @Override
                    public boolean onCache(String result) {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        dismissLogdingDialog();
                        LogUtils.e(TAG, result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject1 = new JSONObject(result);
                                // Only after the server accepts: the shield flag is reset, then
                                // cache and group-list entries are removed inside ThreadTool's
                                // executeSafe, and through runOnUiThread the conversation is
                                // deleted and the chat and this screen close.
                                if ("200".equals(jsonObject1.getString("code"))) {
                                    //取消屏蔽
                                    ShareTokenUtils.setUserShield(GroupDetailsXActivity.this, username + groupId, false);
                                    ThreadTool.I().executeSafe(new Runnable() {
                                        @Override
                                        public void run() {

                                            UserCacheManager.getDeleGroup(groupId);//删除缓存群头像昵称
                                            ///删除群列表，解散可见
                                            GroupListManager.deleGroup(groupId);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    deleMsg();
                                                    if (ChatActivity.activityInstance != null) {
                                                        ChatActivity.activityInstance.finish();
                                                    }
                                                    GroupDetailsXActivity.this.finish();
                                                }
                                            });

                                        }
                                    });


                                    return;
                                } else {
                                    showToast(jsonObject1.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            GroupDetailsXActivity.this.showToast("请求失败");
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
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        }
    }

    /**
     * 退出群
     *
     * @param view
     */
    public void exitGroup(View view) {
        // The View parameter fits an android:onClick layout attribute; it only asks for
        // confirmation, and exitGroud sends the request on confirm.
        setIsExit();
    }

    private void setIsExit() {
        // Uses dialogexit, so it does nothing while the dissolve confirmation is open.
        if (dialogexit == null) {
            dialogexit = new PublicDialog(mActivity, "温馨提示", "确定要退出吗?");
            dialogexit.setClicklistener(new PublicDialog.OnListener() {
                @Override
                public void doConfirm() {
                    GroupDetailsXActivity.this.exitGroud();
                }

                @Override
                public void doCancel() {

                }
            });
            dialogexit.show();
            dialogexit.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogexit = null;
                }
            });
        }
    }

    /**
     * 解散群
     *
     * @param view
     */
    public void exitDeleteGroup(View view) {
        // Dissolving needs a group id; its confirmation shares dialogexit with the leave dialog.
        if (!TextUtils.isEmpty(groupId)) {
            setIsDelExit();
        }
    }

    private void setIsDelExit() {
        if (dialogexit == null) {
            dialogexit = new PublicDialog(mActivity, "温馨提示", "确定要解散群吗?");
            dialogexit.setClicklistener(new PublicDialog.OnListener() {
                @Override
                public void doConfirm() {
                    GroupDetailsXActivity.this.delGroud();
                }

                @Override
                public void doCancel() {

                }
            });
            dialogexit.show();
            dialogexit.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogexit = null;
                }
            });
        }
    }

    /**
     * Ends both the pull-to-refresh and the load-more animations; updateList calls it on every
     * path that ends a request or skips one, and errors from the layout are printed.
     */
    private void load() {
        try {
            if (null != refresh_group_deta) {
                refresh_group_deta.finishRefresh();
                refresh_group_deta.finishLoadMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updataUIQ(GroupWebBean.DataBean groupAdminBean) {
        // Rebuilds the header from a profile; removeAllViews comes first because every call adds
        // its rows again, and repeated updates would otherwise stack duplicate rows.
        line_group_view.removeAllViews();

        // The nickname row comes first and its text view is kept in tv_groupname so the row can
        // pass the shown nickname to ModifyGroupNameActivity, whose result returns under
        // REQUEST_GROUPUSERNAME.
        tv_groupname = viewAdd.addGroupView(line_group_view, "我在本群昵称", "设置本群的昵称", new ViewAdd.OnClickListener() {
            @Override
            public void onClick() {
                if (groupAdminBean != null) {
                    if (tv_groupname != null) {
                        ModifyGroupNameActivity.launch(mActivity, groupId, tv_groupname.getText().toString(),REQUEST_GROUPUSERNAME);
                    }
                }
            }
        });
        // The arrow beside the group header shows only for the admin.
        iv_group_arrow.setVisibility(View.INVISIBLE);
        if (groupAdminBean.getIsadmin()) {
           iv_group_arrow.setVisibility(View.VISIBLE);
        }
        iv_mine_head.setOnClickListener(this);
        // Admin: delete button instead of exit, editing rows shown and line_new_set_head opens
        // ModifyGroupActivity. Manager: exit button with the same editing rows but no
        // line_new_set_head listener. Both also get the member-list row plus the 群管理 and 群公告 rows,
        // so their header holds three dynamic rows.
        if (groupAdminBean.getIsadmin() || groupAdminBean.getIsmanager()) {
            if (groupAdminBean.getIsadmin()) {
                exitBtn.setVisibility(View.GONE);
                deleteBtn.setVisibility(View.VISIBLE);
                line_groupinfo_head.setVisibility(View.VISIBLE);
                line_groupinfo_add.setVisibility(View.VISIBLE);
                line_groupinfo_del.setVisibility(View.VISIBLE);
                line_new_set_head.setOnClickListener(this);
            } else if (groupAdminBean.getIsmanager()) {
                exitBtn.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.GONE);
                line_groupinfo_head.setVisibility(View.VISIBLE);
                line_groupinfo_add.setVisibility(View.VISIBLE);
                line_groupinfo_del.setVisibility(View.VISIBLE);

            }
            line_groupinfo_memb.setVisibility(View.VISIBLE);
            viewAdd.addGroupView(line_group_view, "群管理", "", new ViewAdd.OnClickListener() {
                @Override
                public void onClick() {
                    GroupAuthorityActivity.launch(mActivity, groupId, groupAdminBean);
                }
            });
            viewAdd.addGroupView(line_group_view, "群公告", "", new ViewAdd.OnClickListener() {
                @Override
                public void onClick() {
                    GroupNoticeActivity.launch(mActivity, groupId, REQUEST_GROUPTITLE);
                }
            });
        } else {
            // Plain members get the exit button, no editing rows and only the 群公告 row after the
            // nickname row.
            exitBtn.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.GONE);
            line_groupinfo_head.setVisibility(View.GONE);
            line_groupinfo_add.setVisibility(View.GONE);
            line_groupinfo_del.setVisibility(View.GONE);

            viewAdd.addGroupView(line_group_view, "群公告", "", new ViewAdd.OnClickListener() {
                @Override
                public void onClick() {
                    GroupNoticeActivity.launch(mActivity, groupId, REQUEST_GROUPTITLE);
                }
            });
        }
        // The placeholder shows while Glide loads the portrait URL; dontAnimate turns off Glide's
        // transition into the image view.
        RequestOptions options = new RequestOptions()
                .placeholder(R.mipmap.ic_set_head)
                .dontAnimate();
        Glide.with(mActivity).load(groupAdminBean.getGroup_portrait()).apply(options).into(iv_mine_head);
        if (tv_mine_name != null) {
            tv_mine_name.setText(groupAdminBean.getGroup_name());
        }
        // The member count comes from the profile, not from the loaded pages, so it shows the full
        // total while the list is paged.
        if (tv_group_size != null) tv_group_size.setText(groupAdminBean.getGroupUserSum() + "个群成员");
        tv_groupname.setText(groupAdminBean.getMyName());//昵称
        // Both switches are set from the server flags, and that state is what the taps in onClick
        // read to choose the next request.
        if (switch_deta_pingbi != null) {
            if (groupAdminBean.getIspingbi()) {
                switch_deta_pingbi.openSwitch();
            } else {
                switch_deta_pingbi.closeSwitch();
            }
        }
        if (groupAdminBean.getIstop()) {
            switch_deta_zhiding.openSwitch();
        } else {
            switch_deta_zhiding.closeSwitch();
        }

        // A true getGrouptype shows the work icon and the member-list row whatever the user's
        // role.
        if (groupAdminBean.getGrouptype()) {
            iv_group_work.setVisibility(View.VISIBLE);
            line_groupinfo_memb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 置顶
     */
    public void setZHiding(boolean isZhiding, String group_id) {
        String token = ShareTokenUtils.getToken(mActivity);
        // Nothing happens without a token; the string 2 is passed to both the set and the remove
        // request.
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req;
            if (isZhiding) {//设置置顶 2代表群聊
                req = RequestBuilderUtil.requestZhiDing(token, group_id, "2");
            } else {
                req = RequestBuilderUtil.requestDelZhiDing(token, group_id, "2");
            }
            showLogdingDialog("设置中，请稍后");
            RequestService.getInstance(mActivity).requestData(req, new CacheCallback<String>() {

                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);

                            // The switch moves only on a 200: with the switch closed, a tap sends
                            // requestZhiDing, a 200 opens the switch, and the next tap sends
                            // requestDelZhiDing.
                            if ("200".equals(jsonObject1.getString("code"))) {

                                if (null != switch_deta_zhiding) {
                                    if (isZhiding) {
                                        switch_deta_zhiding.openSwitch();
                                    } else {
                                        switch_deta_zhiding.closeSwitch();
                                    }
                                }
                                return;
                            } else {
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        GroupDetailsXActivity.this.showToast("请求失败");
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
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * 屏蔽消息
     *
     * @param isPing
     */
    public void setPing(boolean isPing, String group_id) {
        String token = ShareTokenUtils.getToken(mActivity);
        // Nothing happens without a token; the current switch state chosen in onClick decides
        // between the set and cancel requests.
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req;
            if (isPing) {//设置屏蔽
                req = RequestBuilderUtil.requestSetPing(token, group_id);
            } else {
                req = RequestBuilderUtil.requestCancelPing(token, group_id);
            }
            showLogdingDialog("设置中，请稍后");
            RequestService.getInstance(mActivity).requestData(req, new CacheCallback<String>() {

                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);

                            if ("200".equals(jsonObject1.getString("code"))) {

                                // On 200 the switch moves and the local shield flag is stored
                                // under username plus group_id, so user u1 and group g9 give key
                                // u1g9; exitGroud and delGroud reset the same key to false.
                                if (null != switch_deta_pingbi) {
                                    if (isPing) {

                                        switch_deta_pingbi.openSwitch();
                                        ShareTokenUtils.setUserShield(GroupDetailsXActivity.this, username + group_id, true);

                                    } else {
                                        switch_deta_pingbi.closeSwitch();
                                        ShareTokenUtils.setUserShield(GroupDetailsXActivity.this, username + group_id, false);

                                    }
                                }
                                return;
                            } else {
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        GroupDetailsXActivity.this.showToast("请求失败");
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
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    private View addHead() {
        // Inflates the header without a parent and binds every header field; it must run before
        // any update response, since updataUIQ writes to these views.
        View view = LayoutInflater.from(this).inflate(R.layout.view_detailsx_head, null);
        tv_group_size = view.findViewById(R.id.tv_group_size);//群几人
        line_new_set_head = view.findViewById(R.id.line_new_set_head);
        line_group_view = view.findViewById(R.id.line_group_view);//动态加载
        tv_mine_name = view.findViewById(R.id.tv_mine_name);
        tv_mine_num = view.findViewById(R.id.tv_mine_num);
        iv_mine_head = view.findViewById(R.id.iv_group_head);
        iv_group_work = view.findViewById(R.id.iv_group_work);
        iv_group_arrow = view.findViewById(R.id.iv_group_arrow);
        EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
        // Global avatar options apply only where nonzero, so a zero shape, border width, border
        // color or radius keeps the view's own setting.
        if (avatarOptions != null && iv_mine_head instanceof EaseImageView) {
            EaseImageView avatarView = ((EaseImageView) iv_mine_head);
            if (avatarOptions.getAvatarShape() != 0)
                avatarView.setShapeType(avatarOptions.getAvatarShape());
            if (avatarOptions.getAvatarBorderWidth() != 0)
                avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
            if (avatarOptions.getAvatarBorderColor() != 0)
                avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
            if (avatarOptions.getAvatarRadius() != 0)
                avatarView.setRadius(avatarOptions.getAvatarRadius());
        }

        line_groupinfo_head = view.findViewById(R.id.line_groupinfo_head);
        line_groupinfo_add = view.findViewById(R.id.line_groupinfo_add);
        line_groupinfo_del = view.findViewById(R.id.line_groupinfo_del);
        line_groupinfo_memb = view.findViewById(R.id.line_groupinfo_memb);

        // Both switches start closed until updataUIQ sets them from the profile.
        switch_deta_zhiding = view.findViewById(R.id.switch_deta_zhiding);
        switch_deta_zhiding.closeSwitch();
        view.findViewById(R.id.rl_date_zhiding).setOnClickListener(this);

        switch_deta_pingbi = view.findViewById(R.id.switch_deta_pingbi);
        switch_deta_pingbi.closeSwitch();
        view.findViewById(R.id.rl_date_pingbi).setOnClickListener(this);

        view.findViewById(R.id.line_groupinfo_empty).setOnClickListener(this);
        view.findViewById(R.id.line_groupinfo_report).setOnClickListener(this);

        // These rows are wired here for every user and shown or hidden by updataUIQ;
        // line_new_set_head and the avatar get their listeners there, once the role is known.
        line_groupinfo_head.setOnClickListener(this);
        line_groupinfo_add.setOnClickListener(this);
        line_groupinfo_del.setOnClickListener(this);
        line_groupinfo_memb.setOnClickListener(this);
        return view;
    }


}
