/*
 * Setup runs in this order: onCreate reads chatType, userId and groupidname from the arguments,
 * onCreateView takes the roaming flag, and initView finds the views. setUpView then opens the
 * conversation, initialises both lists and the input menu, and last sets viewReady. Every send
 * goes through sendMessage, which lets the helper add attributes, sets the group or chat-room type
 * and redraws the list on each status callback. The message listener is added in onResume and
 * removed in onStop and onDestroy, and its callbacks touch the views only once viewReady is true.
 * sendMessage treats chatType 2 as a group and 3 as a chat room; 1 is the default.
 */
package com.talnoria.jpzclim.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chatuidemo.cache.ExprCacheInfo;
import com.hyphenate.chatuidemo.cache.ExprCacheManager;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.hyphenate.chatuidemo.cache.UserCacheInfo;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.easeui.utils.AesUtils;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.EaseChatExtendMenu;
import com.hyphenate.easeui.widget.EaseChatInputMenu;
import com.hyphenate.easeui.widget.EaseChatMessageList;
import com.hyphenate.easeui.widget.EaseChatPrimaryMenu;
import com.hyphenate.easeui.widget.EaseChatStickerMenu;
import com.hyphenate.easeui.widget.EaseChatTitleBar;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowImage;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.util.PathUtil;
import com.talnoria.jpzclim.ApiConstValue;
import com.talnoria.jpzclim.Base.BaseFragment;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.activity.AddExpressionActivity;
import com.talnoria.jpzclim.activity.UserProfileXActivity;
import com.talnoria.jpzclim.activity.VideoActivity;
import com.talnoria.jpzclim.activity.VideoCameraActivity;
import com.talnoria.jpzclim.cache.ChatImageCacheUtil;
import com.talnoria.jpzclim.cache.GroupCacheUtil;
import com.talnoria.jpzclim.dialog.DownLoadDialog;
import com.talnoria.jpzclim.utils.ThreadTool;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The chat screen (single chat, group or chat room) that ChatclFragment builds on: title bar,
 * message list (plus a second list with the messages of the members the user focuses on, over
 * the main one), and the input menu with its "+" items and sticker panel. Text is sent
 * encrypted (AesUtils); pictures, camera shots, videos, files, locations, voice and stickers are
 * sent as their message types. Incoming messages of this conversation refresh the list and are
 * marked read. A long press on a bubble hands the message to the helper (contextMenuMessage keeps
 * it for the answer of the context menu).
 */
public abstract class BaseChatXFragment extends BaseFragment implements EMMessageListener {

    /** What the concrete chat screen adds. */
    public interface BaseChatXFragmentHelper {
        void onSetMessageAttributes(EMMessage message);

        void onEnterToChatDetails();

        void onAvatarClick(EMMessage message);

        void onAvatarLongClick(String username);

        boolean onMessageBubbleClick(EMMessage message);

        void onMessageBubbleLongClick(EMMessage message);

        boolean onExtendMenuItemClick(int itemId, View view);

        EaseCustomChatRowProvider onSetCustomChatRowProvider();

        /** Run after one of the user's own messages has been sent. */
        void onMyMessage();
    }

    /**
     * Ids of the built-in "+" items. A helper that returns true from onExtendMenuItemClick takes
     * the click before onOwnMenuItem sees it.
     */
    private static final int ITEM_TAKE_PICTURE = 1;
    private static final int ITEM_PICTURE = 2;
    private static final int ITEM_SELECT_VIDEO = 11;
    /**
     * Request codes for onActivityResult and the audio permission request. They are unrelated to
     * the ITEM_* ids, even where the numbers match.
     */
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_LOCAL = 3;
    private static final int REQUEST_CODE_AUDIO = 4;
    /**
     * The number of older messages each pull-to-refresh loads from the local database.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * One gap serves both sides: at most one typing CMD is sent per 5000 ms, and a received one
     * shows the typing title for 5000 ms.
     */
    private static final long TYPING_GAP = 5000;
    private static final String TYPING_BEGIN = "TypingBegin";

