/*
 * Lets the user pick a group member to @-mention and hands the choice back to the calling fragment
 * as an activity result. start launches the screen with a group id and a serializable admin bean.
 * onCreate wires the title bar, search box and list, then getDetail fetches the members, drops the
 * current user and duplicates, sorts them, and fills allMembers and dataBeans. The search watcher
 * rebuilds dataBeans from allMembers on every text change. Managers and admins get an extra "all
 * members" header row at list position 0, which the click handler treats as a whole-group mention.
 */
package com.talnoria.jpzclim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.PickAtXAdapter;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.cache.GroupCacheUtil;
import com.talnoria.jpzclim.fragment.ChatclFragment;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.Callback.CacheCallback;

/*
 * 群@功能
 */
public class PickAtUserXActivity extends BaseActivity {
    private static final String TAG = "PickAtUserXActivity";
    private ListView listView;
    private View headerView;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    private PickAtXAdapter pickAtXAdapter = null;
    /**
     * Rows currently shown. The adapter receives this same list instance in its constructor and in
     * setUserList, so it is cleared and refilled in place rather than replaced.
     */
    private List<GroupUserListBean.DataBean>dataBeans = new ArrayList<>();
    /**
     * Complete sorted member list from the last successful fetch; the search filter always starts
     * from this list.
     */
    private List<GroupUserListBean.DataBean> allMembers = new ArrayList<>();
    private String groupId;
    /**
     * Decides whether the "all members" header exists and how click positions map to members. When
     * it is null, a click closes the screen without setting a result.
     */
    private GroupWebBean.DataBean groupAdminBean = null;
    private TitleBar titleBar;
    /**
     * Compared against each member's getUser_id so the current user never appears as a choice.
     */
    private String username = "";

