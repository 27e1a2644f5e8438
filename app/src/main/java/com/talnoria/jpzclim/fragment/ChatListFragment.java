package com.talnoria.jpzclim.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.FriendsCacheInfo;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.cache.GroupListCacheInfo;
import com.hyphenate.chatuidemo.cache.GroupListManager;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.hyphenate.chatuidemo.cache.SysMsgCacheManager;
import com.hyphenate.chatuidemo.cache.UserCacheInfo;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.cache.UserWebManager;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.chatuidemo.ui.NewCallHXActivity;
import com.hyphenate.easeui.utils.AesUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.ApiConstValue;
import com.talnoria.jpzclim.Base.BaseFragment;
import com.talnoria.jpzclim.MainXActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.activity.AddContXActivity;
import com.talnoria.jpzclim.activity.FriendsXActivity;
import com.talnoria.jpzclim.activity.GroupNotifyActivity;
import com.talnoria.jpzclim.activity.GroupXActivity;
import com.talnoria.jpzclim.activity.SearchActivity;
import com.talnoria.jpzclim.bean.ChatListBean;
import com.talnoria.jpzclim.bean.GroupNotifyBean;
import com.talnoria.jpzclim.dialog.PublicDialog;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Tab 0 of the main screen: the conversations, pinned ones (置顶) first, each part newest first,
 * with name, avatar, last message, time and unread count (a muted chat shows "免打扰" and no
 * count). A tap opens the chat; the system
 * account's conversation holds the group notices and opens the notice list. A long press offers to
 * delete the conversation. The top bar's "+" starts a group chat or adds a friend, the search bar
 * opens the local search, and a row on top leads to pending friend requests. While it lives, a
 * peer's call invitation opens the incoming call screen.
 */