    protected int chatType = 1;
    protected String toChatUsername;
    protected String groupidname;
    protected boolean isRoaming;
    protected EaseChatTitleBar titleBar;
    protected EaseChatMessageList messageList;
    protected EaseChatMessageList message_list_top;
    protected View fr_msg_top;
    protected EaseChatInputMenu inputMenu;
    protected EaseChatExtendMenu.EaseChatExtendMenuItemClickListener extendMenuItemClickListener;
    protected EMConversation conversation;
    protected EMMessage contextMenuMessage;
    protected ClipboardManager clipboard;
    protected BaseChatXFragmentHelper chatFragmentHelper;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * User ids whose messages the top list shows. onFocusListInit fills it and the top list's
     * filter reads it.
     */
    private final Set<String> focusUserIds = new HashSet<>();
    /**
     * Set at the end of setUpView. onResume and the listener callbacks skip all list work until
     * then, so they never touch lists that are not yet initialised.
     */
    private boolean viewReady;
    private long lastTypingSent;
    /**
     * The title to restore when the typing hint ends. null means no hint is showing, which keeps a
     * second hint from saving the hint text as the title.
     */
    private String titleBeforeTyping;
    private MediaRecorder recorder;
    private File voiceFile;
    private long voiceStart;
    /**
     * Restores the saved title and clears it. It runs TYPING_GAP after the last typing CMD, or at
     * once when a message of this chat arrives.
     */
    private final Runnable endTyping = new Runnable() {
        @Override
        public void run() {
            if (titleBeforeTyping != null && titleBar != null) {
                titleBar.setTitle(titleBeforeTyping);
            }
            titleBeforeTyping = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            chatType = args.getInt("chatType", 1);
            toChatUsername = args.getString("userId");
            groupidname = args.getString("groupidname");
        }
        // Kept non-null because ofThisChat and the equals checks call methods on it.
        if (toChatUsername == null) {
            toChatUsername = "";
        }
    }

    /**
     * @param roaming whether the history comes from the server (message roaming)
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, boolean roaming) {
        isRoaming = roaming;
        return inflater.inflate(R.layout.chat_x_fragment, container, false);
    }

    @Override
    protected void initView() {
        View root = getView();
        titleBar = root.findViewById(R.id.chat_x_title_bar);
        messageList = root.findViewById(R.id.chat_x_message_list);
        message_list_top = root.findViewById(R.id.chat_x_message_list_top);
        fr_msg_top = root.findViewById(R.id.chat_x_fr_msg_top);
        inputMenu = root.findViewById(R.id.chat_x_input_menu);
        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        extendMenuItemClickListener = new EaseChatExtendMenu.EaseChatExtendMenuItemClickListener() {
            @Override
            public void onClick(int itemId, View view) {
                // The helper gets the first look. Only when it returns false do the built-in
                // camera and picture items run.
                if (chatFragmentHelper != null && chatFragmentHelper.onExtendMenuItemClick(itemId, view)) {
                    return;
                }
                onOwnMenuItem(itemId);
            }
        };
    }

    @Override
    protected void setUpView() {
        if (!TextUtils.isEmpty(groupidname)) {
            titleBar.setTitle(groupidname);
        }
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatFragmentHelper != null) {
                    chatFragmentHelper.onEnterToChatDetails();
                }
                // A single chat also opens the peer's profile, except when the peer is the admin
                // account in ApiConstValue.userAdminid.
                if (chatType == 1 && !ApiConstValue.userAdminid.equals(toChatUsername)) {
                    UserProfileXActivity.launch(getActivity(), toChatUsername);
                }
            }
        });

        // The true flag creates the conversation if it does not exist yet, so conversation is
        // usable from here on.
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername,
                EaseCommonUtils.getConversationType(chatType), true);
        conversation.markAllMessagesAsRead();
        EaseCustomChatRowProvider provider = chatFragmentHelper != null ? chatFragmentHelper.onSetCustomChatRowProvider() : null;
        messageList.init(toChatUsername, chatType, provider);
        messageList.setItemClickListener(new ListClickListener(false));
        messageList.getSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMoreMessages();
            }
        });
        // The top list shows the same conversation but keeps only messages whose sender is in
        // focusUserIds. It has no paging and stays hidden until onFocusListInit finds a focus
        // user.
        message_list_top.setMessageFilter(new EaseChatMessageList.MessageFilter() {
            @Override
            public boolean accept(EMMessage message) {
                return focusUserIds.contains(message.getFrom());
            }
        });
        message_list_top.init(toChatUsername, chatType, provider);
        message_list_top.setItemClickListener(new ListClickListener(true));
        message_list_top.getSwipeRefreshLayout().setEnabled(false);
        fr_msg_top.setVisibility(View.GONE);

        registerExtendMenuItem();
        inputMenu.setChatInputMenuListener(new EaseChatInputMenu.ChatInputMenuListener() {
            @Override
            public void onSendMessage(String content) {
                sendTextMessage(content);
            }

            @Override
            public void onStickerClicked(EaseChatStickerMenu.Sticker sticker) {
                sendBigExpressionMessage(sticker.bigUrl);
            }

            @Override
            public void onAddStickerClicked() {
                startActivityForResult(new Intent(getActivity(), AddExpressionActivity.class),
                        AddExpressionActivity.REQUEST_CODE_EXPRESSION);
            }

            @Override
            public boolean onPressToSpeakBtnTouch(View v, MotionEvent event) {
                return onSpeakTouch(event);
            }
        });
        // turnOnTyping returns false here, so only a subclass that overrides it gets typing hints.
        // The watcher reacts only to inserted characters (count > 0), not to deletions.
        if (turnOnTyping() && chatType == 1) {
            inputMenu.getPrimaryMenu().getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (count > 0) {
                        sendTypingBegin();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        updateStickers();
        viewReady = true;
    }

    public void setChatFragmentHelper(BaseChatXFragmentHelper chatFragmentHelper) {
        this.chatFragmentHelper = chatFragmentHelper;
    }

    /** Whether to tell the peer (single chat) that the user is typing. */
    protected boolean turnOnTyping() {
        return false;
    }

