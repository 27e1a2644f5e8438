/*
 * Lets the user tick friends in a searchable list with a letter index, then passes the ticked
 * friends on to the group-message screen. The friend list comes from the server when a token is
 * stored and from the local friends cache otherwise. Either source ends in upDataUI, which
 * rebuilds allFriends. allFriends holds every WholeBean, and shownFriends holds those same objects
 * that match the search text. The adapter shows shownFriends, but the tick flag lives on the
 * shared objects, so picks are counted and sent from allFriends and friends hidden by the search
 * stay picked.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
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
import com.hyphenate.chatuidemo.cache.FriendsCacheInfo;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.WholeAdapter;
import com.talnoria.jpzclim.bean.ContXBean;
import com.talnoria.jpzclim.bean.WholeBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.xheng.country.SideBar;

import org.json.JSONObject;
import org.xutils.common.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * "开始群发": pick the friends a message goes to. The right title button opens the message page
 * with the picked friends (a WholeBean whose wholeBeans are the picks).
 */
public class WholeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "WholeActivity";

    private TitleBar titleBar = null;
    private EditText edit_xsearch;
    private ImageView iv_xsearch_clear;
    /**
     * Built over shownFriends and refreshed through update() or notifyDataSetChanged; it never
     * reads allFriends.
     */
    private WholeAdapter adapter;
    /** Every friend, as loaded. */
    private final ArrayList<WholeBean> allFriends = new ArrayList<>();
    /** The friends shown after the search filter. */
    private final ArrayList<WholeBean> shownFriends = new ArrayList<>();

    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WholeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forwardcbox);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("选择收信人");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        // Starts as a plain label; upCount rewrites it with the count once something is picked.
        titleBar.setRightTv("下一步");
        titleBar.getRightLayout().setOnClickListener(this);
        // Keeps the keyboard hidden on entry and resizes the layout when the keyboard opens; a
        // failure here is only logged and the screen carries on.
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RecyclerView rvPick = findViewById(R.id.rv_pick);
        final SideBar side = findViewById(R.id.side);
        final TextView tvLetter = findViewById(R.id.tv_letter);
        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);

        adapter = new WholeAdapter(this, shownFriends);
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        rvPick.setLayoutManager(manager);
        rvPick.setAdapter(adapter);
        rvPick.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // A row tap flips the tick on the bean itself, redraws every row and updates the count in
        // the title; the type argument is not used.
        adapter.setListener(new WholeAdapter.OnItemListener() {
            @Override
            public void onClick(WholeBean bean, int type) {
                if (bean != null) {
                    bean.ischeckBox = !bean.ischeckBox;
                    adapter.notifyDataSetChanged();
                    upCount();
                }
            }
        });

        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with an empty string, which shows all
                // friends again.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so the shown list always matches the current text; the clear
                // icon is visible only while there is text.
                filter(s.toString());
                iv_xsearch_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Adds entries beside the letters: "☆" is given position 0 and "#" the size of
        // side.indexes at that moment.
        side.addIndex("☆", 0);
        side.addIndex("#", side.indexes.size());
        side.setOnLetterChangeListener(new SideBar.OnLetterChangeListener() {
            @Override
            public void onLetterChange(String letter) {
                tvLetter.setVisibility(View.VISIBLE);
                tvLetter.setText(letter);
                // A letter with no row in the adapter gives -1 and leaves the list where it is;
                // otherwise that row is scrolled to the top with no offset.
                int position = adapter.getLetterPosition(letter);
                if (position != -1) {
                    manager.scrollToPositionWithOffset(position, 0);
                }
            }

            @Override
            public void onReset() {
                // onReset hides the large letter again.
                tvLetter.setVisibility(View.GONE);
            }
        });
        // Loaded last, after the adapter and search box exist, because upDataUI reads the search
        // text and refreshes the adapter.
        update();
    }

    /**
     * Keeps the friends whose remark, nickname or id card contains the text (ignoring case).
     */
    private void filter(String text) {
        // A null or empty text gives the key "", which every string contains, so all friends are
        // shown. Matching is a substring test on lowercased text, so the key "ab" keeps a friend
        // whose nickname is "Abby".
        String key = text == null ? "" : text.toLowerCase();
        // shownFriends is the list the adapter was built with, so it is cleared and refilled in
        // place instead of being replaced.
        shownFriends.clear();
        for (WholeBean friend : allFriends) {
            if (friend.getFriend_self_name().toLowerCase().contains(key)
                    || friend.getTarget_user_nickname().toLowerCase().contains(key)
                    || friend.getId_card().toLowerCase().contains(key)) {
                shownFriends.add(friend);
            }
        }
        adapter.update(shownFriends);
    }

    private List<WholeBean> picked() {
        List<WholeBean> list = new ArrayList<>();
        // Scans allFriends rather than shownFriends, so a ticked friend hidden by the search is
        // still included.
        for (WholeBean friend : allFriends) {
            if (friend.ischeckBox) {
                list.add(friend);
            }
        }
        return list;
    }

    private void upCount() {
        int n = picked().size();
        // Three ticked friends give "下一步(3)"; with none ticked the plain label comes back.
        titleBar.setRightTv(n > 0 ? "下一步(" + n + ")" : "下一步");
    }

    /**
     * Loads the friend list from the server; offline or on failure the cached friends are used.
     */
    private void update() {
        String token = ShareTokenUtils.getToken(mActivity);
        // With no stored token no request is made, and the cached friends are shown straight away.
        if (TextUtils.isEmpty(token)) {
            fromCache();
            return;
        }
        showLogdingDialog("");
        RequestService.Request req = RequestBuilderUtil.requestFriendList(token);
        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                dismissLogdingDialog();
                LogUtils.e(TAG, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only code "200" with a non-null data list is used. Any other code shows the
                    // server message. Every path that does not return, including a parse failure
                    // or a "200" without data, falls back to the cache.
                    if ("200".equals(jsonObject.getString("code"))) {
                        ContXBean contXBean = new Gson().fromJson(result, ContXBean.class);
                        if (contXBean != null && contXBean.getData() != null) {
                            upDataUI(contXBean.getData());
                            return;
                        }
                    } else {
                        showToast(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fromCache();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissLogdingDialog();
                // A network failure falls back to the cache as well.
                fromCache();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void fromCache() {
        List<ContXBean.DataBean> list = new ArrayList<>();
        try {
            // Each cached friend is mapped into the same DataBean shape the server returns, so
            // upDataUI handles both sources alike; the cached username becomes the remark field.
            List<FriendsCacheInfo> infos = FriendsCacheManager.getAll();
            if (infos != null) {
                for (FriendsCacheInfo info : infos) {
                    if (info != null) {
                        ContXBean.DataBean bean = new ContXBean.DataBean();
                        bean.setUser_id(info.getUserId());
                        bean.setTarget_user_nickname(info.getTarget_user_nickname());
                        bean.setFriend_self_name(info.getUsername());
                        bean.setPortrait(info.getPortrait());
                        bean.setId_card(info.getId_card());
                        bean.setIs_star(info.getIs_star());
                        bean.setIs_shield(info.getIs_shield());
                        list.add(bean);
                    }
                }
            }
        } catch (Exception e) {
            // If reading the cache throws, the friends mapped before the error are kept, possibly
            // none, and that list is still shown.
            e.printStackTrace();
        }
        upDataUI(list);
    }

    private void upDataUI(List<ContXBean.DataBean> list) {
        // allFriends is rebuilt from new WholeBean objects, so ticks set on the previous objects
        // are not carried over.
        allFriends.clear();
        for (ContXBean.DataBean bean : list) {
            allFriends.add(new WholeBean(bean.getId_card(), bean.getUser_id(), bean.getTarget_user_nickname(),
                    bean.getFriend_self_name(), bean.getIs_star(), bean.getIs_shield(), bean.getPortrait()));
        }
        // The current search text is applied again, so a list that loads after the user has typed
        // is shown already filtered; upCount then brings the title in line with the new objects.
        filter(edit_xsearch.getText().toString());
        upCount();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                // With nothing picked a prompt is shown and the screen stays; otherwise the picks
                // are copied into a fresh WholeBean's list and handed to AllMsgActivity.
                List<WholeBean> list = picked();
                if (list.isEmpty()) {
                    showToast("请选择成员");
                } else {
                    WholeBean wholeBean = new WholeBean();
                    wholeBean.setWholeBeans(new ArrayList<>(list));
                    AllMsgActivity.launch(mActivity, wholeBean);
                }
                break;
            default:
                break;
        }
    }
}
