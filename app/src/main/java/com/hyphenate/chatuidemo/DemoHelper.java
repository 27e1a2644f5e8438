/*
 * A process-wide singleton starts the chat SDK and its UI kit, holds the session's cached contacts
 * and robots, and turns SDK callbacks into broadcasts, notifier calls or a restart of the main
 * screen. init must run first, as the Application does: it builds the DemoModel, the notifier and
 * the broadcast manager that the listeners and most getters use, and only then registers the
 * listeners. Contacts and robots are loaded lazily from UserDao while a user is logged in, and
 * reset drops them once logout returns. The activity list tells the message listener whether the
 * main screen is up, which decides whether the notifier is asked to show each incoming message.
 */
package com.hyphenate.chatuidemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMMultiDeviceListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.cache.SysMsgCacheManager;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.cache.UserWebBean;
import com.hyphenate.chatuidemo.cache.UserWebManager;
import com.hyphenate.chatuidemo.db.DemoDBManager;
import com.hyphenate.chatuidemo.db.InviteMessgeDao;
import com.hyphenate.chatuidemo.db.UserDao;
import com.hyphenate.chatuidemo.domain.InviteMessage;
import com.hyphenate.chatuidemo.domain.RobotUser;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseNotifier;
import com.talnoria.jpzclim.ApiConstValue;
import com.talnoria.jpzclim.MainXActivity;
import com.talnoria.jpzclim.Notif.JpzNotifier;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Glue between the app and the chat SDK: starts the SDK on the app's server address, keeps the
 * logged-in chat user, the settings, the notifier, the local contacts and invitations, and turns
 * the SDK's events into the broadcasts the main screen listens for:
 * local "action_contact_changed" / "action_ADD_changed" (contacts), "action_group_changed" (group
 * membership), "action_group_newchanged" (a new system notice), global "action_ADD_new_Friend"
 * (extra "friendid"), and MainXActivity started with "conflict" / "account_removed" /
 * "user_forbidden" when the chat server ends the session.
 */
public class DemoHelper {
    private static final String TAG = "DemoHelper";
    /**
     * Created on the first getInstance call and never replaced, so a second init call reconfigures
     * this same object.
     */
    private static DemoHelper instance;

    /**
     * Set to the application context when one exists, so the long-lived helper does not hold on to
     * an Activity.
     */
    private Context appContext;
    private DemoModel demoModel;
    private EaseNotifier notifier;
    private UserProfileManager userProManager;
    /**
     * Null means not loaded yet; getContactList fills it from UserDao while logged in, and init
     * and reset clear it.
     */
    private Map<String, EaseUser> contactList;
    /**
     * Same lazy rule as contactList, filled by getRobotList.
     */
    private Map<String, RobotUser> robotList;
    /**
     * Newest first; it is locked on itself rather than on the helper, so pushActivity, popActivity
     * and onNewMessages never wait behind the synchronized helper methods.
     */
    private final List<Activity> activityList = new ArrayList<>();
    /**
     * Assigned in init before registerListeners, because every listener below sends through it.
     */
    private LocalBroadcastManager broadcastManager;

    private DemoHelper() {
    }

    /**
     * Synchronized so two first callers on different threads cannot each create an instance.
     */
    public static synchronized DemoHelper getInstance() {
        if (instance == null) {
            instance = new DemoHelper();
        }
        return instance;
    }

    /** Starts the chat SDK on R.string.server_url and registers the listeners (from the Application). */
    public synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        demoModel = new DemoModel(appContext);
        // Drops the caches and the activity list from any earlier init, and closes the local chat
        // database, so the next user starts from empty state.
        contactList = null;
        robotList = null;
        activityList.clear();
        DemoDBManager.getInstance().closeDB();