    public static void start(Fragment fragment, String groupId, GroupWebBean.DataBean groupAdminBean) {
        if (fragment != null && fragment.getActivity() != null) {
            Intent intent = new Intent();
            intent.setClass(fragment.getActivity(), PickAtUserXActivity.class);
            intent.putExtra("groupId", groupId);
            intent.putExtra("GroupWebBean.DataBean", groupAdminBean);
            // Starting through the fragment with ChatclFragment's request code delivers the result
            // to that fragment's onActivityResult. If the fragment is detached, nothing is
            // launched.
            fragment.startActivityForResult(intent, ChatclFragment.REQUEST_CODE_SELECT_AT_USER);
        }
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_pick_at_user);
        // The extra keys read here must match the ones written in start.
        groupId = getIntent().getStringExtra("groupId");
        username = DemoHelper.getInstance().getCurrentUserName();
        groupAdminBean = (GroupWebBean.DataBean) getIntent().getSerializableExtra("GroupWebBean.DataBean");
        titleBar = findViewById(R.id.title_bar);
        listView = findViewById(R.id.list);
        titleBar.setTitle("选择联系人");
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        /**
         * 软键盘默认隐藏，并调整布局大小
         */
        try {
            // Keeps the keyboard closed on entry and resizes the layout when it opens, so the list
            // stays visible above it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }catch (Exception e) {
            e.printStackTrace();
        }

        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters case-insensitively on a substring of any of four fields. For example,
                // "li" matches a nickname "Lily" or a user name "LI01". The contains check relies
                // on DataBean equality to avoid adding the same member twice.
                try {
                    String string = s.toString();
                    dataBeans.clear();
                    for (GroupUserListBean.DataBean member : allMembers) {
                        if (member.getGroup_user_nickname().toLowerCase()
                                .contains(string.toLowerCase()) || member.getUser_name().toLowerCase()
                                .contains(string.toLowerCase()) || member.getFriend_name().toLowerCase()
                                .contains(string.toLowerCase()) || member.getId_card().toLowerCase()
                                .contains(string.toLowerCase()) ) {
                            if (!dataBeans.contains(member)) {
                                dataBeans.add(member);
                            }
                        }
                    }
                    pickAtXAdapter.setUserList(dataBeans);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Empty text restores the full list and hides the clear icon; any typed text shows
                // the icon.
                if (s.length() > 0) {
                    iv_xsearch_clear.setVisibility(View.VISIBLE);
                } else {
                    try {
                        dataBeans.clear();
                        dataBeans.addAll(allMembers);
                        pickAtXAdapter.setUserList(dataBeans);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    iv_xsearch_clear.setVisibility(View.GONE);

                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty string, which restores the
                // full list and hides this icon.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });

        // The adapter is created before the fetch, so the list shows no members until getDetail
        // succeeds.
        pickAtXAdapter = new PickAtXAdapter(this,dataBeans);
        listView.setAdapter(pickAtXAdapter);
        // Only managers and admins get the "all members" header.
        if(groupAdminBean != null) {
            if(groupAdminBean.getIsmanager() || groupAdminBean.getIsadmin()) {
                addHeadView();
                pickAtXAdapter.setNum(true);
            }else{
                // Removes a header if one is present. At this point in onCreate, headerView is
                // still null, so this does nothing.
                if(headerView != null) {
                    listView.removeHeaderView(headerView);
                    headerView = null;
                }
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition accounts for header views, so when the header exists, position
                // 0 is the header and positions from 1 onward map to members. Without the header,
                // every position is a member.
                if(groupAdminBean != null) {
                    if(groupAdminBean.getIsadmin() || groupAdminBean.getIsmanager()) {
                        if (position != 0) {
                            GroupUserListBean.DataBean user = (GroupUserListBean.DataBean)listView.getItemAtPosition(position);
                            Intent intent = new Intent();
                            intent.putExtra("username", user.getGroupAtname());
                            intent.putExtra("userid", user.getUser_id());
                            setResult(RESULT_OK, intent);
                        } else {
                            // The whole-group choice returns only the localized "all members"
                            // label, with no userid extra.
                            setResult(RESULT_OK, new Intent().putExtra("username", getString(R.string.all_members)));
                        }
                    }else{
                        GroupUserListBean.DataBean user = (GroupUserListBean.DataBean)listView.getItemAtPosition(position);
                        Intent intent = new Intent();
                        intent.putExtra("username", user.getGroupAtname());
                        intent.putExtra("userid", user.getUser_id());
                        setResult(RESULT_OK, intent);
                    }
                }
                // Runs for every click. When groupAdminBean is null, no result was set, so the
                // caller receives RESULT_CANCELED.
                finish();
            }
        });
        // Members are fetched only when a group id was passed in.
        if (!TextUtils.isEmpty(groupId)){
            getDetail(groupId);
        }
    }

    private void getDetail(final String groupId ){
        // Without a stored token, no request is made and the loading dialog is never shown.
        String token = ShareTokenUtils.getToken(this);
        if(!TextUtils.isEmpty(token)) {
            showLogdingDialog("");
            RequestService.Request req = RequestBuilderUtil.requestGroupUList(token,groupId);
            RequestService.getInstance(this).requestData(req,new CacheCallback<String>() {

                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    if(!TextUtils.isEmpty(result)){
                        try {
                            JSONObject json = new JSONObject(result);

                            String code = json.getString("code");
                            if ("200".equals(code)) {
                                Gson gson = new Gson();
                                GroupUserListBean groupUserListBean = gson.fromJson(result,GroupUserListBean.class);
                                if(groupUserListBean != null && groupUserListBean.getData() != null){
                                    List<GroupUserListBean.DataBean> fetchedMembers = new ArrayList<>();
                                    for (GroupUserListBean.DataBean dataBean:groupUserListBean.getData()) {
                                        // Skips the current user and members already collected.
                                        // setGroupInitialLetter runs before sorting because the
                                        // comparator reads getInitialLetter.
                                        if(!username.equals(dataBean.getUser_id()) && !fetchedMembers.contains(dataBean)){
                                            ToolsUtils.setGroupInitialLetter(dataBean);
                                            fetchedMembers.add(dataBean);
                                        }
                                    }
                                    Collections.sort(fetchedMembers, new Comparator<GroupUserListBean.DataBean>() {
                                        @Override
                                        public int compare(GroupUserListBean.DataBean lhs, GroupUserListBean.DataBean rhs) {
                                            // Members with the same initial are ordered by
                                            // nickname. Otherwise "#" sorts after every letter.
                                            // For example, initials "B", "#" and "A" end up as A,
                                            // B, #.
                                            if (lhs.getInitialLetter().equals(rhs.getInitialLetter())) {
                                                return lhs.getGroup_user_nickname().compareTo(rhs.getGroup_user_nickname());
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
                                    // Refills allMembers and dataBeans in place, so the adapter
                                    // and the search watcher keep referring to the same list
                                    // instances.
                                    if(allMembers == null){
                                        allMembers = new ArrayList<>();
                                    }
                                    allMembers.clear();
                                    allMembers.addAll(fetchedMembers);
                                    dataBeans.clear();
                                    dataBeans.addAll(allMembers);
                                    // Hands the filled dataBeans list to the group cache under
                                    // this group id.
                                    GroupCacheUtil.I().addGroupUsers(groupId,dataBeans);
                                    pickAtXAdapter.setUserList(dataBeans);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On failure, the dialog is closed and the message is logged. The list keeps
                    // whatever it already showed.
                    dismissLogdingDialog();
                    if(ex != null && !TextUtils.isEmpty(ex.getMessage())){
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
     * 添加群@头部，即所有成员
     */
    private void addHeadView() {
        try {
            // The count check stops a second header from being added if this runs again. The row
            // is inflated against listView without attaching, so it gets ListView layout params,
            // and headerView keeps it so it can be removed later.
            if (listView.getHeaderViewsCount() == 0) {
                View view = LayoutInflater.from(this).inflate(R.layout.pick_atrow_item, listView, false);
                ImageView avatarView = view.findViewById(R.id.avatar);
                TextView textView = view.findViewById(R.id.name);
                textView.setText(getString(R.string.all_members));
                avatarView.setImageResource(R.mipmap.ic_group_head);
                listView.addHeaderView(view);
                headerView = view;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
