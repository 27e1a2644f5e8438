/*
 * Shows the members of one group in a searchable list with a letter index, and opens a member's
 * profile when tapped. launch packs the group id and a serialized GroupWebBean.DataBean into the
 * intent. onCreate reads them back, wires the title bar, search box, SideBar and adapter, and then
 * calls getDetail if the group id is non-empty. A response whose code is "200" is parsed with
 * Gson, turned into MemberBean objects by upDataUI and saved through GusNCacheManager. allMembers
 * holds every fetched member except the current user, and shownMembers, the list the adapter was
 * built on, holds the filtered subset that is on screen.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.hyphenate.chatuidemo.cache.GusNCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.GroupMembAdapter;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.bean.MemberBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.xheng.country.SideBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "GroupMemberActivity";
    private TitleBar titleBar = null;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;

    /**
     * Both default to empty strings; username is read once in onCreate and used by upDataUI to
     * leave the current user out of the list.
     */
    private String groupId = "";
    private String username = "";

    /**
     * The adapter's backing list. It is cleared and refilled in place and never reassigned, so the
     * activity and adapter keep sharing one list.
     */
    private ArrayList<MemberBean> shownMembers = new ArrayList<>();
    /**
     * The full fetched list minus the current user; the search filter always rebuilds shownMembers
     * from here.
     */
    private ArrayList<MemberBean> allMembers = new ArrayList<>();
    private GroupMembAdapter adapter = null;
    /**
     * Stays null when the intent lacks the extra; then the adapter keeps its default grouptype and
     * tapping a member opens nothing.
     */
    private GroupWebBean.DataBean groupAdminBean = null;

    /**
     * The extra keys "groupId" and "GroupWebBean.DataBean" must match the keys onCreate reads, and
     * the bean is read back with getSerializableExtra.
     */
    public static void launch(Activity context, String groupId, GroupWebBean.DataBean groupAdminBean) {
        Intent intent = new Intent();
        intent.setClass(context, GroupMemberActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("GroupWebBean.DataBean", groupAdminBean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getStringExtra("groupId");
        username = DemoHelper.getInstance().getCurrentUserName();

        groupAdminBean = (GroupWebBean.DataBean) getIntent().getSerializableExtra("GroupWebBean.DataBean");

        setContentView(R.layout.activity_groupmemb);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("群成员");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        final RecyclerView rvPick = findViewById(R.id.rv_pick);
        SideBar side = findViewById(R.id.side);
        final TextView tvLetter = findViewById(R.id.tv_letter);
        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);

        // Keeps the keyboard hidden on entry and resizes the window when it appears; a failure
        // here is only logged.
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing the text fires afterTextChanged with an empty string, which restores the whole
        // list and hides this clear icon again.
        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });

        adapter = new GroupMembAdapter(this, shownMembers);

        // grouptype 1 is set when any one of the three flags on groupAdminBean is true; with a
        // null bean the adapter is left as created.
        if (groupAdminBean != null && (groupAdminBean.getIsmanager() || groupAdminBean.getIsadmin() || groupAdminBean.getGrouptype())) {
            adapter.setGrouptype(1);
        }

        // Declared final so the SideBar listener below can scroll it to a letter's row.
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        rvPick.setLayoutManager(manager);
        rvPick.setAdapter(adapter);
        rvPick.addItemDecoration(getRecyclerViewDivider(R.drawable.recyclerview_divider));

        //输入框监听
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs on every edit and rebuilds shownMembers from allMembers. An empty query
            // matches every member because contains("") is true, so clearing the box restores the
            // full list. Matching ignores case and checks nickname, user name, id_card and friend
            // name.
            @Override
            public void afterTextChanged(Editable s) {

                try {
                    String string = s.toString();
                    shownMembers.clear();
                    for (MemberBean member : allMembers) {
                        if (member.group_user_nickname.toLowerCase().contains(string.toLowerCase())
                                || member.user_name.toLowerCase().contains(string.toLowerCase())
                                || member.id_card.toLowerCase().contains(string.toLowerCase())
                                || member.friend_name.toLowerCase().contains(string.toLowerCase())) {
                            // Stops a member from being added twice when the same entry occurs
                            // more than once in allMembers.
                            if (!shownMembers.contains(member)) {
                                shownMembers.add(member);
                            }
                        }
                    }
                    // The adapter was built on shownMembers, so it is handed the same list it
                    // already holds.
                    adapter.update(shownMembers);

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

        // Appends "#" as the last index, since its position equals the current number of indexes;
        // for example, with 26 letters it goes in at position 26.
        side.addIndex("#", side.indexes.size());

        side.setOnLetterChangeListener(new SideBar.OnLetterChangeListener() {
            @Override
            public void onLetterChange(String letter) {
                try {
                    tvLetter.setVisibility(View.VISIBLE);
                    tvLetter.setText(letter);

                    // 该字母首次出现的位置
                    int position = adapter.getLetterPosition(letter);
                    // -1 means the adapter has no row for that letter, so the list stays where it
                    // is; an offset of 0 puts the matching row at the top.
                    if (position != -1) {
                        manager.scrollToPositionWithOffset(position, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReset() {
                try {
                    // Called when the finger leaves the SideBar, so the floating letter is hidden.
                    tvLetter.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        adapter.setListener(new GroupMembAdapter.OnItemListener() {
            @Override
            public void onClick(MemberBean member, int type) {
                // The type argument is not used. Only user id, group id and nickname are copied
                // into the bean handed to the profile screen.
                if (member != null) {
                    GroupUserListBean.DataBean dataBean = new GroupUserListBean.DataBean();
                    dataBean.setUser_id(member.user_id);
                    dataBean.setGroup_id(member.group_id);
                    dataBean.setGroup_user_nickname(member.group_user_nickname);

                    // The profile opens only when the admin bean is present, the tapped user is
                    // not the current user and ToolsUtils.isFastClick() returns true.
                    if (groupAdminBean != null
                            && !dataBean.getUser_id().equals(DemoHelper.getInstance().getCurrentUserName())
                            && ToolsUtils.isFastClick()) {
                        Intent intent = new Intent(GroupMemberActivity.this, GroupProfileXActivity.class);
                        intent.putExtra("GroupUserListBean.DataBean", dataBean);
                        intent.putExtra("GroupWebBean.DataBean", groupAdminBean);
                        startActivity(intent);
                    }
                }
            }
        });

        // With no group id, no request is made and the list stays empty.
        if (!TextUtils.isEmpty(groupId)) {
            getDetail(groupId);
        }
    }

    /**
     * Builds a vertical divider between rows, drawn with the drawable from the given resource id.
     */
    public RecyclerView.ItemDecoration getRecyclerViewDivider(@DrawableRes int colorResId) {
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(colorResId));
        return itemDecoration;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Needs a stored token; with an empty token nothing is requested and no loading dialog is
     * shown.
     */
    private void getDetail(String groupId) {
        String reqToken = ShareTokenUtils.getToken(GroupMemberActivity.this);

        if (!TextUtils.isEmpty(reqToken)) {
            // The dialog is dismissed in onSuccess and in onError; onCancelled and onFinished
            // leave it alone.
            showLogdingIsDialog("");
            RequestService.Request req = RequestBuilderUtil.requestGroupUList(reqToken, groupId);
            RequestService.getInstance(this).requestData(req, new org.xutils.common.Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false means the cached string is not accepted as the result.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);

                    if (!TextUtils.isEmpty(result)) {

                        try {

                            JSONObject jsonObject = new JSONObject(result);
                            // getString also turns a numeric code into text, so {"code":200} and
                            // {"code":"200"} both match. Any other code is ignored without a
                            // message.
                            String codeStr = jsonObject.getString("code");
                            if ("200".equals(codeStr)) {
                                Gson gson = new Gson();
                                GroupUserListBean groupUserListBean = gson.fromJson(result, GroupUserListBean.class);
                                if (groupUserListBean != null && groupUserListBean.getData() != null) {
                                    List<GroupUserListBean.DataBean> dataBeans = groupUserListBean.getData();
                                    // The list on screen is updated before the same data is
                                    // written to the cache under this group id.
                                    upDataUI(dataBeans);

                                    GusNCacheManager.saveAll(groupId, groupUserListBean.getData());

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
                    // Failures are only logged, and only when they carry a non-empty message; the
                    // list keeps whatever it held before.
                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e("UserWeb", "异常 result:" + ex.getMessage());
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
     * Rebuilds both lists from the server data. For example, with five members including the
     * current user, allMembers and shownMembers each end up with four. Text already typed in the
     * search box is not applied again; the full list shows until the next edit.
     */
    private void upDataUI(List<GroupUserListBean.DataBean> groupUserAll) {

        allMembers.clear();
        for (GroupUserListBean.DataBean dataBean : groupUserAll) {
            MemberBean memberBean = new MemberBean(dataBean.getIs_administrator(), dataBean.getPortrait(), dataBean.getGroupuser_id(), dataBean.getGroup_user_nickname(), dataBean.getUser_id(), dataBean.getGroup_id(), dataBean.getIs_manager(), dataBean.getUser_name(), dataBean.getFriend_name(), dataBean.getId_card());
            // Matches the member's user_id against the current user name, so the viewer never
            // appears in their own member list.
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
        // Only the title bar's left layout is registered with this listener, and it closes the
        // screen.
        switch (v.getId()) {

            case R.id.left_layout:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * finish, onDestroy and onActivityResult only pass the call on to the superclass.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
