/*
 * Runs a chat screen for one-to-one conversations, groups and chat rooms on top of
 * BaseChatXFragment, and registers itself as that base class's helper so that message clicks,
 * extend-menu taps and outgoing-message hooks land here. In group mode (chatType 2), setUpView
 * registers a permission-guarded broadcast receiver and schedules update. The HTTP group-detail
 * reply fills groupAdminBean and then, through updateUser, groupdataBean; both are mirrored into
 * GroupCacheUtil and decide which input-menu state EaseChatPrimaryMenu is put in. Long-press menu
 * choices come back through onActivityResult to copy, delete, recall, forward or save a sticker,
 * and deletes and recalls also send CMD messages so the other side drops the message. onDestroy
 * unregisters the receiver that setUpView registered.
 */
package com.talnoria.jpzclim.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.ExprCacheManager;
import com.hyphenate.chatuidemo.cache.GroupCacheInfo;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.hyphenate.chatuidemo.cache.UserCacheInfo;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.conference.ConferenceActivity;
import com.hyphenate.chatuidemo.conference.LiveActivity;
import com.hyphenate.chatuidemo.domain.RobotUser;
import com.hyphenate.chatuidemo.ui.ChatRoomDetailsActivity;
import com.hyphenate.chatuidemo.ui.ContextMenuActivity;
import com.hyphenate.chatuidemo.ui.ForwardMessageActivity;
import com.hyphenate.chatuidemo.ui.ImageGridActivity;
import com.hyphenate.chatuidemo.ui.VideoNewCallHXActivity;
import com.hyphenate.chatuidemo.ui.VoiceNewCallHXActivity;
import com.hyphenate.chatuidemo.widget.ChatRowConferenceInvitePresenter;
import com.hyphenate.chatuidemo.widget.ChatRowLivePresenter;
import com.hyphenate.chatuidemo.widget.EaseChatRecallPresenter;
import com.hyphenate.chatuidemo.widget.EaseChatVoiceCallPresenter;
import com.hyphenate.easeui.model.EaseDingMessageHelper;
import com.hyphenate.easeui.ui.EaseDingMsgSendActivity;
import com.hyphenate.easeui.utils.AesUtils;
import com.hyphenate.easeui.widget.EaseChatPrimaryMenu;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;
import com.hyphenate.util.EMLog;
import com.hyphenate.util.EasyUtils;
import com.hyphenate.util.PathUtil;
import com.talnoria.jpzclim.ApiConstValue;
import com.talnoria.jpzclim.MainXActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.activity.BaiduMapXActivity;
import com.talnoria.jpzclim.activity.GroupDetailsXActivity;
import com.talnoria.jpzclim.activity.GroupProfileXActivity;
import com.talnoria.jpzclim.activity.UserDetaXActivity;
import com.talnoria.jpzclim.activity.UserProfileXActivity;
import com.talnoria.jpzclim.bean.ExprBigBean;
import com.talnoria.jpzclim.bean.GroupUserBean;
import com.talnoria.jpzclim.cache.ChatImageCacheUtil;
import com.talnoria.jpzclim.cache.GroupCacheUtil;
import com.talnoria.jpzclim.dialog.DeleMsgDialog;
import com.talnoria.jpzclim.dialog.DouDialog;
import com.talnoria.jpzclim.dialog.PublicDialog;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.utils.ait.AitContactType;
import com.talnoria.jpzclim.utils.ait.AitManager;
import com.talnoria.jpzclim.utils.ait.AitTextChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class ChatclFragment extends BaseChatXFragment implements BaseChatXFragment.BaseChatXFragmentHelper {

    /**
     * Log tag for this class's LogUtils and EMLog calls; its text is the base class name, so these
     * logs appear under that tag.
     */
    private static final String TAG = "BaseChatXFragment";

    /**
     * Extend-menu item ids: each is passed as the id when an item is registered and matched again
     * in the switch of onExtendMenuItemClick, so each value must stay unique among the items of
     * one menu.
     */
    private static final int ITEM_VIDEO = 11;
    private static final int ITEM_FILE = 12;
    private static final int ITEM_VOICE_CALL = 13;
    private static final int ITEM_VIDEO_CALL = 14;
    private static final int ITEM_CONFERENCE_CALL = 15;
    private static final int ITEM_LIVE = 16;
    private static final int ITEM_LOCATION = 17;
    private static final int ITEM_DOU = 18;

    /**
     * Request codes for startActivityForResult. They reuse the numbers 11 to 15 of the item ids,
     * which never meet them in a comparison. onActivityResult also handles the literal codes 1
     * (location picker) and 666 (group member profile), and code 4 starts the ding-message screen,
     * so new codes must avoid those values.
     */
    private static final int REQUEST_CODE_SELECT_VIDEO = 11;
    private static final int REQUEST_CODE_SELECT_FILE = 12;
    private static final int REQUEST_CODE_GROUP_DETAIL = 13;
    private static final int REQUEST_CODE_CONTEXT_MENU = 14;
    /**
     * Public so other screens can use it; its result is read only under RESULT_OK, and it updates
     * both the base @ insertion and mManager.
     */
    public static final int REQUEST_CODE_SELECT_AT_USER = 15;

    /**
     * Custom row type ids returned by CustomChatRowProvider.getCustomChatRowType; each stays
     * between 1 and the count of 14 it reports, while 0 is what it returns for messages that get
     * no custom row.
     */
    private static final int MESSAGE_TYPE_SENT_VOICE_CALL = 1;
    private static final int MESSAGE_TYPE_RECV_VOICE_CALL = 2;
    private static final int MESSAGE_TYPE_SENT_VIDEO_CALL = 3;
    private static final int MESSAGE_TYPE_RECV_VIDEO_CALL = 4;
    private static final int MESSAGE_TYPE_CONFERENCE_INVITE = 5;
    private static final int MESSAGE_TYPE_LIVE_INVITE = 6;

    /**
     * Recall rows take type 9. Both recall attribute flags map here, and so do the nudge
     * notifications, which carry em_recall.
     */
    private static final int MESSAGE_TYPE_RECALL = 9;
    /**
     * 正在群内聊天
     */
    public static final String chatGroup = "GroupChat.MSG";
    /**
     * 更新空聊天
     */
    public static final String chatGroupEmptyHistory = "GroupChat.EmptyHistory";
    /**
     * 返回会话界面刷新
     */
    public static final String chatGroupUpData = "GroupChat.UPDATA";
    /**
     * 更新会话界面,no会重新拉取群信息
     */
    public static final String chatupdateGroup = "GroupChat.UPDATEMSG";
    /**
     * 更新自己的会话界面
     */
    public static final String chatupdateMy = "GroupChat.UPDATEMYMSG";
    /**
     * 更换管理员
     */
    public static final String chatGroupAdmin = "GroupChat.Admin";
    /**
     * Broadcast action that makes the group receiver re-fetch group details after a 100 ms delay
     * with isList false, so member status is not requested again.
     */
    public static final String chatupdateFocus = "GroupChat.Focus";

    /**
     * 禁言或设置管理
     */
    public static final String chatGroupUser = "GroupChat.SHIELD";
    /**
     * Signature permission (declared in the manifest) a sender must hold: only this app reaches the receivers that ask for it
     */
    public static final String chatPermission = "com.talnoria.jpzclim.permission.CHAT_BROADCAST";
    /**
     * Built by registerMessageReceiver during setUpView, in its group or non-group variant by
     * chatType; onDestroy unregisters it and swallows the error if registration never happened.
     */
    private BroadcastReceiver chatReceiver;
    /**
     * The current user's id, read in setUpView. It starts as "" so the equals calls in the
     * receivers do not hit null before then, and the receivers and recallMsg re-read it while it
     * is still empty.
     */
    private String usernameid = "";
    /**
     * True only for chatType 1 when the peer is in the robot list; onSetMessageAttributes then
     * marks every outgoing message with em_robot_message.
     */
    private boolean isRobot;
    /**
     * Group detail from the latest successful update or updateAdmin call, and null until the first
     * reply. Group details, dou, admin deletion and the chatGroup mute branch check it and do
     * nothing while it is null.
     */
    private GroupWebBean.DataBean groupAdminBean = null;
    /**
     * The current user's membership data from updateUser; its shield flag is read by upIsopen and
     * by the send-rate checks in onMyMessage and onSetMessageAttributes.
     */
    private GroupUserBean.DataBean groupdataBean = null;
    /**
     * The @-mention manager, created anew by init after every successful update. It stays null in
     * one-to-one chats, so the text watcher and onActivityResult skip it there.
     */
    private AitManager mManager;
    /**
     * Main-thread handler used only to delay update calls by 100 ms.
     */
    private Handler mHandler = new Handler();
    /**
     * Never reassigned, so onTextAdd always takes the branch that renders a mention as an image
     * span instead of inserting plain text.
     */
    private boolean likeQQ = true;
    /**
     * Each of these three dialog fields is non-null only while its dialog is up. Its show method
     * does nothing while the field is set, and the dismiss listener clears it, so repeated taps
     * cannot stack a second dialog.
     */
    private DeleMsgDialog deleMsgDialog = null;
    private DouDialog douDialog = null;
    private PublicDialog dialogexit = null;

    /**
     * The extra flag passed to the base class is true only when message roaming is on in the model
     * and the conversation is not a chat room (chatType 3).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, DemoHelper.getInstance().getModel().isMsgRoaming() && (chatType != 3));
    }


    /**
     * Typing indicators follow the user setting held in the model.
     */
    @Override
    protected boolean turnOnTyping() {
        return DemoHelper.getInstance().getModel().isShowMsgTyping();
    }

    /**
     * The helper and the robot flag are set before super.setUpView, so they are already in place
     * when the base setup runs. Everything after it customises views that the base created, such
     * as titleBar and inputMenu.
     */
    @Override
    protected void setUpView() {
        setChatFragmentHelper(this);
        if (chatType == 1) {
            Map<String, RobotUser> robotMap = DemoHelper.getInstance().getRobotList();
            if (robotMap != null && robotMap.containsKey(toChatUsername)) {
                isRobot = true;
            }
        }
        super.setUpView();
        // set click listener
        //设置标题栏点击事件
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this activity is the only one in its task, the main screen is started
                // first, so backing out lands there instead of leaving the app.
                if (EasyUtils.isSingleActivity(getActivity())) {
                    Intent intent = new Intent(getActivity(), MainXActivity.class);
                    startActivity(intent);
                }
                onBackPressed();
            }
        });
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colormain));
        titleBar.setTitleColor(ContextCompat.getColor(getActivity(), R.color.white));
        usernameid = DemoHelper.getInstance().getCurrentUserName();
        if (chatType == 2) {
            titleBar.setRightImageResource(R.mipmap.ic_userprofile_info);
            // Group chats forward every edit to mManager so it can track @ mentions; until the
            // first update reply creates mManager, edits pass through untracked.
            inputMenu.getPrimaryMenu().getEditText().addTextChangedListener(new TextWatcher() {
                private int start;
                private int count;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (mManager != null) {
                        mManager.beforeTextChanged(s, start, count, after);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    this.start = start;
                    this.count = count;
                    if (mManager != null) {
                        mManager.onTextChanged(s, start, before, count);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mManager != null) {
                        mManager.afterTextChanged(s);

                    }
                }
            });

        } else {
            // The conversation with ApiConstValue.userAdminid gets no profile button; every other
            // peer does.
            if (!ApiConstValue.userAdminid.equals(toChatUsername)) {
                titleBar.setRightImageResource(R.mipmap.ic_userprofile_info);
            } else {
                titleBar.setRightLayoutVisibility(View.INVISIBLE);
            }
        }
        if (chatType == 2) {
            // Group setup registers the group receiver and runs update 100 ms later with isList
            // true, which on a successful reply chains into updateUser; GroupCacheUtil is pointed
            // at this group id.
            registerMessageReceiver(true);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    update(toChatUsername, true);
                }
            }, 100);
            GroupCacheUtil.I().setGroupid(toChatUsername);
        } else {
            // Other chat types register the smaller receiver and call setWenVoiceVisidle at once;
            // in groups, upDataUI makes that call later and only for admins and managers.
            registerMessageReceiver(false);
            ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setWenVoiceVisidle();
        }
        // ChatImageCacheUtil gets this conversation's id and type for every chat type.
        ChatImageCacheUtil.I().initEnv(toChatUsername, chatType);
    }

    /**
     * Replaces mManager with a new AitManager built from the fresh group detail and wires its
     * callbacks into the input EditText; it runs after each successful update, so any earlier
     * manager is replaced.
     */
    private void init(GroupWebBean.DataBean groupAdminBean) {
        mManager = new AitManager(this, toChatUsername, groupAdminBean, "123", false);
        mManager.setTextChangeListener(new AitTextChangeListener() {
            @Override
            public void onTextAdd(String content, int start, int length) {
                if (!likeQQ) {
                    // Plain-text mode inserts the name at the position the manager reports.
                    inputMenu.getPrimaryMenu().getEditText().getEditableText().insert(start, content);
                } else {
                    // Image mode first deletes the one character before start (for start 4, the
                    // range 3 to 4). It then appends the rendered name at the end of the text, not
                    // at start, followed by a space.
                    if (start >= 1) {
                        inputMenu.getPrimaryMenu().getEditText().getText().replace(start - 1, start, "");
                    }
                    SpannableString ss = new SpannableString("@" + content);
                    // When the fragment is detached, getNameBitmap returns null and nothing is
                    // appended, although the character before start has already been removed.
                    final Bitmap bitmap = getNameBitmap("@" + content);
                    if (bitmap != null) {
                        // The span covers the whole "@name" text, so the EditText shows the bitmap
                        // while the text itself stays "@name"; getDrawable builds a new
                        // BitmapDrawable sized to the bitmap on each call.
                        ss.setSpan(new DynamicDrawableSpan() {
                            @Override
                            public Drawable getDrawable() {
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                                bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
                                return bitmapDrawable;
                            }
                        }, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        inputMenu.getPrimaryMenu().getEditText().append(ss);
                        inputMenu.getPrimaryMenu().getEditText().append(" ");
                    }
                }

            }

            @Override
            public void onTextDelete(int start, int length) {
                // end is start + length - 1, so start 5 and length 4 give replace(5, 8), which
                // removes three characters.
                int end = start + length - 1;
                inputMenu.getPrimaryMenu().getEditText().getEditableText().replace(start, end, "");
            }

            @Override
            public void onSameAitMember() {
                // A duplicate mention is undone by sending a single DEL key-down to the EditText,
                // which deletes one character at the cursor.
                if (inputMenu.getPrimaryMenu().getEditText() != null) {
                    inputMenu.getPrimaryMenu().getEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
            }
        });


    }

    private String zoom(String content) {
        String newcontent = content;
        if (!TextUtils.isEmpty(content) && content.length() > 12) {
            String start = content.substring(0, 4);
            String end = content.substring(content.length() - 5, content.length() - 1);
            newcontent = start + "***" + end;

        }
        return newcontent;
    }


    /**
     * Draws the possibly shortened name in the main colour at 14 dp on a white bitmap; it returns
     * null when detached, since the colours and the dp conversion need the activity.
     */
    private Bitmap getNameBitmap(String name) {
        Bitmap bmp = null;
        if (getActivity() == null) {
            return null;
        }

        String s = "" + zoom(name);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getActivity(), R.color.colormain));// 定义颜色
        paint.setTextSize(ToolsUtils.dp2px(getActivity(), 14));//定义font大小

        Rect rect = new Rect();
        paint.getTextBounds(s, 0, s.length(), rect);
        // Width comes from measureText, the text's advance, while height comes from the tight
        // glyph bounds; both get 10 px of padding.
        int width = (int) paint.measureText(s);
        bmp = Bitmap.createBitmap(width + 10, rect.height() + 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(ContextCompat.getColor(getActivity(), R.color.white));//背景色
        // The y argument is the baseline, and height minus bottom equals -top, so the glyph tops
        // touch the bitmap's top edge. For bounds with top -30 and bottom 8, the height is 38, the
        // bitmap is 48 px tall and the baseline sits at y 30, leaving the 10 px padding below.
        canvas.drawText(s, rect.left, rect.height() - rect.bottom, paint);// y为baseline
        return bmp;
    }


    /**
     * Builds and registers chatReceiver for the given mode. Passing chatPermission as the
     * broadcast permission means only senders holding that permission reach it. Any exception
     * while building or registering is printed, and the screen then gets no broadcasts.
     */
    private void registerMessageReceiver(boolean isGroup) {
        try {
            if (isGroup) {
                chatReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        try {
                            // Every received action is logged before dispatch, and any exception
                            // in a branch is caught and printed.
                            LogUtils.e(TAG, intent.getAction());
                            // For plain members of this group, type "1" calls setCloseGroup, while
                            // any other non-empty type hides the extend menu and calls
                            // setOpenGroup; admins and managers are left alone. updateAdmin then
                            // re-fetches this conversation's group even when the broadcast named
                            // another group.
                            if (chatGroup.equals(intent.getAction())) {
                                String newgroupid = intent.getStringExtra("groupid");
                                String type = intent.getStringExtra("type");
                                if (groupAdminBean != null) {
                                    if (!groupAdminBean.getIsadmin() && !groupAdminBean.getIsmanager()) {
                                        if (!TextUtils.isEmpty(newgroupid) && !TextUtils.isEmpty(type) && toChatUsername.equals(newgroupid)) {
                                            if ("1".equals(type)) {
                                                ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setCloseGroup();
                                            } else {
                                                if (inputMenu != null) {
                                                    inputMenu.hideExtendMenuContainer();
                                                }
                                                ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setOpenGroup();
                                            }
                                        }
                                    }
                                }
                                updateAdmin(toChatUsername);

                            } else if (chatupdateGroup.equals(intent.getAction())) {
                                // A deletion (isDele with a msgid) is applied whatever group the
                                // broadcast names, while the refresh happens only for this group.
                                // The two steps have separate try blocks, so a failed removal does
                                // not block the refresh.
                                String newgroupid = intent.getStringExtra("groupid");
                                try {
                                    boolean isDele = intent.getBooleanExtra("isDele", false);
                                    String msgid = intent.getStringExtra("msgid");
                                    if (isDele) {
                                        if (!TextUtils.isEmpty(msgid) && conversation != null) {
                                            conversation.removeMessage(msgid);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if (toChatUsername.equals(newgroupid)) {
                                        messageList.refresh();
                                        message_list_top.refresh();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (chatGroupAdmin.equals(intent.getAction())) {
                                //更换管理员
                                String newgroupid = intent.getStringExtra("groupid");
                                // On an admin change for this group, the menu goes to the
                                // setCloseGroup state; group details and member status are
                                // re-fetched only when the current user is the new or the previous
                                // admin.
                                String userid = intent.getStringExtra("userid");
                                String oldadmin = intent.getStringExtra("oldadmin");
                                if (!TextUtils.isEmpty(newgroupid) && toChatUsername.equals(newgroupid)) {
                                    ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setCloseGroup();
                                    if (TextUtils.isEmpty(usernameid)) {
                                        usernameid = DemoHelper.getInstance().getCurrentUserName();
                                    }
                                    if (usernameid.equals(userid) || usernameid.equals(oldadmin)) {
                                        update(toChatUsername, true);
                                    }
                                }
                            } else if ("GroupDetails.Exit".equals(intent.getAction())) {
                                // This action needs a non-empty qun_auth, and it refreshes only
                                // when managementid is the current user.
                                String newgroupid = intent.getStringExtra("groupid");
                                String authtype = intent.getStringExtra("qun_auth");
                                if (toChatUsername.equals(newgroupid) && !TextUtils.isEmpty(authtype)) {
                                    String managementid = intent.getStringExtra("managementid");
                                    intent.getIntExtra("auth", 0);
                                    if (usernameid.equals(managementid)) {
                                        update(toChatUsername, true);
                                    }
                                }
                            } else if (chatGroupUser.equals(intent.getAction())) {

                                //禁言或设置管理
                                String newgroupid = intent.getStringExtra("groupid");
                                // For a mute or role change in this group that targets the current
                                // user, and only when GroupCacheUtil does not report admin, shield
                                // "1" hides the extend menu and calls setOpenGroup, and any other
                                // value calls setCloseGroup. Member status is re-fetched for every
                                // matching broadcast.
                                String userid = intent.getStringExtra("userid");
                                String shield = intent.getStringExtra("qun_shield");
                                if (toChatUsername.equals(newgroupid) && !TextUtils.isEmpty(shield)) {
                                    if (DemoHelper.getInstance().getCurrentUserName().equals(userid)) {
                                        if (!GroupCacheUtil.I().isAdmin()) {
                                            if ("1".equals(shield)) {
                                                if (inputMenu != null) {
                                                    inputMenu.hideExtendMenuContainer();
                                                }
                                                ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setOpenGroup();
                                            } else {
                                                ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setCloseGroup();
                                            }
                                        }
                                    }
                                    updateUser(toChatUsername, usernameid);
                                }
                            } else if (chatupdateFocus.equals(intent.getAction())) {
                                // A focus change is re-fetched after 100 ms without the
                                // member-status follow-up.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        update(toChatUsername, false);
                                    }
                                }, 100);


                            } else if (chatGroupEmptyHistory.equals(intent.getAction())) {
                                // Both receivers clear the visible history on this action without
                                // checking which conversation it names.
                                emptyHistory();
                            } else if (chatGroupUpData.equals(intent.getAction())) {
                                //返回群聊天刷新数据
                                update(toChatUsername, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                };
                // Each action handled above must be added here, or the receiver never sees it.
                IntentFilter filter = new IntentFilter();
                filter.addAction(chatGroup);
                filter.addAction(chatGroupAdmin);
                filter.addAction(chatGroupUser);
                filter.addAction(chatupdateGroup);
                filter.addAction(chatupdateFocus);
                filter.addAction("GroupDetails.Exit");
                filter.addAction(chatGroupEmptyHistory);
                filter.addAction(chatGroupUpData);
                getActivity().registerReceiver(chatReceiver, filter, chatPermission, null);
            } else {
                // The non-group receiver only clears history, or refreshes the list when the named
                // userid is the current user.
                chatReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {


                        try {
                            LogUtils.e(TAG, intent.getAction());
                            if (chatGroupEmptyHistory.equals(intent.getAction())) {
                                emptyHistory();
                            } else if (chatupdateMy.equals(intent.getAction())) {

                                String newuserid = intent.getStringExtra("userid");
                                if (usernameid.equals(newuserid)) {
                                    messageList.refresh();

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(chatGroupEmptyHistory);
                filter.addAction(chatupdateMy);
                getActivity().registerReceiver(chatReceiver, filter, chatPermission, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Hops to a worker thread only to post back to the UI thread, then sets the menu state from
     * the two beans. Admins, managers and members of a group that is not all-banned first get
     * setCloseGroup; plain members then get setOpenGroup with the extend menu hidden when
     * shielded, or else setCloseGroup plus checkSendRate. A plain member of an all-banned group
     * gets setOpenGroup. For example, a plain member who is not shielded, in a group that is not
     * all-banned, ends in setCloseGroup followed by a send-rate check.
     */
    private void upIsopen(final String groupId) {
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            try {
                                if (groupAdminBean != null) {
                                    if (groupAdminBean.getIsadmin() || groupAdminBean.getIsmanager() || !groupAdminBean.getIsallbanned()) {
                                        ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setCloseGroup();
                                        if (!groupAdminBean.getIsmanager() && !groupAdminBean.getIsadmin()) {
                                            if (groupdataBean.getIsshield()) {

                                                if (inputMenu != null) {
                                                    inputMenu.hideExtendMenuContainer();
                                                }


                                                ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setOpenGroup();


                                            } else {
                                                ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setCloseGroup();
                                                checkSendRate();
                                            }
                                        }
                                    } else {
                                        if (inputMenu != null) {
                                            inputMenu.hideExtendMenuContainer();
                                        }
                                        ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setOpenGroup();

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * After the base items, every chat gets file sending. One-to-one chats with anyone but the
     * admin account add voice call, video call, location and the dou item (through
     * registerNewMenuItem). Groups add only location here; upDataUI adds dou for admins and
     * managers once group details arrive.
     */
    @Override
    protected void registerExtendMenuItem() {
        super.registerExtendMenuItem();
        inputMenu.registerExtendMenuItem(R.string.attach_file, R.drawable.em_chat_file_selector, ITEM_FILE,
                extendMenuItemClickListener);
        if (chatType == 1) {
            if (!ApiConstValue.userAdminid.equals(toChatUsername)) {
                inputMenu.registerExtendMenuItem(R.string.attach_voice_call, R.drawable.chatx_voice_call_selector, ITEM_VOICE_CALL,
                        extendMenuItemClickListener);
                inputMenu.registerExtendMenuItem(R.string.attach_video_call, R.drawable.chatx_video_call_selector, ITEM_VIDEO_CALL,
                        extendMenuItemClickListener);
                inputMenu.registerExtendMenuItem(R.string.attach_location, R.drawable.chatx_location_selector, ITEM_LOCATION,
                        extendMenuItemClickListener);
                inputMenu.registerNewMenuItem(R.string.attach_dou, R.drawable.chatx_dou_selector, ITEM_DOU,
                        extendMenuItemClickListener);

            }
        } else if (chatType == 2) {
            inputMenu.registerExtendMenuItem(R.string.attach_location, R.drawable.chatx_location_selector, ITEM_LOCATION,
                    extendMenuItemClickListener);

        }
    }

    /**
     * The title is refreshed on every resume. Groups use the cached group nickname, and any
     * exception from that lookup keeps the old title; other chats use the cached user nickname,
     * then groupidname, then an empty title.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (chatType == 2) {

            try {
                GroupCacheInfo groupCacheInfo = UserCacheManager.getGroup(toChatUsername);
                titleBar.setTitle(groupCacheInfo.getNickName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                UserCacheInfo userCacheInfo = UserCacheManager.get(toChatUsername);
                if (userCacheInfo != null) {
                    titleBar.setTitle(userCacheInfo.getNickName());
                } else {
                    if (!TextUtils.isEmpty(groupidname)) {
                        titleBar.setTitle(groupidname);
                        return;
                    }
                    titleBar.setTitle("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 删除另一方
     *
     * @param message
     */
    private void sentMsgId(EMMessage message, boolean isDele) {
        // Builds a CMD naming the message id, its sender and this conversation. In groups it is
        // typed "deleteMSG" with isDelete "1" and addressed to the message's target; in one-to-one
        // chats it is "personMSG" addressed to the message's sender. With isDele, the message is
        // also removed locally first; without it, the type is overwritten to "msgid", so a group
        // call with isDele false sends a group CMD of type "msgid". recallMsg uses this for
        // messages the current user did not send.
        try {
            EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
            EMCmdMessageBody cmdBody = new EMCmdMessageBody("");
            cmdMsg.addBody(cmdBody);
            cmdMsg.setAttribute("msgid", message.getMsgId());
            cmdMsg.setAttribute("userid", message.getFrom());
            cmdMsg.setAttribute("id", toChatUsername);
            if (chatType == 2) {
                cmdMsg.setAttribute("type", "deleteMSG");
                cmdMsg.setAttribute("isDelete", "1");
                cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
                cmdMsg.setTo(message.getTo());
            } else {
                cmdMsg.setAttribute("type", "personMSG");
                cmdMsg.setTo(message.getFrom());
            }
            if (isDele) {
                try {
                    if (conversation != null) {
                        conversation.removeMessage(message.getMsgId());
                        messageList.refresh();
                        message_list_top.refresh();
                        EaseDingMessageHelper.get().delete(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                cmdMsg.setAttribute("type", "msgid");
            }
            cmdMsg.addBody(cmdBody);
            // Local removal and refresh happen before the send starts.
            EMClient.getInstance().chatManager().sendMessage(cmdMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Context-menu results are matched on the request code alone, picker results only under
     * RESULT_OK, and then group-detail and profile results. The message the menu cases act on is
     * contextMenuMessage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CONTEXT_MENU) {
            switch (resultCode) {
                // Copy decrypts a non-empty text body with AesUtils before it goes on the
                // clipboard; an empty body is copied as is.
                case ContextMenuActivity.RESULT_CODE_COPY:
                    // copy messages
                    String content = ((EMTextMessageBody) contextMenuMessage.getBody()).getMessage();
                    if (!TextUtils.isEmpty(content)) {
                        content = AesUtils.I().decryptI(content);

                    }
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, content));
                    break;
                // In groups, admins and managers send delivered messages through delMsg, so those
                // can be removed for everyone, while other members and undelivered messages are
                // removed locally only; nothing happens until groupAdminBean is loaded. One-to-one
                // chats send every delivered message through delMsg.
                case ContextMenuActivity.RESULT_CODE_DELETE:
                    if (chatType == 2) {
                        if (groupAdminBean != null) {
                            if (groupAdminBean.getIsadmin() || groupAdminBean.getIsmanager()) {
                                if (contextMenuMessage.status() == EMMessage.Status.SUCCESS) {
                                    delMsg();
                                } else {
                                    conversation.removeMessage(contextMenuMessage.getMsgId());
                                    messageList.refresh();
                                    message_list_top.refresh();
                                    EaseDingMessageHelper.get().delete(contextMenuMessage);
                                }
                            } else {
                                conversation.removeMessage(contextMenuMessage.getMsgId());
                                messageList.refresh();
                                message_list_top.refresh();
                                EaseDingMessageHelper.get().delete(contextMenuMessage);
                            }
                        }
                    } else {
                        if (contextMenuMessage.status() == EMMessage.Status.SUCCESS) {
                            delMsg();
                        } else {
                            conversation.removeMessage(contextMenuMessage.getMsgId());
                            messageList.refresh();
                            message_list_top.refresh();
                            EaseDingMessageHelper.get().delete(contextMenuMessage);
                        }

                    }
                    break;
                // Recall from the menu always passes false, so for a message from someone else,
                // sentMsgId sends type "msgid" without removing it locally.
                case ContextMenuActivity.RESULT_CODE_RECALL:
                    recallMsg(false);
                    break;
                case ContextMenuActivity.RESULT_CODE_FORWARD:
                    Intent intent = new Intent(getActivity(), ForwardMessageActivity.class);
                    intent.putExtra("forward_msg_id", contextMenuMessage.getMsgId());
                    startActivity(intent);

                    break;
                // Only messages flagged as big expressions are saved, by uploading their stored
                // path through addImgName.
                case ContextMenuActivity.RESULT_CODE_EXPRESSION: {
                    // 添加大表情
                    if (contextMenuMessage != null) {
                        if (contextMenuMessage.getBooleanAttribute("jpzim_is_big_expression", false)) {
                            String imgpath = contextMenuMessage.getStringAttribute("jpzim_big_expression_path", null);


                            addImgName(imgpath);
                        }
                        break;
                    }
                }
                default:
                    break;
            }
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_FILE:
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            sendFileByUri(uri);
                        }
                    }
                    break;
                // The chosen member is inserted through the base inputAtUsername and is also
                // recorded in mManager at its current cursor position.
                case REQUEST_CODE_SELECT_AT_USER:
                    if (data != null) {
                        String username = data.getStringExtra("username");
                        String userid = data.getStringExtra("userid");
                        inputAtUsername(username, userid);
                        if (mManager != null) {
                            mManager.insertAitMemberInner(userid, username, AitContactType.TEAM_MEMBER, mManager.curPos, false);
                        }


                    }
                    break;
                // A thumbnail named "thvideo" plus the current time is written as JPEG into the
                // SDK image folder. The stream is closed in finally, and then the video is sent
                // with that path and the returned duration.
                case REQUEST_CODE_SELECT_VIDEO:
                    if (data != null) {

                        int duration = data.getIntExtra("dur", 0);
                        String videoPath = data.getStringExtra("path");
                        File file = new File(PathUtil.getInstance().getImagePath(), "thvideo" + System.currentTimeMillis());
                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                Bitmap ThumbBitmap = ThumbnailUtils.createVideoThumbnail(videoPath, 3);
                                // A video with no extractable frame is still sent, with an empty thumbnail.
                                if (ThumbBitmap != null) {
                                    ThumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                            } finally {
                                fos.close();
                            }
                            sendVideoMessage(videoPath, file.getAbsolutePath(), duration);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // Request code 1 is the location picker. While the menu reports isOpenGroup and
                // the user is not an admin, the pick is refused with a toast; otherwise a
                // non-empty address is required, and the coordinates default to 0.
                case 1:
                    if (((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).isOpenGroup() && !GroupCacheUtil.I().isAdmin()) {
                        if (inputMenu != null) {
                            inputMenu.hideExtendMenuContainer();
                        }
                        showToast("您现在被禁言了");


                    } else {
                        // 地图
                        double latitude = data.getDoubleExtra("latitude", 0);
                        double longitude = data.getDoubleExtra("longitude", 0);
                        String locationAddress = data.getStringExtra("address");
                        if (locationAddress != null && !locationAddress.equals("")) {
                            sendLocationMessage(latitude, longitude, locationAddress);
                        } else {
                            Toast.makeText(getActivity(), R.string.unable_to_get_loaction, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                default:
                    break;
            }
        } else if (requestCode == REQUEST_CODE_GROUP_DETAIL) {// 群组详情返回
            switch (resultCode) {
                // Result code 8 from group details opens the ding-message sender for this
                // conversation with request code 4.
                case 8:
                    EMLog.i(TAG, "Intent to the ding-msg send activity.");
                    Intent intent = new Intent(getActivity(), EaseDingMsgSendActivity.class);
                    intent.putExtra("userId", toChatUsername);
                    startActivityForResult(intent, 4);
                    break;
                default:
                    break;
            }
        } else if (requestCode == 666) {
            if (data != null) {
                int code = data.getIntExtra("code", 0);
                if (code == 1) {
                    messageList.refresh();
                    message_list_top.refresh();
                    updateUser(toChatUsername, usernameid);
                } else if (code == 2) {
                    updateUser(toChatUsername, usernameid);

                    messageList.refresh();
                    message_list_top.refresh();
                }
            }
        }
    }

    /**
     * Voice and video call records are removed locally at once; any other message goes through the
     * delete dialog.
     */
    private void delMsg() {
        if (contextMenuMessage != null) {
            if (contextMenuMessage.getBooleanAttribute(
                    "is_voice_call", false) || contextMenuMessage.getBooleanAttribute(
                    "is_video_call", false)) {
                conversation.removeMessage(contextMenuMessage.getMsgId());
                messageList.refresh();
                message_list_top.refresh();
                EaseDingMessageHelper.get().delete(contextMenuMessage);
            } else {
                deleMsgDialog();
            }

        }

    }

    /**
     * Builds the dialog's second line: groups ask about deleting for everyone, and one-to-one
     * chats name the peer by cached nickname, then groupidname, then a generic wording.
     */
    private void deleMsgDialog() {
        if (deleMsgDialog == null) {
            String conten;
            if (chatType == 2) {
                conten = "同时为所有人删除?";
            } else {
                String str = "";
                UserCacheInfo userCacheInfo = UserCacheManager.get(toChatUsername);
                if (userCacheInfo != null) {
                    str = userCacheInfo.getNickName();

                } else {
                    if (!TextUtils.isEmpty(groupidname)) {
                        str = groupidname;
                    }
                }
                if (!TextUtils.isEmpty(str)) {
                    conten = "同时为'" + str + "'删除?";
                } else {
                    conten = "同时为对方删除?";
                }

            }
            deleMsgDialog = new DeleMsgDialog(getActivity(), "您确定要删除这条消息吗？", conten);

            deleMsgDialog.setClicklistener(new DeleMsgDialog.OnListener() {
                @Override
                public void doConfirm(boolean isDele) {
                    // A true flag from the dialog runs recallMsg(true); false only removes the
                    // message on this device.
                    if (isDele) {
                        recallMsg(true);
                    } else {
                        conversation.removeMessage(contextMenuMessage.getMsgId());
                        messageList.refresh();
                        message_list_top.refresh();
                        EaseDingMessageHelper.get().delete(contextMenuMessage);
                    }

                }

                @Override
                public void doCancel() {

                }
            });
            deleMsgDialog.show();
            deleMsgDialog
                    .setCanceledOnTouchOutside(true);
            deleMsgDialog.setCancelable(true);
            deleMsgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    deleMsgDialog = null;
                }
            });
        }
    }

    /**
     * 撤回消息  -- 发送一条cmd给对方,对方删除这条消息
     *
     * @param isDele
     */
    private void recallMsg(final boolean isDele) {
        // Runs on a ThreadTool worker. For the current user's delivered messages, it sends a CMD
        // ("deleteMSG" to the group or "personMSG" to the peer), asks the SDK to recall the
        // message and removes it locally. Undelivered own messages are only removed locally.
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    if (contextMenuMessage != null) {
                        // Only the sender's own messages are recalled through the SDK; anyone
                        // else's go to sentMsgId with isDele.
                        if (contextMenuMessage.getFrom().equals(DemoHelper.getInstance().getCurrentUserName())) {


                            if (contextMenuMessage.status() == EMMessage.Status.SUCCESS) {
                                EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                                EMCmdMessageBody cmdBody = new EMCmdMessageBody("");
                                cmdMsg.setAttribute("id", toChatUsername);
                                if (TextUtils.isEmpty(usernameid)) {
                                    usernameid = DemoHelper.getInstance().getCurrentUserName();
                                }
                                cmdMsg.setAttribute("userid", usernameid);
                                cmdMsg.setAttribute("msgid", contextMenuMessage.getMsgId());
                                cmdMsg.addBody(cmdBody);
                                if (chatType == 2) {
                                    cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
                                    cmdMsg.setAttribute("type", "deleteMSG");
                                    cmdMsg.setTo(contextMenuMessage.getTo());

                                } else {
                                    cmdMsg.setAttribute("type", "personMSG");
                                    cmdMsg.setTo(toChatUsername);

                                }

                                EMClient.getInstance().chatManager().sendMessage(cmdMsg);
                                EMClient.getInstance().chatManager().recallMessage(contextMenuMessage);

                                if (conversation != null) {
                                    conversation.removeMessage(contextMenuMessage.getMsgId());
                                }
                            } else {
                                if (conversation != null) {
                                    conversation.removeMessage(contextMenuMessage.getMsgId());

                                }
                            }

                            messageList.refresh();
                            message_list_top.refresh();


                        } else {
                            sentMsgId(contextMenuMessage, isDele);
                        }

                    }


                } catch (final Exception e) {
                    LogUtils.e(TAG, "e:" + e.toString());
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                }
            }


        });
        // This runs on the calling thread right after scheduling, so the ding record is deleted
        // before the background work finishes, in every branch.
        if (contextMenuMessage != null) {
            EaseDingMessageHelper.get().delete(contextMenuMessage);

        }

    }

    /**
     * Plain group members who are not shielded, in a group that is not all-banned, get a send-rate
     * check; nothing happens in other chat types or until both beans are loaded.
     */
    @Override
    public void onMyMessage() {
        if (chatType == 2) {
            if (groupAdminBean != null && groupdataBean != null) {
                if (!groupAdminBean.getIsmanager() && !groupAdminBean.getIsadmin()) {
                    if (!groupAdminBean.getIsallbanned()) {
                        if (!groupdataBean.getIsshield()) {
                            checkSendRate();
                        }
                    }
                }
            }
        }
    }

    /**
     * For each outgoing message, besides the robot flag, groups run the same send-rate check as
     * onMyMessage and reset mManager afterwards.
     */
    @Override
    public void onSetMessageAttributes(EMMessage message) {
        if (isRobot) {
            //设置消息extension属性
            message.setAttribute("em_robot_message", isRobot);

        }
        if (chatType == 2) {
            if (groupAdminBean != null && groupdataBean != null) {
                if (!groupAdminBean.getIsmanager() && !groupAdminBean.getIsadmin()) {
                    if (!groupAdminBean.getIsallbanned()) {
                        if (!groupdataBean.getIsshield()) {
                            checkSendRate();
                        }
                    }
                }
            }
            if (mManager != null) {
                mManager.reset();

            }
        }
    }

    /**
     * Custom rows for calls, recalls and invitations come from CustomChatRowProvider.
     */
    @Override
    public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
        return new CustomChatRowProvider();
    }

    @Override
    public void onEnterToChatDetails() {


        // Group details open only once groupAdminBean is loaded and the fast-click guard allows
        // it, and they receive the group type and whether the user is admin or manager. Chat rooms
        // open their own details screen; one-to-one chats do nothing here.
        if (chatType == 2) {
            if (groupAdminBean != null) {
                if (ToolsUtils.isChatFastClick()) {
                    GroupDetailsXActivity.launch(getActivity(), toChatUsername, groupAdminBean.getGroup_type(), (groupAdminBean.getIsadmin() || groupAdminBean.getIsmanager()), REQUEST_CODE_GROUP_DETAIL);
                }
            }
        } else if (chatType == 3) {
            startActivityForResult(new Intent(getActivity(), ChatRoomDetailsActivity.class).putExtra("roomId", toChatUsername), REQUEST_CODE_GROUP_DETAIL);
        }
    }

    @Override
    public void onAvatarClick(EMMessage message) {

        // Group avatars open the member profile only once groupAdminBean is loaded, and never for
        // the system administrator sender or the user's own avatar; the result comes back as
        // request 666. Other chats open the user profile unless it is the user's own avatar or the
        // conversation is with the admin account.
        if (chatType == 2) {
            if (message != null && !TextUtils.isEmpty(message.getFrom()) && !"系统管理员".equals(message.getFrom())) {

                if (ToolsUtils.isChatFastClick() && !message.getFrom().equals(DemoHelper.getInstance().getCurrentUserName())) {
                    if (groupAdminBean != null) {
                        Intent intent = new Intent(getActivity(), GroupProfileXActivity.class);
                        intent.putExtra("message", message);
                        intent.putExtra("GroupWebBean.DataBean", groupAdminBean);
                        startActivityForResult(intent, 666);
                    }
                }
            }
        } else {
            if (message != null && !TextUtils.isEmpty(message.getFrom())) {
                if (ToolsUtils.isChatFastClick() && !message.getFrom().equals(DemoHelper.getInstance().getCurrentUserName()) && !ApiConstValue.userAdminid.equals(toChatUsername)) {
                    UserProfileXActivity.launch(getActivity(), message.getFrom());
                }
            }
        }
    }

    /**
     * input @someone
     */
    @Override
    public void onAvatarLongClick(String username) {
        inputAtUsername(username);
    }

    @Override
    public boolean onMessageBubbleClick(EMMessage message) {
        //消息框点击事件，已处理时返回true
        boolean isprocess = false;
        // Messages whose type attribute is "person" open UserDetaXActivity for their id attribute,
        // and returning true tells the caller that the click was handled.
        if (message != null && "person".equals(message.getStringAttribute("type", ""))) {

            String userid = message.getStringAttribute("id", "");
            UserDetaXActivity.launch(getActivity(), userid);
            isprocess = true;
        }
        return isprocess;
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {
        super.onCmdMessageReceived(messages);
    }

    @Override
    public void onMessageBubbleLongClick(EMMessage message) {
        //消息框长按
        if (message != null && !"系统管理员".equals(message.getFrom())) {

            // Long press opens ContextMenuActivity with the message, the group bean (possibly
            // null), a chat-room flag and the conversation id, and the choice returns under
            // REQUEST_CODE_CONTEXT_MENU. Messages from the system administrator get no menu.
            startActivityForResult(new Intent(getActivity(), ContextMenuActivity.class).putExtra("message", message).
                            putExtra("GroupWebBean.DataBean", groupAdminBean).
                            putExtra("ischatroom", (chatType == 3)).
                            putExtra("groupid", toChatUsername)
                    , REQUEST_CODE_CONTEXT_MENU);
        }
    }

    @Override
    public boolean onExtendMenuItemClick(int itemId, View view) {

        // Reads the primary menu's isOpenGroup state first and hides the extend menu for
        // non-admins in that state; file and location are then refused with a toast, while calls
        // are not checked.
        boolean isOpenGroup = false;
        try {
            isOpenGroup = ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).isOpenGroup();
            if (isOpenGroup) {
                if (!GroupCacheUtil.I().isAdmin()) {
                    if (inputMenu != null) {
                        inputMenu.hideExtendMenuContainer();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (itemId) {
            case ITEM_VIDEO:
                Intent intent = new Intent(getActivity(), ImageGridActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
                break;
            case ITEM_FILE: // 文件
                if (isOpenGroup) {
                    showToast("您现在被禁言了");
                } else {
                    selectFileFromLocal();

                }
                break;
            case ITEM_VOICE_CALL: // 音频通话
                startVoiceCall();
                break;
            case ITEM_VIDEO_CALL: // 视频通话
                startVideoCall();
                break;
            case ITEM_CONFERENCE_CALL:  // 音视频会议
                ConferenceActivity.startConferenceCall(getActivity(), toChatUsername);
                break;
            case ITEM_LIVE:
                LiveActivity.startLive(getContext(), toChatUsername);
                break;
            case ITEM_LOCATION:
                if (isOpenGroup) {
                    showToast("您现在被禁言了");
                } else {
                    startActivityForResult(new Intent(getActivity(), BaiduMapXActivity.class), 1);

                }
                break;
            case ITEM_DOU:
                // Dou in a group needs admin or manager rights and waits for groupAdminBean;
                // one-to-one chats may always nudge the peer. The extend menu is hidden in every
                // case.
                if (chatType == 2) {
                    if (groupAdminBean != null) {
                        if (groupAdminBean.getIsadmin() || groupAdminBean.getIsmanager()) {
                            setDou(false);
                        } else {
                            showToast("权限不足");

                        }
                    }
                } else {
                    setDou(true);
                }
                if (inputMenu != null) {
                    inputMenu.hideExtendMenuContainer();
                }
                break;
            default:
                break;
        }
        //keep exist extend menu
        return false;
    }

    /**
     * Shows one confirmation dialog at a time; confirming nudges the peer with sentMsgFriend or
     * the whole group with sentMsg.
     */
    private void setDou(final boolean isFriend) {
        if (douDialog == null) {
            if (isFriend) {
                douDialog = new DouDialog(getActivity(), "确定要抖好友吗？");

            } else {
                douDialog = new DouDialog(getActivity(), "确定要抖所有成员吗？");
            }

            douDialog.setClicklistener(new DouDialog.OnListener() {
                @Override
                public void doConfirm() {
                    if (isFriend) {

                        sentMsgFriend(toChatUsername);
                    } else {
                        sentMsg(toChatUsername);
                    }
                }

                @Override
                public void doCancel() {

                }
            });
            douDialog.show();

            douDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    douDialog = null;
                }
            });

        }
    }

    /**
     * On a worker thread, sends a CMD of type "dydfriend" with the current user's id and nickname
     * when known, then sends and locally saves a text notification of type "dyd". The success
     * toast is posted to the UI thread after the try block.
     */
    private void sentMsgFriend(final String userid) {
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    String userName = DemoHelper.getInstance().getCurrentUserName();
                    UserCacheInfo userCacheInfo = UserCacheManager.get(userName);
                    String adminname = "";
                    if (userCacheInfo != null) {
                        adminname = userCacheInfo.getNickName();
                        userCacheInfo.getAvatarUrl();
                    }
                    EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                    EMCmdMessageBody cmdBody = new EMCmdMessageBody("");
                    cmdMsg.setAttribute("type", "dydfriend");
                    if (!TextUtils.isEmpty(userName)) {
                        cmdMsg.setAttribute("id", userName);

                    }
                    if (!TextUtils.isEmpty(adminname)) {
                        cmdMsg.setAttribute("name", adminname);

                    }
                    cmdMsg.setTo(userid);
                    cmdMsg.addBody(cmdBody);
                    EMClient.getInstance().chatManager().sendMessage(cmdMsg);

                    // The notification goes to the peer's id and carries em_recall, so
                    // CustomChatRowProvider shows it with the recall row; its times are set to now
                    // before saving.
                    EMMessage msgNotification = EMMessage.createTxtSendMessage("抖好友上线", userid);
                    EMTextMessageBody txtBody = new EMTextMessageBody("抖好友上线");
                    msgNotification.setAttribute("type", "dyd");

                    msgNotification.setAttribute("id", userid);

                    msgNotification.addBody(txtBody);
                    msgNotification.setAttribute("em_recall", true);
                    //将新的消息内容和时间加入到下标中
                    msgNotification.setStatus(EMMessage.Status.SUCCESS);

                    EMClient.getInstance().chatManager().sendMessage(msgNotification);
                    msgNotification.setMsgTime(System.currentTimeMillis());
                    msgNotification.setLocalTime(System.currentTimeMillis());
                    EMClient.getInstance().chatManager().saveMessage(msgNotification);
                    messageList.refresh();
                    message_list_top.refresh();


                } catch (Exception e) {
                    e.printStackTrace();
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("发送成功");


                    }
                });
            }
        });
    }

    /**
     * For a group nudge, the group name comes from the cache or falls back to groupidname, and the
     * sender's nickname and avatar come from the user cache. The "dyd" CMD carries these only when
     * they are non-empty, and grade is 1 when getIsadmin is true, 2 when getIsmanager is true, and
     * omitted otherwise.
     */
    private void sentMsg(final String groupid) {
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    String userName = DemoHelper.getInstance().getCurrentUserName();
                    UserCacheInfo userCacheInfo = UserCacheManager.get(userName);
                    GroupCacheInfo groupCacheInfo = UserCacheManager.getGroup(toChatUsername);
                    String adminname = "";
                    String adminhead = "";
                    String groupname = "";
                    if (groupCacheInfo != null) {
                        groupname = groupCacheInfo.getNickName();
                    }
                    if (userCacheInfo != null) {
                        adminname = userCacheInfo.getNickName();
                        adminhead = userCacheInfo.getAvatarUrl();
                    }
                    // groupidname is the fallback when the cache has no group name.
                    if (TextUtils.isEmpty(groupname)) {
                        groupname = groupidname;
                    }
                    EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                    cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
                    EMCmdMessageBody cmdBody = new EMCmdMessageBody("");
                    cmdMsg.setAttribute("type", "dyd");
                    cmdMsg.setAttribute("id", groupid);
                    if (!TextUtils.isEmpty(groupname)) {
                        cmdMsg.setAttribute("groupname", groupname);

                    }
                    if (!TextUtils.isEmpty(adminname)) {
                        cmdMsg.setAttribute("adminname", adminname);

                    }
                    if (!TextUtils.isEmpty(adminhead)) {
                        // grouphead holds the sender's avatar URL.
                        cmdMsg.setAttribute("grouphead", adminhead);

                    }


                    if (groupAdminBean != null) {
                        if (groupAdminBean.getIsadmin()) {
                            cmdMsg.setAttribute("grade", 1);
                        } else if (groupAdminBean.getIsmanager()) {
                            cmdMsg.setAttribute("grade", 2);

                        }

                    }
                    cmdMsg.setTo(groupid);
                    cmdMsg.addBody(cmdBody);
                    EMClient.getInstance().chatManager().sendMessage(cmdMsg);

                    // The notification text uses the owner wording by default and the manager
                    // wording when getIsmanager is true.
                    String strtitle = "群主抖所有人上线";
                    if (groupAdminBean != null) {
                        if (groupAdminBean.getIsmanager()) {
                            strtitle = "管理员抖所有人上线";
                        }

                    }
                    EMMessage msgNotification = EMMessage.createTxtSendMessage(strtitle, groupid);
                    EMTextMessageBody txtBody = new EMTextMessageBody(strtitle);
                    msgNotification.setChatType(EMMessage.ChatType.GroupChat);
                    msgNotification.setAttribute("type", "dyd");

                    msgNotification.setAttribute("id", groupid);
                    // groupname and grouphead go on the notification only when both cache entries
                    // exist.
                    if (userCacheInfo != null && groupCacheInfo != null) {
                        msgNotification.setAttribute("groupname", groupCacheInfo.getNickName());
                        msgNotification.setAttribute("grouphead", userCacheInfo.getAvatarUrl());

                    }
                    msgNotification.addBody(txtBody);
                    msgNotification.setAttribute("em_recall", true);
                    //将新的消息内容和时间加入到下标中
                    msgNotification.setStatus(EMMessage.Status.SUCCESS);

                    // The notification is sent, then stamped with the current time and saved, so
                    // it appears in the local list.
                    EMClient.getInstance().chatManager().sendMessage(msgNotification);
                    msgNotification.setMsgTime(System.currentTimeMillis());
                    msgNotification.setLocalTime(System.currentTimeMillis());
                    EMClient.getInstance().chatManager().saveMessage(msgNotification);
                    messageList.refresh();
                    message_list_top.refresh();


                } catch (Exception e) {
                    e.printStackTrace();
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("发送成功");


                    }
                });
            }
        });
    }


    protected void selectFileFromLocal() {
        // Accepts any MIME type, limited to openable content so that sendFileByUri can read the
        // returned Uri.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);

    }

    protected void startVoiceCall() {
        // Calls need a live SDK connection; without one, a toast is shown and nothing starts.
        // isComingCall false marks an outgoing call to this conversation id.
        if (!EMClient.getInstance().isConnected()) {
            Toast.makeText(getActivity(), R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(new Intent(getActivity(), VoiceNewCallHXActivity.class).putExtra("username", toChatUsername)
                    .putExtra("isComingCall", false));
            if (inputMenu != null) {
                inputMenu.hideExtendMenuContainer();
            }
        }
    }

    protected void startVideoCall() {
        // Same connection check as a voice call, but it starts the video call screen.
        if (!EMClient.getInstance().isConnected()) {
            Toast.makeText(getActivity(), R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(new Intent(getActivity(), VideoNewCallHXActivity.class).putExtra("username", toChatUsername)
                    .putExtra("isComingCall", false));
            if (inputMenu != null) {
                inputMenu.hideExtendMenuContainer();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws when the receiver was never registered, for example if
            // registerMessageReceiver failed, so the error is swallowed.
            getActivity().unregisterReceiver(chatReceiver);
        } catch (Exception e) {

        }
    }


    /**
     * 获取群详情
     *
     * @param groupId
     */
    public void update(final String groupId, final boolean isList) {
        // Does nothing without a stored token. On code "200" with data, it caches the raw JSON for
        // the group, stores the bean here and in GroupCacheUtil, rebuilds the menu (upDataUI) and
        // the mention manager (init), and fetches member status when isList is true. Other codes
        // are toasted.
        String token = ShareTokenUtils.getToken(getActivity());
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req = RequestBuilderUtil.requestGroupDetail(token, groupId);

            RequestService.getInstance(getActivity()).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false means a cached reply is not used in place of the network
                    // result.
                    return false;
                }

                @Override
                public void onSuccess(String result) {


                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {


                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            if ("200".equals(jsonObject1.getString("code"))) {
                                Gson gson = new Gson();
                                GroupWebBean groupWebBean = gson.fromJson(result, GroupWebBean.class);
                                if (groupWebBean != null) {
                                    if (groupWebBean.getData() != null) {
                                        UserCacheManager.saveGroupsinfo(toChatUsername, result);
                                        groupAdminBean = groupWebBean.getData();
                                        GroupCacheUtil.I().setGroupAdminBean(groupAdminBean);
                                        upDataUI(groupAdminBean);
                                        init(groupAdminBean);
                                        if (isList) {
                                            updateUser(toChatUsername, usernameid);

                                        }
                                    }
                                }
                            } else if ("501".equals(jsonObject1.getString("code"))) {
                                // Code "501" shows the non-cancelable exit dialog and deletes the
                                // conversation together with its messages.
                                setIsExit();
                                EMClient.getInstance().chatManager().deleteConversation(groupId, true);
                            } else {
                                showToast(jsonObject1.getString("message"));

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty reply dismisses any loading dialog and shows a failure toast.
                        dismissLogdingDialog();
                        showToast("请求失败");

                    }


                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A network error clears the bean in GroupCacheUtil, while the fragment's
                    // groupAdminBean keeps its last value.
                    GroupCacheUtil.I().setGroupAdminBean(null);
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
     * Same request and reply codes as update, but success only refreshes the stored bean. Plain
     * members of a group that is not all-banned get a member-status fetch, plain members of an
     * all-banned group go to setOpenGroup, and admins and managers are left as they are; upDataUI
     * and init are not re-run.
     */
    public void updateAdmin(final String groupId) {
        String token = ShareTokenUtils.getToken(getActivity());
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req = RequestBuilderUtil.requestGroupDetail(token, groupId);

            RequestService.getInstance(getActivity()).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {


                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {


                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            if ("200".equals(jsonObject1.getString("code"))) {
                                Gson gson = new Gson();
                                GroupWebBean groupWebBean = gson.fromJson(result, GroupWebBean.class);
                                if (groupWebBean != null) {
                                    if (groupWebBean.getData() != null) {
                                        UserCacheManager.saveGroupsinfo(toChatUsername, result);
                                        groupAdminBean = groupWebBean.getData();
                                        GroupCacheUtil.I().setGroupAdminBean(groupAdminBean);

                                        if (groupAdminBean != null) {
                                            if (!groupAdminBean.getIsmanager() && !groupAdminBean.getIsadmin()) {
                                                if (!groupAdminBean.getIsallbanned()) {
                                                    updateUser(toChatUsername, usernameid);
                                                } else {
                                                    ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setOpenGroup();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if ("501".equals(jsonObject1.getString("code"))) {
                                setIsExit();
                                EMClient.getInstance().chatManager().deleteConversation(groupId, true);

                            } else {
                                showToast(jsonObject1.getString("message"));

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        dismissLogdingDialog();
                        showToast("请求失败");

                    }


                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    GroupCacheUtil.I().setGroupAdminBean(null);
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
     * Shown when the server reports the group missing; it cannot be cancelled, and both buttons
     * finish the activity.
     */
    private void setIsExit() {

        if (dialogexit == null) {
            dialogexit = new PublicDialog(getActivity(), "温馨提示", "没有发现该群信息!", "设置");

            dialogexit.setClicklistener(new PublicDialog.OnListener() {

                @Override
                public void doConfirm() {
                    getActivity().finish();
                }

                @Override
                public void doCancel() {
                    getActivity().finish();
                }
            });

            dialogexit.show();

            dialogexit
                    .setCanceledOnTouchOutside(false);
            dialogexit.setCancelable(false);
            dialogexit.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogexit = null;


                }
            });
        }
    }

    /**
     * 比较时间
     */
    private void checkSendRate() {
        // Loads up to 100 of this conversation's messages from the database on a worker thread and
        // keeps the current user's own. With at least 10 own messages, emend is the tenth from the
        // end of that list, and num is the whole minutes since it was sent. num 0 sends non-admins
        // to setOpenGroup with the extend menu hidden, and anything higher calls setCloseGroup.
        // For example, 45 s gives 45000 / 1000 / 60 = 0, and 61 s gives 1.
        if (conversation != null) {
            ThreadTool.I().executeSafe(new Runnable() {
                @Override
                public void run() {

                    try {
                        List<EMMessage> msgs = conversation.loadMoreMsgFromDB(null, 100);
                        List<EMMessage> emMessageList = new ArrayList<>();
                        if (msgs != null) {
                            // Fewer than 10 loaded messages, or fewer than 10 own ones, leave the
                            // menu unchanged.
                            if (msgs.size() > 9) {
                                for (EMMessage emMessage : msgs) {
                                    if (emMessage.getFrom().equals(DemoHelper.getInstance().getCurrentUserName())) {
                                        emMessageList.add(emMessage);
                                    }
                                }
                                if (emMessageList.size() > 9) {
                                    final EMMessage message = emMessageList.get(emMessageList.size() - 1);
                                    final EMMessage emend = emMessageList.get(emMessageList.size() - 10);
                                    final long timeStamp = System.currentTimeMillis();
                                    Long ltime = timeStamp - emend.getMsgTime();
                                    final long num = ltime / 1000 / 60;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (num <= 0) {
                                                if (!GroupCacheUtil.I().isAdmin()) {
                                                    if (inputMenu != null) {
                                                        inputMenu.hideExtendMenuContainer();
                                                    }
                                                    ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setOpenGroup();

                                                }

                                            } else {
                                                ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setCloseGroup();
                                            }
                                        }
                                    });

                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });
        }
    }


    /**
     * 判断群状态
     *
     * @param groupAdminBean
     */
    private void upDataUI(GroupWebBean.DataBean groupAdminBean) {
        // Admins and managers get the voice control and the dou item; everyone else has the voice
        // control hidden. A focus list fills the pinned area through onFocusListInit; without one,
        // fr_msg_top is hidden. This runs on every successful update.
        if (groupAdminBean.getIsadmin()) {
            ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setWenVoiceVisidle();
            inputMenu.registerNewMenuItem(R.string.attach_dou, R.drawable.chatx_dou_selector, ITEM_DOU,
                    extendMenuItemClickListener);

        } else if (groupAdminBean.getIsmanager()) {
            inputMenu.registerNewMenuItem(R.string.attach_dou, R.drawable.chatx_dou_selector, ITEM_DOU,
                    extendMenuItemClickListener);
            ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setWenVoiceVisidle();
        } else {

            ((EaseChatPrimaryMenu) inputMenu.getPrimaryMenu()).setWenVoiceGone();

        }
        if (groupAdminBean.getFocusList() != null) {
            onFocusListInit(groupAdminBean.getFocusList());
        } else {
            fr_msg_top.setVisibility(View.GONE);
        }

    }

    /**
     * 判断用户状态
     */
    public void updateUser(final String groupid, String usernameid) {
        // Fetches the given user's membership in the group with the stored token. On code "200"
        // with data, it stores groupdataBean here and in GroupCacheUtil and applies it through
        // upIsopen; other codes change nothing, and errors are only logged.
        String token = ShareTokenUtils.getToken(getActivity());
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req = RequestBuilderUtil.requestGroupUser(token, groupid, usernameid);
            RequestService.getInstance(getActivity()).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {


                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {


                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            if ("200".equals(jsonObject1.getString("code"))) {
                                Gson gson = new Gson();
                                GroupUserBean groupUserBean = gson.fromJson(result, GroupUserBean.class);
                                if (groupUserBean != null) {
                                    if (groupUserBean.getData() != null) {
                                        groupdataBean = groupUserBean.getData();
                                        GroupCacheUtil.I().setGroupdataBean(groupdataBean);

                                        upIsopen(groupid);

                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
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

    private void addImgName(final String imgname) {
        // Uploads a sticker path with type "2" while a loading dialog shows. On code "200" with
        // data, the sticker is stored in ExprCacheManager and updateStickers runs; otherwise the
        // server message or a failure text is shown.
        if (getActivity() != null) {
            final String token = ShareTokenUtils.getToken(getActivity());
            if (!TextUtils.isEmpty(token)) {
                showLogdingDialog("上传中,请稍后...");
                RequestService.Request req = RequestBuilderUtil.requestAddPhiz(token, imgname, "2");

                RequestService.getInstance(getActivity()).requestData(req, new Callback.CacheCallback<String>() {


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
                                    Gson gson = new Gson();
                                    ExprBigBean exprBigBean = gson.fromJson(result, ExprBigBean.class);
                                    if (exprBigBean != null) {
                                        if (exprBigBean.getData() != null) {
                                            ExprCacheManager.savesingle(exprBigBean.getData());
                                            updateStickers();

                                        }
                                    }

                                } else {
                                    showToast(jsonObject1.getString("message"));

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast("请求失败");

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
     * Maps text messages to custom rows by attributes checked in a fixed order: call flags, recall
     * flags, a non-empty conferenceId, then em_conference_op "invite". getCustomChatRowType and
     * getCustomChatRow follow the same order, so a message's type id and its presenter agree;
     * other messages get 0 and null.
     */
    private final class CustomChatRowProvider implements EaseCustomChatRowProvider {
        @Override
        public int getCustomChatRowTypeCount() {
            // Reports 14 types, which bounds the ids returned below.
            return 14;
        }

        @Override
        public int getCustomChatRowType(EMMessage message) {
            if (message.getType() == EMMessage.Type.TXT) {
                if (message.getBooleanAttribute("is_voice_call", false)) {
                    // Direction splits calls into received and sent row types.
                    return message.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE_CALL : MESSAGE_TYPE_SENT_VOICE_CALL;
                } else if (message.getBooleanAttribute("is_video_call", false)) {
                    return message.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO_CALL : MESSAGE_TYPE_SENT_VIDEO_CALL;
                } else if (message.getBooleanAttribute("message_recall", false)
                        || message.getBooleanAttribute("em_recall", false)) {
                    return MESSAGE_TYPE_RECALL;
                } else if (!"".equals(message.getStringAttribute("conferenceId", ""))) {
                    return MESSAGE_TYPE_CONFERENCE_INVITE;
                } else if ("invite".equals(message.getStringAttribute("em_conference_op", ""))) {
                    return MESSAGE_TYPE_LIVE_INVITE;
                }
            }
            return 0;
        }

        @Override
        public EaseChatRowPresenter getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
            // One presenter serves both call kinds in both directions, while the type ids above
            // still keep them apart.
            if (message.getType() == EMMessage.Type.TXT) {
                // voice call or video call
                if (message.getBooleanAttribute("is_voice_call", false) ||
                        message.getBooleanAttribute("is_video_call", false)) {
                    return new EaseChatVoiceCallPresenter();
                } else if (message.getBooleanAttribute("message_recall", false)
                        || message.getBooleanAttribute("em_recall", false)) {
                    return new EaseChatRecallPresenter();
                } else if (!"".equals(message.getStringAttribute("conferenceId", ""))) {
                    return new ChatRowConferenceInvitePresenter();
                } else if ("invite".equals(message.getStringAttribute("em_conference_op", ""))) {
                    return new ChatRowLivePresenter();
                } else {
                    return null;
                }
            }
            return null;
        }
    }
}
