/*
 * Lets the user pick one friend from the locally cached friend list and returns that friend's user
 * id to the caller. getDetail reads the friend cache on a worker thread, turns each entry into a
 * ContXBean.DataBean, and hands the list to upDataUI on the UI thread, which builds allFriends and
 * copies it into shownFriends. The search box filters shownFriends out of allFriends, and the side
 * bar scrolls to the first friend under a letter. The adapter, the filter and onListItemClick all
 * share the one shownFriends list, so a clicked position always refers to the list as it is
 * currently filtered.
 */
package com.talnoria.jpzclim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.FriendsCacheInfo;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.ForwardXAdapter;
import com.talnoria.jpzclim.bean.ContXBean;
import com.talnoria.jpzclim.bean.PickForwadBean;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.view.TitleBar;
import com.xheng.country.SideBar;

import java.util.ArrayList;
import java.util.List;

/*
 * 选择好友
 */
public class PickContactXActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PickContactXActivity";
    private TitleBar titleBar = null;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    private String username= "";
    /**
     * allFriends holds every friend. shownFriends is the filtered subset the adapter shows.
     */
    private ArrayList<PickForwadBean> allFriends = new ArrayList<>();
    private ArrayList<PickForwadBean> shownFriends = new ArrayList<>();
    protected ForwardXAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        username = DemoHelper.getInstance().getCurrentUserName();
        setContentView(R.layout.activity_forwardcbox);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("选择联系人");
        // A click on the back area goes to this activity's onClick. It closes the screen only when
        // the clicked view's id is R.id.left_layout.
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        RecyclerView rvPick = findViewById(R.id.rv_pick);
        final SideBar side = findViewById(R.id.side);
        final TextView tvLetter = findViewById(R.id.tv_letter);
        edit_xsearch = findViewById(R.id.edit_xsearch);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        /**
         * 软键盘默认隐藏，并调整布局大小
         */
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }catch (Exception e) {
            e.printStackTrace();
        }

        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with an empty query. That refills
                // shownFriends with every friend and hides this icon.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });

        // The adapter is given shownFriends itself. Each later update passes this same list object
        // back to it.
        adapter = new ForwardXAdapter(this, shownFriends);
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        rvPick.setLayoutManager(manager);
        rvPick.setAdapter(adapter);
        //添加分割线
        rvPick.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Filtering runs in afterTextChanged, so it runs once per edit, after the text has
        // changed. It rebuilds shownFriends from allFriends each time, never from the previous
        // result.
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on friend name, nickname or id card, ignoring case. An empty query
                // matches all, since every string contains "".
                try {
                    String string = s.toString();
                    shownFriends.clear();
                    for (PickForwadBean friend : allFriends) {
                        if (friend.getFriend_self_name().toLowerCase().contains(string.toLowerCase()) ||
                                friend.getTarget_user_nickname().toLowerCase().contains(string.toLowerCase())
                                || friend.id_card.toLowerCase().contains(string.toLowerCase())) {
                            // Each friend is added once, even when several fields match.
                            if (!shownFriends.contains(friend)) {
                                shownFriends.add(friend);
                            }
                        }
                    }

                    adapter.update(shownFriends);
                    // Any text shows the clear icon. An empty box hides it.
                    if (s.length() > 0) {
                        iv_xsearch_clear.setVisibility(View.VISIBLE);
                    } else {
                        iv_xsearch_clear.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The shown list was already changed: the rows must follow it.
                    adapter.update(shownFriends);
                }
            }
        });
        // Adds "☆" as the first index and "#" as the last one, after the existing entries.
        side.addIndex("☆", 0);
        // side.indexes.size() is read after "☆" has been inserted, so it already counts that entry
        // and "#" is appended at the very end.
        side.addIndex("#", side.indexes.size());
        side.setOnLetterChangeListener(new SideBar.OnLetterChangeListener() {
            @Override
            public void onLetterChange(String letter) {
                try {
                    // The big letter stays visible while a letter is touched. onReset hides it
                    // again.
                    tvLetter.setVisibility(View.VISIBLE);
                    tvLetter.setText(letter);
                    // A position of -1 means no friend under that letter, so the list does not
                    // scroll.
                    int position = adapter.getLetterPosition(letter);
                    if (position != -1) {
                        // An offset of 0 puts the first entry for the letter at the top of the
                        // list.
                        manager.scrollToPositionWithOffset(position, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReset() {
                try {
                    tvLetter.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A click with a null friend does nothing: no result is set and the screen stays open.
        adapter.setListener(new ForwardXAdapter.OnItemListener() {
            @Override
            public void onClick(PickForwadBean friend, int position) {
                if (friend != null) {
                    onListItemClick(friend, position);
                }
            }
        });
        // The load starts only after the adapter and every listener are set up. This way the
        // callback's upDataUI always finds an adapter to update.
        getDetail();
    }
    protected void onListItemClick(PickForwadBean friend, int position) {
        try {
            // The position indexes shownFriends, the filtered list. The extra named
            // "username" carries the user id. An exception is swallowed, and the screen stays
            // open.
            setResult(RESULT_OK, new Intent().putExtra("username", shownFriends.get(position).getUser_id()));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    private void getDetail(){
        // The cache is read off the main thread. The adapter is updated only on the UI thread.
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    // If getAll returns null, the loop throws a NullPointerException. The catch
                    // below handles it, no UI update is posted, and the list stays empty.
                    List<FriendsCacheInfo> friendsCacheInfos = FriendsCacheManager.getAll();
                    final List<ContXBean.DataBean> dataBeans = new ArrayList<>();
                    for (FriendsCacheInfo cacheInfo : friendsCacheInfos) {
                        // Null cache entries are skipped.
                        if (cacheInfo != null) {
                            ContXBean.DataBean dataBean = new ContXBean.DataBean();
                            dataBean.setId_card(cacheInfo.getId_card());
                            dataBean.setIs_shield(cacheInfo.getIs_shield());
                            dataBean.setIs_star(cacheInfo.getIs_star());
                            dataBean.setPortrait(cacheInfo.getPortrait());
                            dataBean.setTarget_user_nickname(cacheInfo.getTarget_user_nickname());
                            // The cache keeps the friend's remark as its username.
                            dataBean.setFriend_self_name(cacheInfo.getUsername());
                            dataBean.setUser_id(cacheInfo.getUserId());
                            dataBeans.add(dataBean);
                        }
                    }
                    // The lists are changed only on the UI thread. The search watcher changes them
                    // there too, so the two never touch the lists at the same time.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upDataUI(dataBeans);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Rebuilds the full list and shows all of it, regardless of the current search text.
     */
    private void upDataUI(List<ContXBean.DataBean> dataBeans){
        // allFriends is cleared first, so calling upDataUI again replaces the friends instead of
        // adding them a second time.
        allFriends.clear();
        for (ContXBean.DataBean dataBean : dataBeans) {
            // Each cached friend becomes a PickForwadBean carrying id card, user id, nickname,
            // remark, star flag, shield flag and portrait. These are the fields the search and the
            // adapter read.
            PickForwadBean friend = new PickForwadBean(dataBean.getId_card(),
                    dataBean.getUser_id(), dataBean.getTarget_user_nickname(),
                    dataBean.getFriend_self_name(), dataBean.getIs_star(),
                    dataBean.getIs_shield(), dataBean.getPortrait());
            allFriends.add(friend);
        }
        shownFriends.clear();
        shownFriends.addAll(allFriends);
        // The adapter gets the same shownFriends list it was built with, now holding every friend.
        adapter.update(shownFriends);
    }
    @Override
    public void onClick(View v) {
        // Only the back area's id is handled. Any other view id falls through to default and does
        // nothing.
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