    /** The "+" items of every chat: camera, picture, video. */
    protected void registerExtendMenuItem() {
        inputMenu.registerExtendMenuItem(R.string.chat_x_attach_take_pic, android.R.drawable.ic_menu_camera,
                ITEM_TAKE_PICTURE, extendMenuItemClickListener);
        inputMenu.registerExtendMenuItem(R.string.chat_x_attach_picture, android.R.drawable.ic_menu_gallery,
                ITEM_PICTURE, extendMenuItemClickListener);
        inputMenu.registerExtendMenuItem(R.string.chat_x_attach_video, android.R.drawable.ic_media_play,
                ITEM_SELECT_VIDEO, extendMenuItemClickListener);
    }

    /**
     * Muted means the primary menu reports isOpenGroup and GroupCacheUtil does not report the user
     * as admin.
     */
    private boolean isMuted() {
        return ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).isOpenGroup() && !GroupCacheUtil.I().isAdmin();
    }

    private void onOwnMenuItem(int itemId) {
        // ITEM_SELECT_VIDEO and any other id end here with no action, unless the helper has
        // already handled them.
        if (itemId != ITEM_TAKE_PICTURE && itemId != ITEM_PICTURE) {
            return;
        }
        if (isMuted()) {
            inputMenu.hideExtendMenuContainer();
            showToast("您现在被禁言了");
            return;
        }
        if (itemId == ITEM_TAKE_PICTURE) {
            // For this request, onActivityResult treats result 61 as a photo path and result 62 as
            // a video with a thumbnail and duration.
            startActivityForResult(new Intent(getActivity(), VideoCameraActivity.class), REQUEST_CODE_CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_LOCAL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume adds the listener again and marks read the messages that arrived while
        // stopped, since onStop had removed the listener.
        EMClient.getInstance().chatManager().addMessageListener(this);
        if (viewReady) {
            conversation.markAllMessagesAsRead();
            messageList.refresh();
            message_list_top.refresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Messages that arrive while the screen is stopped are not marked read or drawn here.
        EMClient.getInstance().chatManager().removeMessageListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EMClient.getInstance().chatManager().removeMessageListener(this);
        // Drops the pending typing restore and any posted UI work, so nothing runs against the
        // destroyed views.
        uiHandler.removeCallbacksAndMessages(null);
        // A recording still running when the screen is destroyed is stopped and its file deleted,
        // without sending.
        stopRecording(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AddExpressionActivity.REQUEST_CODE_EXPRESSION) {
            updateStickers();
        } else if (requestCode == REQUEST_CODE_CAMERA && data != null) {
            if (resultCode == 61) {
                String path = data.getStringExtra("path");
                if (!TextUtils.isEmpty(path)) {
                    sendImageMessage(path);
                }
            } else if (resultCode == 62) {
                String path = data.getStringExtra("path");
                long ms = 0;
                try {
                    ms = Long.parseLong(data.getStringExtra("time"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(path)) {
                    // The duration in ms is rounded up to whole seconds: 1500 ms gives
                    // (1500+999)/1000 = 2. A missing or unparsable "time" gives 0.
                    sendVideoMessage(path, data.getStringExtra("image"), (int) ((ms + 999) / 1000));
                }
            }
        } else if (requestCode == REQUEST_CODE_LOCAL && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The picked picture is turned into a local file path before it is sent; null means it
            // could not be read.
            String path = pathOf(data.getData());
            if (path != null) {
                sendImageMessage(path);
            } else {
                showToast("找不到图片");
            }
        }
    }

    // ------------------------------------------------------------------ back, history, focus list

    /** Closes an open panel, else leaves the chat (and a chat room). */
    public void onBackPressed() {
        // The screen finishes only when inputMenu.onBackPressed returns true; otherwise the press
        // only closed a panel.
        if (inputMenu == null || inputMenu.onBackPressed()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            // A chat room is left on exit, while groups and single chats stay joined.
            if (chatType == 3) {
                EMClient.getInstance().chatroomManager().leaveChatRoom(toChatUsername);
            }
        }
    }

    /** Clears this conversation's messages. */
    public void emptyHistory() {
        if (conversation != null) {
            conversation.clearAllMessages();
        }
        messageList.refresh();
        message_list_top.refresh();
    }

    /** Shows, over the chat, the messages of the members the user focuses on (none: hidden). */
    public void onFocusListInit(List<GroupWebBean.FocusBean> focusList) {
        focusUserIds.clear();
        if (focusList != null) {
            for (GroupWebBean.FocusBean bean : focusList) {
                if (!TextUtils.isEmpty(bean.getTarget_user_id())) {
                    focusUserIds.add(bean.getTarget_user_id());
                }
            }
        }
        // A copy of the list goes to the cache, so later changes to the caller's list do not reach
        // it.
        ChatImageCacheUtil.I().setFocusBeans(focusList == null ? null : new ArrayList<>(focusList));
        fr_msg_top.setVisibility(focusUserIds.isEmpty() ? View.GONE : View.VISIBLE);
        message_list_top.refreshSelectLast();
    }

    private void loadMoreMessages() {
        // The oldest shown message is the anchor, and up to PAGE_SIZE messages older than it are
        // loaded. With nothing shown the anchor is null.
        final List<EMMessage> shown = conversation.getAllMessages();
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                // With roaming, all conversations are reloaded first, on the worker thread.
                if (isRoaming) {
                    EMClient.getInstance().chatManager().loadAllConversations();
                }
                final List<EMMessage> older = conversation.loadMoreMsgFromDB(
                        shown.isEmpty() ? null : shown.get(0).getMsgId(), PAGE_SIZE);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        messageList.getSwipeRefreshLayout().setRefreshing(false);
                        if (older.isEmpty()) {
                            showToast("没有更多的消息了");
                        } else {
                            // Scrolls to the last of the newly loaded older messages: 20 loaded
                            // puts position 19 in view, just above the previous top.
                            messageList.refreshSeekTo(older.size() - 1);
                        }
                    }
                });
            }
        });
    }

    // ------------------------------------------------------------------ stickers and @

    /** Reloads the sticker panel from the sticker cache. */
    public void updateStickers() {
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                // The cache is read off the main thread. The panel is only updated on uiHandler,
                // and skipped if the input menu is gone.
                List<ExprCacheInfo> all = ExprCacheManager.getAll();
                final List<EaseChatStickerMenu.Sticker> stickers = new ArrayList<>();
                if (all != null) {
                    for (ExprCacheInfo info : all) {
                        stickers.add(new EaseChatStickerMenu.Sticker(info.getEmojId(), info.getImghttp(), info.getImgbighttp()));
                    }
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (inputMenu != null) {
                            inputMenu.setStickers(stickers);
                        }
                    }
                });
            }
        });
    }

    /** Puts "@name " for a group member (by user id) into the input. */
    public void inputAtUsername(String username) {
        // Works only in groups, and never for an empty id or the user's own id.
        if (chatType != 2 || TextUtils.isEmpty(username) || username.equals(EMClient.getInstance().getCurrentUser())) {
            return;
        }
        // Names are looked up in order: the group's @ name, then the cached nickname, then the raw
        // user id.
        String name = GroupCacheUtil.I().getGroupUserAtInfo(toChatUsername, username);
        if (TextUtils.isEmpty(name)) {
            UserCacheInfo info = UserCacheManager.get(username);
            name = info != null ? info.getNickName() : null;
        }
        insertAt(TextUtils.isEmpty(name) ? username : name);
    }

    /**
     * Keeps the member picked in the @ list for the @ list of the message; the chat's AitManager
     * writes the "@name" into the input.
     */
    public void inputAtUsername(String username, String userid) {
        if (TextUtils.isEmpty(username)) {
            return;
        }
        if (!TextUtils.isEmpty(userid)) {
            GroupCacheUtil.I().addAtUser(userid);
        }
    }

    private void insertAt(String name) {
        EditText editText = inputMenu.getPrimaryMenu().getEditText();
        Editable text = editText.getEditableText();
        int pos = editText.getSelectionStart();
        // A selection outside the text, such as -1 when there is none, puts the insert at the end.
        if (pos < 0 || pos > text.length()) {
            pos = text.length();
        }
        // If the character before the cursor is already '@', only the name and a space are added,
        // so "hi @" with name Bo becomes "hi @Bo ". Otherwise "@Bo " is inserted.
        String insert = (pos > 0 && text.charAt(pos - 1) == '@') ? name + " " : "@" + name + " ";
        text.insert(pos, insert);
        editText.requestFocus();
    }

    // ------------------------------------------------------------------ sending

    protected void sendTextMessage(String content) {
        // Blank or whitespace-only text is dropped without a toast.
        if (content == null || TextUtils.isEmpty(content.trim())) {
            return;
        }
        EMMessage message = EMMessage.createTxtSendMessage(AesUtils.I().encryptI(content), toChatUsername);
        if (chatType == 2) {
            // In groups, a true getGroupAdminBean(content) sends the message as @all with
            // em_at_list "ALL". Otherwise the collected @ users go out as a JSON array, and no
            // attribute is set when there are none.
            if (GroupCacheUtil.I().getGroupAdminBean(content)) {
                message.setAttribute("em_at_list", "ALL");
            } else {
                List<String> at = GroupCacheUtil.I().getAtUsers(content);
                if (at != null && !at.isEmpty()) {
                    message.setAttribute("em_at_list", new JSONArray(at));
                }
            }
        }
        sendMessage(message);
    }

    protected void sendBigExpressionMessage(String path) {
        // Unlike the other send methods here, stickers check the mute state before sending.
        if (isMuted()) {
            showToast("您现在被禁言了");
            return;
        }
        sendMessage(EaseCommonUtils.createExprXMessage(toChatUsername, "[动画表情]", path));
    }

    protected void sendImageMessage(String imagePath) {
        sendMessage(EMMessage.createImageSendMessage(imagePath, false, toChatUsername));
    }

    protected void sendVoiceMessage(String filePath, int length) {
        sendMessage(EMMessage.createVoiceSendMessage(filePath, length, toChatUsername));
    }

    public void sendLocationMessage(double latitude, double longitude, String locationAddress) {
        sendMessage(EMMessage.createLocationSendMessage(latitude, longitude, locationAddress, toChatUsername));
    }

    public void sendVideoMessage(String videoPath, String thumbPath, int videoLength) {
        sendMessage(EMMessage.createVideoSendMessage(videoPath, thumbPath, videoLength, toChatUsername));
    }

    public void sendFileByUri(Uri uri) {
        String path = pathOf(uri);
        if (path == null || !new File(path).exists()) {
            showToast("文件不存在");
            return;
        }
        sendMessage(EMMessage.createFileSendMessage(path, toChatUsername));
    }

    /**
     * The helper's attributes and the chat type must be set before the message is handed to the
     * SDK, because they travel with it.
     */
    protected void sendMessage(EMMessage message) {
        if (message == null) {
            return;
        }
        if (chatFragmentHelper != null) {
            chatFragmentHelper.onSetMessageAttributes(message);
        }
        if (chatType == 2) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (chatType == 3) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        // Each status callback redraws the list so the bubble shows progress, failure or the sent
        // state. onMyMessage runs on the main thread, and only while the fragment is still added.
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                messageList.refresh();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (chatFragmentHelper != null && isAdded()) {
                            chatFragmentHelper.onMyMessage();
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                messageList.refresh();
            }

            @Override
            public void onProgress(int progress, String status) {
                messageList.refresh();
            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
        // Scrolls to the new bubble right after queuing, before any status callback arrives.
        messageList.refreshSelectLast();
    }

    private void resendMessage(EMMessage message) {
        // Setting the status back to CREATE lets a failed message go through sendMessage again
        // with the same id and body.
        message.setStatus(EMMessage.Status.CREATE);
        sendMessage(message);
    }

    /** A local path for a picked content uri (content is copied into the app's cache). */
    private String pathOf(Uri uri) {
        // file: uris already name a local path. Any other uri is copied into the cache.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // This name is used when the provider gives no display name.
        String name = "file" + System.currentTimeMillis();
        try {
            Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    // getName keeps only the last path segment of the display name, so the copy
                    // always lands directly in the chat_x folder.
                    name = new File(cursor.getString(0)).getName();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File dir = new File(getActivity().getCacheDir(), "chat_x");
        dir.mkdirs();
        // The millisecond prefix keeps two picks with the same display name apart.
        File out = new File(dir, System.currentTimeMillis() + "_" + name);
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read signals the end of the stream.
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            os.close();
            in.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null, and each caller shows its own toast.
            return null;
        }
    }

    // ------------------------------------------------------------------ voice

    private boolean onSpeakTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Without the microphone permission the press only asks for it and returns false,
                // so no recording starts. The user presses again after granting.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_AUDIO);
                    return false;
                }
                startRecording();
                return true;
            case MotionEvent.ACTION_UP:
                // Lifting the finger sends the clip, while a cancelled gesture discards it.
                stopRecording(true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopRecording(false);
                return true;
            default:
                return true;
        }
    }

    private void startRecording() {
        // Any leftover recording is stopped first without sending, so only one MediaRecorder
        // exists at a time.
        stopRecording(false);
        try {
            voiceFile = new File(PathUtil.getInstance().getVoicePath(), "voice" + System.currentTimeMillis() + ".amr");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            voiceStart = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing recorder makes the next stopRecording return at once.
            recorder = null;
            showToast("录音失败");
        }
    }

    private void stopRecording(boolean send) {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
            // When stop throws, the clip is discarded instead of sent.
            send = false;
        }
        recorder.release();
        recorder = null;
        // Whole seconds, rounded down: 1900 ms gives 1 and is sent, while 900 ms gives 0 and is
        // deleted with the too-short toast.
        int seconds = (int) ((System.currentTimeMillis() - voiceStart) / 1000);
        if (send && seconds >= 1 && voiceFile.exists()) {
            sendVoiceMessage(voiceFile.getAbsolutePath(), seconds);
        } else {
            if (send) {
                showToast("录音时间太短");
            }
            // Every clip that is not sent is deleted, whether the stop failed, the gesture was
            // cancelled or the clip was too short.
            voiceFile.delete();
        }
    }

    // ------------------------------------------------------------------ typing

    private void sendTypingBegin() {
        long now = System.currentTimeMillis();
        // With the last CMD sent at 0 s, keystrokes at 2 s and 4 s send nothing, and one at 6 s
        // sends again.
        if (now - lastTypingSent < TYPING_GAP) {
            return;
        }
        lastTypingSent = now;
        EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmd.addBody(new EMCmdMessageBody(TYPING_BEGIN));
        // The "type" attribute is what onCmdMessageReceived checks on the receiving side; the body
        // action carries the same text.
        cmd.setAttribute("type", TYPING_BEGIN);
        cmd.setTo(toChatUsername);
        EMClient.getInstance().chatManager().sendMessage(cmd);
    }

    private void showTyping() {
        // Only the first hint saves the title, so repeated typing CMDs keep the real title for the
        // restore.
        if (titleBeforeTyping == null) {
            titleBeforeTyping = titleBar.getTitle();
        }
        titleBar.setTitle("对方正在输入...");
        // Each new typing CMD restarts the 5000 ms timer.
        uiHandler.removeCallbacks(endTyping);
        uiHandler.postDelayed(endTyping, TYPING_GAP);
    }

    // ------------------------------------------------------------------ message listener

    private boolean ofThisChat(EMMessage message) {
        // A message belongs here when its conversation id equals toChatUsername.
        return toChatUsername.equals(message.conversationId());
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        boolean mine = false;
        for (EMMessage message : messages) {
            if (ofThisChat(message)) {
                mine = true;
                conversation.markMessageAsRead(message.getMsgId());
            }
        }
        // A real message from this chat ends the typing hint at once and scrolls both lists to the
        // newest message.
        if (mine && viewReady) {
            uiHandler.removeCallbacks(endTyping);
            endTyping.run();
            messageList.refreshSelectLast();
            message_list_top.refreshSelectLast();
        }
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {
        for (EMMessage message : messages) {
            // Typing hints count only in a single chat and only from the peer. CMDs from any
            // sender still redraw both lists below.
            if (chatType == 1 && TYPING_BEGIN.equals(message.getStringAttribute("type", ""))
                    && toChatUsername.equals(message.getFrom()) && viewReady) {
                showTyping();
            }
        }
        if (viewReady) {
            messageList.refresh();
            message_list_top.refresh();
        }
    }

    @Override
    public void onMessageRead(List<EMMessage> messages) {
        if (viewReady) {
            messageList.refresh();
        }
    }

    @Override
    public void onMessageDelivered(List<EMMessage> messages) {
        if (viewReady) {
            messageList.refresh();
        }
    }

    @Override
    public void onMessageRecalled(List<EMMessage> messages) {
        if (viewReady) {
            messageList.refresh();
            message_list_top.refresh();
        }
    }

    @Override
    public void onMessageChanged(EMMessage message, Object change) {
        if (viewReady) {
            messageList.refresh();
        }
    }

    // ------------------------------------------------------------------ list clicks

    private class ListClickListener implements EaseChatMessageList.MessageListItemClickListener {
        /**
         * true for the top (focus) list, and passed on so the picture viewer knows which list was
         * clicked.
         */
        private final boolean top;

        ListClickListener(boolean top) {
            this.top = top;
        }

        @Override
        public boolean onBubbleClick(EMMessage message) {
            // The helper may take any bubble click. Otherwise images, videos and files open here,
            // and other types report the click as not handled.
            if (chatFragmentHelper != null && chatFragmentHelper.onMessageBubbleClick(message)) {
                return true;
            }
            switch (message.getType()) {
                case IMAGE:
                    showImages(message, top);
                    return true;
                case VIDEO:
                    playVideo(message);
                    return true;
                case FILE:
                    openFile(message);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onBubbleLongClick(EMMessage message) {
            // Kept so the answer of the helper's context menu can act on this message.
            contextMenuMessage = message;
            if (chatFragmentHelper != null) {
                chatFragmentHelper.onMessageBubbleLongClick(message);
            }
        }

        @Override
        public void onUserAvatarClick(EMMessage message) {
            if (chatFragmentHelper != null) {
                chatFragmentHelper.onAvatarClick(message);
            }
        }

        @Override
        public void onUserAvatarLongClick(String username) {
            if (chatFragmentHelper != null) {
                chatFragmentHelper.onAvatarLongClick(username);
            }
        }

        @Override
        public void onResendClick(EMMessage message) {
            resendMessage(message);
        }
    }

    /** The conversation's pictures full screen, swiping from the clicked one. */
    private void showImages(EMMessage message, boolean top) {
        // The top flag is given to the cache before init and getImages are called.
        ChatImageCacheUtil.I().setTop(top);
        ChatImageCacheUtil.I().init();
        List<EMMessage> images = ChatImageCacheUtil.I().getImages();
        int index = 0;
        try {
            // If the index lookup fails, index stays 0 and the viewer opens on the first picture.
            index = ChatImageCacheUtil.I().getImageNum(message.localTime(), ((EMImageMessageBody) message.getBody()).getLocalUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no cached pictures the viewer shows only the clicked message.
        if (images == null || images.isEmpty()) {
            images = new ArrayList<>();
            images.add(message);
            index = 0;
        }
        // The pager works on its own copy, so its page count stays fixed while the dialog is open.
        final List<EMMessage> shown = new ArrayList<>(images);
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ViewPager pager = new ViewPager(getActivity());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return shown.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                EMImageMessageBody body = (EMImageMessageBody) shown.get(position).getBody();
                Glide.with(container.getContext())
                        .load(EaseChatRowImage.source(body.getLocalUrl(), null, body.getRemoteUrl(), body.thumbnailLocalPath()))
                        .into(image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Pages are plain ImageViews, made on demand and removed in destroyItem. A tap on
                // any page closes the viewer.
                container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The start page is clamped to the last one: index 7 with 5 pictures opens page 4.
        pager.setCurrentItem(Math.min(index, shown.size() - 1));
        dialog.setContentView(pager);
        dialog.show();
    }

    private void playVideo(EMMessage message) {
        final EMVideoMessageBody body = (EMVideoMessageBody) message.getBody();
        // A video that is already downloaded plays at once. Otherwise DownLoadDialog fetches it,
        // and playback starts only if the returned path exists.
        if (body.getLocalUrl() != null && new File(body.getLocalUrl()).exists()) {
            VideoActivity.launch(getActivity(), body.getLocalUrl(), body.getLocalThumb(), body.getThumbnailUrl());
            return;
        }
        DownLoadDialog dialog = new DownLoadDialog(getActivity(), message);
        dialog.setClicklistener(new DownLoadDialog.OnListener() {
            @Override
            public void doConfirm(String path) {
                if (path != null && new File(path).exists() && getActivity() != null) {
                    VideoActivity.launch(getActivity(), path, body.getLocalThumb(), body.getThumbnailUrl());
                }
            }

            @Override
            public void doCancel() {
                showToast("已取消下载");
            }
        });
        dialog.show();
    }

    private void openFile(final EMMessage message) {
        final EMNormalFileMessageBody body = (EMNormalFileMessageBody) message.getBody();
        if (body.getLocalUrl() != null && new File(body.getLocalUrl()).exists()) {
            viewFile(new File(body.getLocalUrl()));
            return;
        }
        showToast("正在下载文件...");
        // downloadAttachment reports through the message's status callback, so the callback is set
        // before the download starts.
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread and only while the fragment is still added,
                        // since the download may finish after the user has left.
                        if (isAdded() && body.getLocalUrl() != null) {
                            viewFile(new File(body.getLocalUrl()));
                        }
                    }
                });
            }

            @Override
            public void onError(int code, final String error) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast("下载失败");
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
                messageList.refresh();
            }
        });
        EMClient.getInstance().chatManager().downloadAttachment(message);
    }

    private void viewFile(File file) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        try {
            // The file is passed through the app's FileProvider authority with read permission, so
            // the viewer app can open it through a content uri.
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.talnoria.jpzclim.provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime == null ? "*/*" : mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Raised when no installed app handles this MIME type.
            showToast("没有可以打开该文件的应用");
        } catch (Exception e) {
            e.printStackTrace();
            showToast("无法打开文件");
        }
    }
}