        EMOptions options = new EMOptions();
        // The REST address is put on the options before EMClient.init, which takes the options as
        // it starts.
        options.setRestServer(appContext.getString(R.string.server_url));
        EMClient.getInstance().init(appContext, options);
        EaseUI easeUI = EaseUI.getInstance();
        // The UI kit is started after the SDK and with the same options object.
        easeUI.init(appContext, options);
        // Kept in a field so pushActivity, onNewMessages and friend invites drive the same
        // notifier that EaseUI uses.
        notifier = new JpzNotifier(appContext);
        easeUI.setNotifier(notifier);
        easeUI.setUserProfileProvider(new EaseUI.EaseUserProfileProvider() {
            @Override
            public EaseUser getUser(String username) {
                // Profile lookups for the UI kit go through UserCacheManager, the same cache that
                // asyncGetCurrentUserInfo fills for the logged-in user.
                return UserCacheManager.getEaseUser(username);
            }
        });
        easeUI.setSettingsProvider(new EaseUI.EaseSettingsProvider() {
            @Override
            public boolean isMsgNotifyAllowed(EMMessage message) {
                // With a null message only the global switch counts; otherwise the conversation
                // must also not be muted, so a muted chat stays silent even while notifications
                // are on.
                return demoModel.getSettingMsgNotification() && (message == null || !isMuted(message));
            }

            @Override
            public boolean isMsgSoundAllowed(EMMessage message) {
                // Sound and vibration depend only on their own switches, not on the message or on
                // mute.
                return demoModel.getSettingMsgSound();
            }

            @Override
            public boolean isMsgVibrateAllowed(EMMessage message) {
                return demoModel.getSettingMsgVibrate();
            }
        });