public class ChatListFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ChatListFragment";

    private ListView listView;
    private TextView tv_empty;
    private View line_newfriends;
    private TextView tv_newfriends;
    private ChatListAdapter adapter;
    private final List<ChatListBean> dataBeans = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String meuser = "";
    protected boolean hidden;
    private PublicDialog deleteDialog = null;
    /** Ids of the listed chats that the server says are pinned. */
    private final Set<String> pinned = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chatlist, container, false);
    }

    @Override
    protected void initView() {
        View view = getView();
        listView = view.findViewById(R.id.list_chatlist);
        tv_empty = view.findViewById(R.id.tv_chatlist_empty);
        line_newfriends = view.findViewById(R.id.line_chatlist_newfriends);
        tv_newfriends = view.findViewById(R.id.tv_chatlist_newfriends);
        view.findViewById(R.id.iv_chatlist_add).setOnClickListener(this);
        view.findViewById(R.id.tv_chatlist_search).setOnClickListener(this);
        line_newfriends.setOnClickListener(this);
        adapter = new ChatListAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void setUpView() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatListBean bean = (ChatListBean) listView.getItemAtPosition(position);
                if (bean != null) {
                    openChat(bean);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ChatListBean bean = (ChatListBean) listView.getItemAtPosition(position);
                if (bean != null) {
                    askDelete(bean);
                }
                return true;
            }
        });
        EMClient.getInstance().chatManager().addMessageListener(callListener);
        refresh();
    }

    /**
     * Opens the incoming call screen when a peer's call invitation arrives while the main screen
     * is alive.
     */
    private final EMMessageListener callListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
        }

        @Override
        public void onCmdMessageReceived(final List<EMMessage> messages) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    for (EMMessage message : messages) {
                        NewCallHXActivity.onIncomingCmd(getActivity().getApplicationContext(), message);
                    }
                }
            });
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };

    @Override
    public void onDestroy() {
        try {
            EMClient.getInstance().chatManager().removeMessageListener(callListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private static boolean isNoticeAccount(String id) {
        return id != null && id.equals(ApiConstValue.userAdminid);
    }

    private void openChat(ChatListBean bean) {
        if (getActivity() == null) {
            return;
        }
        if (isNoticeAccount(bean.getUserid())) {
            GroupNotifyActivity.launch(getActivity(), bean.getUserid());
            return;
        }
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("userId", bean.getUserid());
        if (bean.getType() == EMConversation.EMConversationType.GroupChat) {
            intent.putExtra("chatType", 2);
        } else if (bean.getType() == EMConversation.EMConversationType.ChatRoom) {
            intent.putExtra("chatType", 3);
        }
        startActivity(intent);
    }

    private void askDelete(final ChatListBean bean) {
        if (deleteDialog != null || getActivity() == null) {
            return;
        }
        deleteDialog = new PublicDialog(getActivity(), "温馨提示", "确定要删除该聊天吗?");
        deleteDialog.setClicklistener(new PublicDialog.OnListener() {
            @Override
            public void doConfirm() {
                try {
                    EMClient.getInstance().chatManager().deleteConversation(bean.getUserid(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refresh();
                if (getActivity() instanceof MainXActivity) {
                    ((MainXActivity) getActivity()).updateUnreadLabel();
                }
            }

            @Override
            public void doCancel() {
            }
        });
        deleteDialog.show();
        deleteDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                deleteDialog = null;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_chatlist_add:
                showAddMenu(v);
                break;
            case R.id.tv_chatlist_search:
                SearchActivity.launch(getActivity());
                break;
            case R.id.line_chatlist_newfriends:
                FriendsXActivity.launch(getActivity());
                break;
            default:
                break;
        }
    }

    private void showAddMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        final Menu menu = popupMenu.getMenu();
        menu.add(0, 1, 0, "发起群聊");
        menu.add(0, 2, 1, "添加朋友");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (getActivity() == null) {
                    return true;
                }
                switch (item.getItemId()) {
                    case 1:
                        GroupXActivity.launch(getActivity());
                        break;
                    case 2:
                        AddContXActivity.launch(getActivity());
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hidden) {
            refresh();
        }
    }

    /**
     * Reloads the conversations and the friend-request row.
     */
    public void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
            return;
        }
        if (adapter == null) {
            return;
        }
        upNewFriends();
        loadList();
        upPins();
    }

    /**
     * Asks the server which listed chats are pinned (type 1 a friend, 2 a group, as their settings
     * screens ask) and orders the list again when that changed.
     */
    private void upPins() {
        String token = ShareTokenUtils.getToken(getActivity());
        if (TextUtils.isEmpty(token)) {
            return;
        }
        for (ChatListBean bean : dataBeans) {
            final String id = bean.getUserid();
            if (isNoticeAccount(id)) {
                continue;
            }
            RequestService.Request req = RequestBuilderUtil.requestCheckZhiDing(token, id, bean.isGroup() ? "2" : "1");
            RequestService.getInstance(getActivity()).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        boolean top = "200".equals(json.getString("code"))
                                && "1".equals(json.getJSONObject("data").getString("type"));
                        if (top ? pinned.add(id) : pinned.remove(id)) {
                            loadList();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtils.e(TAG, "pin of " + id + ": " + ex);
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
     * Reloads only the conversation rows (a message arrived that needs no other update). Safe to
     * call from any thread.
     */
    public void refreshConversations() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    loadList();
                }
            }
        });
    }

    private void upNewFriends() {
        int count = 0;
        try {
            count = SysMsgCacheManager.getNewFriendMsgAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (count > 0) {
            line_newfriends.setVisibility(View.VISIBLE);
            tv_newfriends.setText(count > 99 ? "99+" : String.valueOf(count));
        } else {
            line_newfriends.setVisibility(View.GONE);
        }
    }

    private void loadList() {
        meuser = DemoHelper.getInstance().getCurrentUserName();
        List<ChatListBean> list = new ArrayList<>();
        try {
            Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
            if (conversations != null) {
                for (EMConversation conversation : conversations.values()) {
                    if (conversation == null || conversation.getAllMessages().size() == 0) {
                        continue;
                    }
                    EMMessage last = conversation.getLastMessage();
                    if (last == null) {
                        continue;
                    }
                    ChatListBean bean = new ChatListBean();
                    bean.setUserid(conversation.conversationId());
                    bean.setType(conversation.getType());
                    bean.setUnmsgcount(conversation.getUnreadMsgCount());
                    bean.setAllmsgcount(conversation.getAllMsgCount());
                    bean.setEmMessage(last);
                    bean.setEmConversation(conversation);
                    bean.grouptype = bean.isGroup();
                    if (!TextUtils.isEmpty(meuser)) {
                        bean.target = ShareTokenUtils.getUserShield(getActivity(), meuser + bean.getUserid());
                    }
                    list.add(bean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.sort(list, new Comparator<ChatListBean>() {
            @Override
            public int compare(ChatListBean a, ChatListBean b) {
                boolean pa = pinned.contains(a.getUserid());
                if (pa != pinned.contains(b.getUserid())) {
                    return pa ? -1 : 1;
                }
                long ta = a.getEmMessage().getMsgTime();
                long tb = b.getEmMessage().getMsgTime();
                return ta == tb ? 0 : (ta > tb ? -1 : 1);
            }
        });
        dataBeans.clear();
        dataBeans.addAll(list);
        adapter.notifyDataSetChanged();
        tv_empty.setVisibility(dataBeans.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The text shown for the last message of a conversation.
     */
    private static String digest(EMMessage message, boolean notice) {
        if (message.getBooleanAttribute("jpzim_is_big_expression", false)
                || message.getBooleanAttribute("em_is_big_expression", false)) {
            return "[表情]";
        }
        if ("person".equals(message.getStringAttribute("type", ""))) {
            return "[名片]";
        }
        String prefix = "";
        if (message.getBooleanAttribute("is_voice_call", false)) {
            prefix = "[语音通话] ";
        } else if (message.getBooleanAttribute("is_video_call", false)) {
            prefix = "[视频通话] ";
        }
        switch (message.getType()) {
            case TXT:
                String text = ((EMTextMessageBody) message.getBody()).getMessage();
                text = AesUtils.I().decryptI(text);
                if (notice) {
                    try {
                        GroupNotifyBean bean = new Gson().fromJson(text, GroupNotifyBean.class);
                        if (bean != null && !TextUtils.isEmpty(bean.getMsg())) {
                            return TextUtils.isEmpty(bean.getGroup_name()) ? bean.getMsg()
                                    : bean.getGroup_name() + ":" + bean.getMsg();
                        }
                    } catch (Exception e) {
                        // plain text notice
                    }
                }
                return prefix + (text == null ? "" : text);
            case IMAGE:
                return "[图片]";
            case VIDEO:
                return "[视频]";
            case LOCATION:
                return "[位置]";
            case FILE:
                return "[文件]";
            default:
                return "[消息]";
        }
    }

    private static String formatTime(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        String pattern;
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            pattern = "MM-dd";
        } else {
            pattern = "yyyy-MM-dd";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private class ChatListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataBeans.size();
        }

        @Override
        public ChatListBean getItem(int position) {
            return dataBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_chatlist_item, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            bind(holder, getItem(position));
            return convertView;
        }

        private void bind(final Holder holder, ChatListBean bean) {
            final String id = bean.getUserid();
            holder.name.setTag(id);
            boolean notice = isNoticeAccount(id);
            if (notice) {
                holder.name.setText("群通知");
                holder.avatar.setImageResource(R.mipmap.ic_group_head);
            } else if (bean.isGroup()) {
                GroupListCacheInfo info = GroupListManager.getGroupInfo(id);
                RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_group_head)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                if (info != null) {
                    holder.name.setText(info.getGroup_name());
                    Glide.with(getActivity()).load(info.getGroup_portrait()).apply(options).into(holder.avatar);
                } else {
                    holder.name.setText(id);
                    holder.avatar.setImageResource(R.mipmap.ic_group_head);
                    GroupListManager.upGroupData(id, new UserWebManager.GroupCallback() {
                        @Override
                        public void onCompleted(GroupWebBean.DataBean data, String result) {
                            if (data != null && id.equals(holder.name.getTag()) && getActivity() != null) {
                                holder.name.setText(data.getGroup_name());
                                Glide.with(getActivity()).load(data.getGroup_portrait())
                                        .apply(new RequestOptions().placeholder(R.mipmap.ic_group_head))
                                        .into(holder.avatar);
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }
            } else {
                FriendsCacheInfo friend = FriendsCacheManager.getFromCache(id);
                UserCacheInfo user = friend == null ? UserCacheManager.get(id) : null;
                RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                if (friend != null) {
                    holder.name.setText(!TextUtils.isEmpty(friend.getUsername()) ? friend.getUsername()
                            : friend.getTarget_user_nickname());
                    Glide.with(getActivity()).load(friend.getPortrait()).apply(options).into(holder.avatar);
                } else if (user != null) {
                    holder.name.setText(user.getNickName());
                    Glide.with(getActivity()).load(user.getAvatarUrl()).apply(options).into(holder.avatar);
                } else {
                    EaseUserUtils.setUserNick(id, holder.name);
                    EaseUserUtils.setUserAvatar(getActivity(), id, holder.avatar);
                }
            }
            EMMessage last = bean.getEmMessage();
            holder.msg.setText(digest(last, notice));
            holder.time.setText(formatTime(last.getMsgTime()));
            holder.mute.setVisibility(bean.target ? View.VISIBLE : View.GONE);
            int unread = bean.getUnmsgcount();
            if (unread > 0) {
                holder.unread.setVisibility(View.VISIBLE);
                // A muted chat shows a dot without the number.
                holder.unread.setText(bean.target ? "" : (unread > 99 ? "99+" : String.valueOf(unread)));
            } else {
                holder.unread.setVisibility(View.GONE);
            }
        }
    }

    private static class Holder {
        ImageView avatar;
        TextView unread;
        TextView name;
        TextView time;
        TextView msg;
        TextView mute;

        Holder(View view) {
            avatar = view.findViewById(R.id.iv_chatlist_avatar);
            if (avatar instanceof EaseImageView) {
                ((EaseImageView) avatar).setShapeType(1);
            }
            unread = view.findViewById(R.id.tv_chatlist_unread);
            name = view.findViewById(R.id.tv_chatlist_name);
            time = view.findViewById(R.id.tv_chatlist_time);
            msg = view.findViewById(R.id.tv_chatlist_msg);
            mute = view.findViewById(R.id.tv_chatlist_mute);
        }
    }
}
