/*
 * Lets the user pick friends as members of a new group chat, with a search box that filters the
 * list. getDetail fetches the friend list with the stored token, fills allFriends, and copies it
 * into dataBeans, the list the adapter shows. Each text change rebuilds dataBeans from allFriends
 * by matching id card or nickname. The adapter's item callback flips an entry's uichtype flag. The
 * Next button gathers the flagged entries from allFriends and passes them to GroupNameActivity, or
 * shows a toast when none is flagged. A RESULT_OK result closes this screen.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.GroupAddXAdapter;
import com.talnoria.jpzclim.bean.ContXBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class GroupXActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GroupXActivity";
    /**
     * Filtered list that the adapter displays. It is cleared and refilled in place, never
     * replaced, so the adapter can keep the same list object.
     */
    public List<ContXBean.DataBean> dataBeans = null;
    private RecyclerView rv_grouplistx;
    //全部数据
    private List<ContXBean.DataBean> allFriends = new ArrayList<>();
    private TitleBar titleBar = null;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    private GroupAddXAdapter groupAddXAdapter = null;

    /**
     * Starts the screen with a plain intent that carries no extras.
     */
    public static void launch(Context mContext) {
        Intent intent = new Intent();
        intent.setClass(mContext, GroupXActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouplistx);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("创建群聊");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("下一步");
        titleBar.getRightLayout().setOnClickListener(this);
        rv_grouplistx = findViewById(R.id.rv_grouplistx);
        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);

        try {
            // Keeps the keyboard hidden when the screen opens and resizes the layout when the
            // keyboard appears. Any failure here is only printed and does not stop onCreate.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (dataBeans == null) {
            dataBeans = new ArrayList<>();
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_grouplistx.setLayoutManager(linearLayoutManager);
        groupAddXAdapter = new GroupAddXAdapter(this);

        if (dataBeans == null) {
            dataBeans = new ArrayList<>();
        }

        // The adapter starts with the empty list. Rows appear only once getDetail's callback fills
        // dataBeans.
        groupAddXAdapter.updateItems(dataBeans);
        rv_grouplistx.setAdapter(groupAddXAdapter);
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Matching is a case-insensitive substring test. For example, typing "Li"
                    // keeps an entry whose nickname is "Alice", because "alice" contains "li". An
                    // empty text matches every entry.
                    String value = s.toString();
                    dataBeans.clear();
                    for (ContXBean.DataBean dataBean : allFriends) {
                        if (dataBean.getId_card().toLowerCase().contains(value.toLowerCase())
                                || dataBean.getTarget_user_nickname().toLowerCase().contains(value.toLowerCase())) {
                            // Entries are the same objects held in allFriends, so a selection
                            // flag set on one shows in both lists.
                            if (!dataBeans.contains(dataBean)) dataBeans.add(dataBean);
                        }
                    }
                    groupAddXAdapter.updateItems(dataBeans);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The clear icon is shown only while there is text. Empty text also resets the
                // list to the full set of friends.
                if (s.length() > 0) {
                    iv_xsearch_clear.setVisibility(View.VISIBLE);

                } else {
                    try {
                        dataBeans.clear();
                        dataBeans.addAll(allFriends);
                        groupAddXAdapter.updateItems(dataBeans);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    iv_xsearch_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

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
        groupAddXAdapter.setListener(new GroupAddXAdapter.OnItemListener() {
            @Override
            public void onClick(ContXBean.DataBean dataBean, int position) {
                // The first line below toggles the flag on the tapped row's entry. The loop then
                // matches the allFriends entry by user id and stops at the first match.
                if (dataBean != null) {
                    try {
                        // The flag is also copied to the allFriends entry with the same user id.
                        // Every new search rebuilds the shown list from allFriends, so this
                        // keeps the selection across filtering.
                        dataBean.uichtype = !dataBean.uichtype;
                        for (ContXBean.DataBean dataBean1 : allFriends) {
                            if (dataBean.getUser_id().equals(dataBean1.getUser_id())) {
                                dataBean1.uichtype = dataBean.uichtype;
                                break;
                            }
                        }
                        // Redraws every row so that the changed flag is shown.
                        groupAddXAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        getDetail();
    }

    /**
     * 获取所有需要添加的成员
     */
    private List<ContXBean.DataBean> getToBeAddMembers() {
        // Reads the flags from allFriends, not from the filtered list, so selections hidden by the
        // current search still count. If A is selected and the search then shows only B, pressing
        // Next still returns A.
        List<ContXBean.DataBean> toAddids = new ArrayList<>();
        try {
            for (ContXBean.DataBean dataBean : allFriends) {
                if (dataBean.uichtype) {
                    toAddids.add(dataBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toAddids;
    }

    /*
     * 通讯录获取
     * */
    private void getDetail() {
        // Without a stored token no request is made, and the list stays empty.
        String token= ShareTokenUtils.getToken(this);
        if(!TextUtils.isEmpty(token)){
            RequestService.Request req = RequestBuilderUtil.requestFriendList(token);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    //不进行缓存
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e("GroupXActivity",result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // getString also turns a numeric code into text, so both "code":200
                            // and "code":"200" pass. A missing code throws JSONException, which is
                            // caught below and leaves the list unchanged.
                            String code=jsonObject.getString("code");
                            if("200".equals(code)){
                                Gson gson=new Gson();
                                ContXBean contXBean=gson.fromJson(result, ContXBean.class);
                                // A reply with code 200 but no data leaves both lists as they
                                // were.
                                if( contXBean!=null&& contXBean.getData()!=null){
                                    List<ContXBean.DataBean> fetchedFriends= contXBean.getData();
                                    if(allFriends==null){
                                        allFriends=new ArrayList<>();
                                    }
                                    // allFriends is replaced on every successful load, which
                                    // also drops any earlier selection flags.
                                    allFriends.clear();
                                    if(fetchedFriends!=null&& fetchedFriends.size()>0){
                                        for (ContXBean.DataBean dataBean:fetchedFriends){
                                            // Each fetched entry goes through
                                            // ToolsUtils.setUserInitialLetter before it is stored.
                                            ToolsUtils.setUserInitialLetter(dataBean);
                                            allFriends.add(dataBean);
                                        }
                                    }else {
                                        allFriends.addAll(fetchedFriends);
                                    }
                                    // A new load resets the shown list to every friend, whatever
                                    // text is in the search box.
                                    dataBeans.clear();
                                    dataBeans.addAll(allFriends);
                                    groupAddXAdapter.updateItems(dataBeans);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Failures are only logged. The screen keeps whatever list it already had.
                    if (ex != null) {
                        if (!TextUtils.isEmpty(ex.getMessage())) {
                            LogUtils.e("UserWeb", "异常 result:" + ex.getMessage());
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


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title bar's left layout (back) closes the screen without passing anything on.
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                // The list returned here is never null, so the size check decides between moving
                // on and showing the toast.
                List<ContXBean.DataBean> data = getToBeAddMembers();
                if (data != null && data.size() > 0) {
                    GroupNameActivity.launch(mActivity, data);
                }else{
                    showToast("请选择成员");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with RESULT_OK closes this screen too. Any other result code leaves it open
        // with its current selection.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
