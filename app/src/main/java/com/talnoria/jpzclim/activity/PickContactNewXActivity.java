/*
 * Picks a chat to send something to. onCreate binds a RecyclerView adapter to the shared dataBeans
 * list, and loadConversations() fills that list from the local conversations. A tapped row, or a
 * friend returned from PickContactXActivity, becomes a PickContactXBean passed to
 * onListItemClick(), the single hook subclasses override. The default hook returns the id and type
 * to the caller and finishes.
 */
package com.talnoria.jpzclim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.cache.FriendsCacheInfo;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.ApiConstValue;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.adapter.PickContacXAdapter;
import com.talnoria.jpzclim.bean.PickContactXBean;
import com.talnoria.jpzclim.view.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Picks a chat: the recent conversations (friends and groups, newest first), or any friend
 * through "选择联系人". A pick goes to onListItemClick; here it is returned to the caller as
 * "userid" and "uitype" ("1" a user, "2" a group), and subclasses do their own work with it.
 */
public class PickContactNewXActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the friend picker; onActivityResult reacts only to this code with RESULT_OK
     * and non-null data.
     */
    private static final int REQUEST_PICK_FRIEND = 10;

    private TitleBar titleBar = null;
    private PickContacXAdapter adapter;
    /**
     * The same list instance is given to the adapter at setup and after each load;
     * loadConversations clears and refills it in place.
     */
    private final List<PickContactXBean> dataBeans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickcontactnew);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("选择");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        findViewById(R.id.tv_pickcontactnew_friend).setOnClickListener(this);

        RecyclerView rv = findViewById(R.id.rv_pickcontactnew);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new PickContacXAdapter(this);
        adapter.updateItems(dataBeans);
        rv.setAdapter(adapter);
        adapter.setListener(new PickContacXAdapter.OnItemListener() {
            @Override
            public void onClick(View v, PickContactXBean bean, int type) {
                // A null bean from the adapter is ignored, so onListItemClick always receives a
                // bean.
                if (bean != null) {
                    onListItemClick(bean);
                }
            }
        });
        loadConversations();
    }

    /**
     * Fills the list from the local conversations that have messages, newest first. Chat rooms and
     * the system account's conversation are left out.
     */
    private void loadConversations() {
        dataBeans.clear();
        List<EMConversation> list = new ArrayList<>();
        try {
            Map<String, EMConversation> all = EMClient.getInstance().chatManager().getAllConversations();
            if (all != null) {
                for (EMConversation conversation : all.values()) {
                    // Conversations with no last message are dropped here. This also keeps the
                    // comparator and the chat-type read below from ever seeing a null last
                    // message.
                    if (conversation != null && conversation.getLastMessage() != null) {
                        list.add(conversation);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.sort(list, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                long ta = a.getLastMessage().getMsgTime();
                long tb = b.getLastMessage().getMsgTime();
                // The sort is descending by last-message time: times 300, 100 and 200 become 300,
                // 200, 100. Equal times return 0, and Collections.sort is stable, so ties keep
                // their order. Comparing directly avoids the overflow that casting a long
                // difference to int could cause.
                return ta == tb ? 0 : (ta > tb ? -1 : 1);
            }
        });
        for (EMConversation conversation : list) {
            String id = conversation.conversationId();
            // ApiConstValue.userAdminid is a non-final public static, so the literal check still
            // skips the system account if that field is reassigned.
            if (TextUtils.isEmpty(id) || id.equals(ApiConstValue.userAdminid) || "系统管理员".equals(id)) {
                continue;
            }
            // The chat type is read from the last message; chat-room conversations are skipped.
            EMMessage.ChatType chatType = conversation.getLastMessage().getChatType();
            if (chatType == EMMessage.ChatType.ChatRoom) {
                continue;
            }
            PickContactXBean bean = new PickContactXBean();
            bean.setUserid(id);
            // Groups get uitype "2" and no cache lookup; every other type is treated as a
            // one-to-one friend with uitype "1".
            if (chatType == EMMessage.ChatType.GroupChat) {
                bean.setUitype("2");
            } else {
                bean.setUitype("1");
                fillFriend(bean);
            }
            dataBeans.add(bean);
        }
        adapter.updateItems(dataBeans);
    }

    /**
     * Copies a friend's nickname and avatar from the friend cache; empty values are looked up by
     * the adapter.
     */
    private void fillFriend(PickContactXBean bean) {
        try {
            FriendsCacheInfo info = FriendsCacheManager.getFromCache(bean.getUserid());
            if (info != null) {
                // The cached username is preferred when non-empty, else target_user_nickname is
                // used. If the cache throws, the bean keeps only its id and type.
                bean.setTarget_user_nickname(!TextUtils.isEmpty(info.getUsername()) ? info.getUsername()
                        : info.getTarget_user_nickname());
                bean.setPortrait(info.getPortrait());
                bean.setId_card(info.getId_card());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A row or a friend was picked.
     */
    protected void onListItemClick(PickContactXBean bean) {
        // Subclasses override this to act on the pick themselves; this default returns "userid"
        // and "uitype" with RESULT_OK and closes.
        Intent intent = new Intent();
        intent.putExtra("userid", bean.getUserid());
        intent.putExtra("uitype", bean.getUitype());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.tv_pickcontactnew_friend:
                // The chosen friend comes back through onActivityResult under REQUEST_PICK_FRIEND.
                startActivityForResult(new Intent(this, PickContactXActivity.class), REQUEST_PICK_FRIEND);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_FRIEND && resultCode == RESULT_OK && data != null) {
            // The friend picker returns its id under "username". It is repackaged as a uitype "1"
            // bean and filled from the cache, so it goes through the same onListItemClick path as
            // a tapped row. An empty id is ignored.
            String userid = data.getStringExtra("username");
            if (!TextUtils.isEmpty(userid)) {
                PickContactXBean bean = new PickContactXBean();
                bean.setUserid(userid);
                bean.setUitype("1");
                fillFriend(bean);
                onListItemClick(bean);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