        broadcastManager = LocalBroadcastManager.getInstance(appContext);
        registerListeners();
    }

    /** The user muted this message's conversation (the flag the main screen also reads). */
    private boolean isMuted(EMMessage message) {
        // For a group message the group id is in getTo; for a one-to-one message the peer is the
        // sender.
        String chat = message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo() : message.getFrom();
        // The key is the user name followed by the chat id: user "u1" in group "g7" reads "u1g7",
        // and a message from "u2" reads "u1u2".
        return ShareTokenUtils.getUserShield(appContext, getCurrentUserName() + chat);
    }

    // ------------------------------------------------------------------ session

    public boolean isLoggedIn() {
        return EMClient.getInstance().isLoggedInBefore();
    }

    /** The chat id of the logged-in user (the app user id); null before any login. */
    public String getCurrentUserName() {
        // The stored name wins; when it is null or empty the SDK's current user is used. Before
        // init demoModel is null, so only the SDK is asked.
        String user = demoModel == null ? null : demoModel.getCurrentUsername();
        if (TextUtils.isEmpty(user)) {
            user = EMClient.getInstance().getCurrentUser();
        }
        return user;
    }

    public void setCurrentUserName(String username) {
        // init must have run first, because demoModel is created there.
        demoModel.setCurrentUsername(username);
    }

    /**
     * Logs out of the chat server (on a background thread); whatever the answer, the local session
     * state is dropped. The callback may be null.
     */
    public void logout(boolean unbindDeviceToken, final EMCallBack callback) {
        // reset runs on success and on error alike, and before the caller's callback, so the
        // callback already sees cleared caches and no stored user name.
        EMClient.getInstance().logout(unbindDeviceToken, new EMCallBack() {
            @Override
            public void onSuccess() {
                reset();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }

            @Override
            public void onError(int code, String error) {
                reset();
                if (callback != null) {
                    callback.onError(code, error);
                }
            }
        });
    }

    /**
     * Synchronized with the lazy getters, so a load cannot interleave with the clearing.
     */
    private synchronized void reset() {
        contactList = null;
        robotList = null;
        // Storing null removes the key, so getCurrentUserName then falls back to the SDK's user.
        demoModel.setCurrentUsername(null);
        DemoDBManager.getInstance().closeDB();
    }

    public DemoModel getModel() {
        return demoModel;
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }

    /**
     * Created lazily; as an inner class it needs the helper instance to read the current user.
     */
    public synchronized UserProfileManager getUserProfileManager() {
        if (userProManager == null) {
            userProManager = new UserProfileManager();
        }
        return userProManager;
    }

    // ------------------------------------------------------------------ contacts, robots

    /** The local contacts of the logged-in user (empty when nobody is logged in). */
    public synchronized Map<String, EaseUser> getContactList() {
        // When nobody is logged in, each call returns a new empty map that is not stored, so
        // anything put into it is not kept.
        if (!isLoggedIn()) {
            return new Hashtable<>();
        }
        if (contactList == null) {
            // The DAO's result is copied into a Hashtable that is kept and changed in place by the
            // contact listener.
            contactList = new Hashtable<>(new UserDao(appContext).getContactList());
        }
        return contactList;
    }

    public synchronized Map<String, RobotUser> getRobotList() {
        // Loaded only while logged in; until then, and after reset, this returns null.
        if (robotList == null && isLoggedIn()) {
            robotList = new UserDao(appContext).getRobotUser();
        }
        return robotList;
    }

    // ------------------------------------------------------------------ activity stack

    /** The main screen is showing: it plays the tones itself, and the pending notification goes. */
    public void pushActivity(Activity activity) {
        synchronized (activityList) {
            // The activity is put first, and an activity that is already listed is not added
            // twice.
            if (!activityList.contains(activity)) {
                activityList.add(0, activity);
            }
        }
        // Runs on every push, including a repeated push of the same activity.
        notifier.reset();
    }

    public void popActivity(Activity activity) {
        synchronized (activityList) {
            // Removing an activity that is not listed changes nothing.
            activityList.remove(activity);
        }
    }

    // ------------------------------------------------------------------ SDK events

    private void registerListeners() {
        EMClient.getInstance().addConnectionListener(new EMConnectionListener() {
            @Override
            public void onConnected() {
                LogUtils.e(TAG, "connected to the chat server");
            }

            @Override
            public void onDisconnected(int error) {
                // Only these three codes end the session; any other disconnect code is ignored
                // here.
                if (error == EMError.USER_LOGIN_ANOTHER_DEVICE) {
                    onSessionEnded("conflict");
                } else if (error == EMError.USER_REMOVED) {
                    onSessionEnded("account_removed");
                } else if (error == EMError.SERVER_SERVICE_RESTRICTED) {
                    onSessionEnded("user_forbidden");
                }
            }
        });
        EMClient.getInstance().contactManager().setContactListener(new ContactListener());
        EMClient.getInstance().addMultiDeviceListener(new EMMultiDeviceListener() {
            @Override
            public void onContactEvent(int event, String target, String ext) {
                // Any multi-device contact event sends the same broadcast, whatever its event code
                // or target.
                broadcastManager.sendBroadcast(new Intent("action_contact_changed"));
            }

            @Override
            public void onGroupEvent(int event, String target, List<String> usernames) {
                broadcastManager.sendBroadcast(new Intent("action_group_changed"));
            }
        });
        EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                onNewMessages(messages);
            }

            // Command, read, delivered, recalled and changed events are only logged, with no
            // broadcast or notification.
            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
                LogUtils.e(TAG, "cmd messages: " + messages.size());
            }

            @Override
            public void onMessageRead(List<EMMessage> messages) {
                LogUtils.e(TAG, "read: " + messages.size());
            }

            @Override
            public void onMessageDelivered(List<EMMessage> messages) {
                LogUtils.e(TAG, "delivered: " + messages.size());
            }

            @Override
            public void onMessageRecalled(List<EMMessage> messages) {
                LogUtils.e(TAG, "recalled: " + messages.size());
            }

            @Override
            public void onMessageChanged(EMMessage message, Object change) {
                LogUtils.e(TAG, "changed: " + message.getMsgId());
            }
        });
    }

    /** The chat server ended the session: the main screen shows why and goes back to login. */
    private void onSessionEnded(String reason) {
        LogUtils.e(TAG, "session ended: " + reason);
        Intent intent = new Intent(appContext, MainXActivity.class);
        // NEW_TASK is required to start an activity from the application context; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainXActivity, which then receives the intent in
        // onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The reason itself is the extra's key with the value true, for example "conflict" = true.
        intent.putExtra(reason, true);
        appContext.startActivity(intent);
    }

    /**
     * Notices from the system account change the notice badges. While the main screen is not
     * showing, the notifier shows each message the settings allow (not muted, notifications on)
     * when the app is in the background.
     */
    private void onNewMessages(List<EMMessage> messages) {
        boolean mainShowing;
        // Read once per batch, so every message in the list takes the same branch even if the
        // screen opens meanwhile.
        synchronized (activityList) {
            mainShowing = !activityList.isEmpty();
        }
        for (EMMessage message : messages) {
            // Calling equals on the constant keeps a null sender from throwing; each matching
            // message sends its own broadcast, so three notices in one batch send three
            // broadcasts.
            if (ApiConstValue.userAdminid.equals(message.getFrom())) {
                broadcastManager.sendBroadcast(new Intent("action_group_newchanged"));
            }
            if (!mainShowing) {
                notifier.onNewMsg(message);
            }
        }
    }

    /**
     * Every handler updates the stored state first and broadcasts last, so receivers reading the
     * contact list or the database see the change.
     */
    private class ContactListener implements EMContactListener {
        @Override
        public void onContactAdded(String username) {
            EaseUser user = new EaseUser(username);
            // Goes into the kept map while logged in and also into the database, so a later reload
            // after reset still has the contact.
            getContactList().put(username, user);
            new UserDao(appContext).saveContact(user);
            newFriend(username);
            broadcastManager.sendBroadcast(new Intent("action_contact_changed"));
        }

        @Override
        public void onContactDeleted(String username) {
            // Removes the user from the memory map, the contact table, the invitations, the friend
            // cache and the friend notices, so no screen keeps showing the deleted friend.
            getContactList().remove(username);
            new UserDao(appContext).deleteContact(username);
            new InviteMessgeDao(appContext).deleteMessage(username);
            FriendsCacheManager.deleFriend(username);
            SysMsgCacheManager.deleFriendMsg(username);
            broadcastManager.sendBroadcast(new Intent("action_contact_changed"));
        }

        /** A friend request: stored for the new-friends screen and counted on the contacts tab. */
        @Override
        public void onContactInvited(String username, String reason) {
            InviteMessgeDao dao = new InviteMessgeDao(appContext);
            // Deleting earlier invitations from the same user first keeps one stored invitation
            // per user.
            dao.deleteMessage(username);
            InviteMessage msg = new InviteMessage();
            msg.setFrom(username);
            msg.setTime(System.currentTimeMillis());
            msg.setReason(reason);
            msg.setStatus(InviteMessage.InviteMessageStatus.BEINVITEED);
            dao.saveMessage(msg);
            // The unread count rises by one for each invitation, even a repeated one from the same
            // user: two requests from "u2" add 2.
            dao.saveUnreadMessageCount(dao.getUnreadMessagesCount() + 1);
            SysMsgCacheManager.deleFriendMsg(username);
            // The status is stored as its enum ordinal, so the stored numbers depend on the order
            // of InviteMessageStatus's constants.
            SysMsgCacheManager.saveNewFriendMsg(username, reason, msg.getStatus().ordinal());
            UserCacheManager.upUseridData(username, null);
            // The tone is gated only by the notification switch; mute and the sound and vibration
            // switches are not checked here.
            if (demoModel.getSettingMsgNotification()) {
                notifier.vibrateAndPlayTone(null);
            }
            broadcastManager.sendBroadcast(new Intent("action_contact_changed"));
        }

        /** Someone accepted my request: a new friend. */
        @Override
        public void onFriendRequestAccepted(String username) {
            newFriend(username);
            // An accepted request sends "action_ADD_changed" instead of the
            // "action_contact_changed" that onContactAdded sends.
            broadcastManager.sendBroadcast(new Intent("action_ADD_changed"));
        }

        @Override
        public void onFriendRequestDeclined(String username) {
            LogUtils.e(TAG, username + " declined the friend request");
            broadcastManager.sendBroadcast(new Intent("action_ADD_changed"));
        }

        private void newFriend(String username) {
            Intent intent = new Intent("action_ADD_new_Friend");
            // Setting the package limits this app-wide broadcast to receivers inside this app.
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("friendid", username);
            appContext.sendBroadcast(intent);
        }
    }

    /** Fetches the logged-in user's own profile into the user cache and the push nickname. */
    public class UserProfileManager {
        public void asyncGetCurrentUserInfo() {
            // Captured before the request, so the reply is saved under the user who was logged in
            // when it started.
            final String me = getCurrentUserName();
            UserCacheManager.upUseridData(me, new UserWebManager.UserCallback() {
                @Override
                public void onCompleted(UserWebBean.DataBean dataBean) {
                    UserCacheManager.saveLogin(me, dataBean.getUser_name(), dataBean.getPortrait());
                }

                @Override
                public void onError() {
                    LogUtils.e(TAG, "could not load the profile of " + me);
                }
            });
        }
    }
}
