// Stand-in for the chat SDK's com.hyphenate.chat.EMClient: the chat client singleton. It talks to
// the stub chat server (stubs/server, /im/ endpoints) at the address EMOptions.setRestServer gives:
// login with the IM credentials the app backend issued, logout, account creation, the managers, and
// a background poll that brings new messages, CMD messages, read and recall events and contact / group
// changes; listeners are called on the main thread. The login is remembered (shared preferences), so
// a restarted app logs in again on init, as the SDK does.
package com.hyphenate.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMClientListener;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMMultiDeviceListener;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;
import com.hyphenate.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class EMClient {
    private static final String TAG = "EMClient";
    private static final String PREFS = "hyphenate_client";
    /**
     * The stub gets new messages and events by polling the server every 300 ms, waiting 1000 ms
     * after a failure. The SDK instead keeps a long-lived connection that pushes them.
     */
    private static final long POLL_MS = 300;
    private static final EMClient INSTANCE = new EMClient();

    /** One login: its token, its background poll and the worker that sends in order. */
    static final class Session {
        final String user;
        final String password;
        private String token;
        volatile boolean alive = true;
        boolean loaded;
        long stateSig;
        final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return daemon(r, "em-worker");
            }
        });

        Session(String user, String password) {
            this.user = user;
            this.password = password;
        }

        /** Runs r on the worker; false when the session has ended. */
        boolean run(Runnable r) {
            try {
                worker.execute(r);
                return true;
            } catch (RejectedExecutionException e) {
                return false;
            }
        }

        synchronized String token() {
            return token;
        }

        synchronized void setToken(String token) {
            this.token = token;
        }
    }

    private Context appContext;
    private EMRest rest;
    private volatile Session session;
    private volatile boolean connected;
    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private final EMContactManager contactManager = new EMContactManager(this);
    private final EMPushManager pushManager = new EMPushManager(this);
    private final EMChatRoomManager chatRoomManager = new EMChatRoomManager(this);
    private final CopyOnWriteArrayList<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private final CopyOnWriteArrayList<EMClientListener> clientListeners = new CopyOnWriteArrayList<EMClientListener>();
    private final CopyOnWriteArrayList<EMMultiDeviceListener> multiDeviceListeners = new CopyOnWriteArrayList<EMMultiDeviceListener>();

    private EMClient() {
    }

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the client to the app and the server address. A second init for the same app does
     * nothing; a new app (process) starts from a clean client and logs in again with the saved login.
     */
    public synchronized void init(Context context, EMOptions options) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app == appContext) return;
        end(session);
        session = null;
        connected = false;
        clearMemory();
        connectionListeners.clear();
        clientListeners.clear();
        multiDeviceListeners.clear();
        chatManager.listeners.clear();
        contactManager.listeners.clear();
        appContext = app;
        rest = new EMRest((options == null ? new EMOptions() : options).getRestServer());
        SharedPreferences p = prefs();
        String user = p.getString("user", null);
        String password = p.getString("password", null);
        PathUtil.getInstance().initDirs(app, user);
        if (user != null && password != null) {
            Session s = new Session(user, password);
            session = s;
            startPolling(s);
        }
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------ login / logout

    /** Logs in on a background thread; the callback is called on the main thread. */
    public void login(final String username, final String password, final EMCallBack callback) {
        // The SDK calls the login callback on a background thread. This stub posts both success
        // and error to the main thread, so callers here never need to switch threads themselves.
        final EMRest r = rest;
        if (r == null) {
            post(new Runnable() {
                public void run() {
                    callback.onError(EMError.GENERAL_ERROR, "EMClient.init was not called");
                }
            });
            return;
        }
        Session current = session;
        if (current != null && current.alive) {
            post(new Runnable() {
                public void run() {
                    callback.onError(EMError.USER_ALREADY_LOGIN, "already logged in");
                }
            });
            return;
        }
        daemon(new Runnable() {
            @Override
            public void run() {
                final Session s = new Session(username, password);
                try {
                    if (username == null || username.isEmpty()) {
                        throw new HyphenateException(EMError.USER_ILLEGAL_ARGUMENT, "empty user name");
                    }
                    synchronized (EMClient.this) {
                        session = s;
                        PathUtil.getInstance().initDirs(appContext, username);
                    }
                    load(s);
                    prefs().edit().putString("user", username).putString("password", password).apply();
                    startPolling(s);
                    setConnected(s, true, 0);
                    post(new Runnable() {
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (final HyphenateException e) {
                    synchronized (EMClient.this) {
                        if (session == s) session = null;
                    }
                    end(s);
                    clearMemory();
                    post(new Runnable() {
                        public void run() {
                            callback.onError(e.getErrorCode(), e.getMessage());
                        }
                    });
                }
            }
        }, "em-login").start();
    }

    /** Ends the login (blocking): the server forgets the token, the client its memory and saved login. Returns 0 or an EMError code. */
    public int logout(boolean unbindToken) {
        Session s;
        synchronized (this) {
            s = session;
            session = null;
        }
        if (s == null) return 0;
        end(s);
        int result = 0;
        String token = s.token();
        if (token != null && rest != null) {
            try {
                rest.post("/im/logout", token, null);
            } catch (HyphenateException e) {
                if (unbindToken) result = e.getErrorCode();
            }
        }
        connected = false;
        clearMemory();
        if (appContext != null) prefs().edit().clear().apply();
        return result;
    }

    /** Logs out on a background thread; the callback is called there. */
    public void logout(final boolean unbindToken, final EMCallBack callback) {
        daemon(new Runnable() {
            @Override
            public void run() {
                int r = logout(unbindToken);
                if (callback == null) return;
                if (r == 0) callback.onSuccess();
                else callback.onError(r, "logout failed");
            }
        }, "em-logout").start();
    }

    /** Registers an IM account on the chat server (blocking). */
    public void createAccount(String username, String password) throws HyphenateException {
        if (rest == null) throw new HyphenateException(EMError.GENERAL_ERROR, "EMClient.init was not called");
        if (username == null || username.trim().isEmpty()) throw new HyphenateException(EMError.USER_ILLEGAL_ARGUMENT, "empty user name");
        rest.post("/im/register", null, EMJson.of("username", username, "password", password));
    }

    public boolean isLoggedInBefore() {
        return session != null;
    }

    public boolean isConnected() {
        Session s = session;
        return s != null && s.alive && connected;
    }

    public String getCurrentUser() {
        Session s = session;
        return s == null ? null : s.user;
    }

    // ------------------------------------------------------------------ managers and listeners

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMPushManager pushManager() {
        return pushManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatRoomManager;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void addClientListener(EMClientListener listener) {
        if (listener != null && !clientListeners.contains(listener)) clientListeners.add(listener);
    }

    public void removeClientListener(EMClientListener listener) {
        clientListeners.remove(listener);
    }

    public void addMultiDeviceListener(EMMultiDeviceListener listener) {
        if (listener != null && !multiDeviceListeners.contains(listener)) multiDeviceListeners.add(listener);
    }

    // ------------------------------------------------------------------ for the managers

    Session session() {
        return session;
    }

    EMRest rest() {
        return rest;
    }

    /** A blocking request for the logged-in user; returns the answer's data. */
    Object call(String path, JSONObject body) throws HyphenateException {
        Session s = session;
        if (s == null || !s.alive || rest == null) throw new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in");
        ensureToken(s);
        return rest.post(path, s.token(), body);
    }

    /** A request sent in order on the login's worker thread; failures are logged. */
    void enqueue(final String path, final JSONObject body) {
        final Session s = session;
        if (s == null || !s.alive || rest == null) return;
        s.run(new Runnable() {
            @Override
            public void run() {
                try {
                    ensureToken(s);
                    rest.post(path, s.token(), body);
                } catch (HyphenateException e) {
                    EMLog.e(TAG, path + ": " + e.getMessage());
                }
            }
        });
    }

    /** Loads the login's conversations, groups and contacts from the server if not done yet. */
    void ensureLoaded() {
        Session s = session;
        if (s == null || !s.alive) return;
        try {
            load(s);
        } catch (HyphenateException e) {
            EMLog.e(TAG, "load: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ internals

    private void ensureToken(Session s) throws HyphenateException {
        synchronized (s) {
            if (s.token != null) return;
            JSONObject data = (JSONObject) rest.post("/im/login", null, EMJson.of("username", s.user, "password", s.password));
            s.token = data.optString("token");
        }
    }

    private void load(Session s) throws HyphenateException {
        synchronized (s) {
            if (s.loaded) return;
            ensureToken(s);
            JSONObject data = (JSONObject) rest.get("/im/sync", s.token());
            if (session != s) return;
            chatManager.loadHistory(data.optJSONArray("conversations"), s.user);
            applyState(s, data, true);
            s.loaded = true;
        }
    }

    private void clearMemory() {
        chatManager.clear();
        groupManager.clear();
        contactManager.clear();
    }

    private void end(Session s) {
        if (s == null) return;
        s.alive = false;
        s.worker.shutdown();
    }

    private void startPolling(final Session s) {
        daemon(new Runnable() {
            @Override
            public void run() {
                while (s.alive && session == s) {
                    long pause = POLL_MS;
                    try {
                        load(s);
                        JSONObject data = (JSONObject) rest.get("/im/poll?sig=" + s.stateSig, s.token());
                        if (!s.alive || session != s) break;
                        setConnected(s, true, 0);
                        handlePoll(s, data);
                    } catch (HyphenateException e) {
                        if (!s.alive || session != s) break;
                        int code = e.getErrorCode();
                        if (code == EMError.USER_NOT_FOUND) code = EMError.USER_REMOVED;
                        if (code == EMError.USER_LOGIN_ANOTHER_DEVICE || code == EMError.USER_REMOVED
                                || code == EMError.USER_AUTHENTICATION_FAILED) {
                            // the session is over: the app has to log out (and may log in again)
                            end(s);
                            setConnected(s, false, code);
                            break;
                        }
                        if (code == EMError.USER_NOT_LOGIN) {
                            s.setToken(null);
                        }
                        setConnected(s, false, code == EMError.USER_NOT_LOGIN ? EMError.SERVER_NOT_REACHABLE : code);
                        pause = 1000;
                    } catch (RuntimeException e) {
                        EMLog.e(TAG, "poll: " + e);
                        pause = 1000;
                    }
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "em-poll").start();
    }

    private void setConnected(Session s, final boolean now, final int error) {
        synchronized (this) {
            if (session != s && now) return;
            if (connected == now && now) return;
            boolean was = connected;
            connected = now;
            if (!now && !was && s.alive) return;
        }
        post(new Runnable() {
            public void run() {
                for (EMConnectionListener l : connectionListeners) {
                    if (now) l.onConnected();
                    else l.onDisconnected(error);
                }
            }
        });
    }

    private void handlePoll(Session s, JSONObject data) {
        final List<EMMessage> messages = new ArrayList<EMMessage>();
        final List<EMMessage> cmds = new ArrayList<EMMessage>();
        final List<EMMessage> recalled = new ArrayList<EMMessage>();
        final List<EMMessage> read = new ArrayList<EMMessage>();
        final List<String[]> contactAnswers = new ArrayList<String[]>();
        JSONArray events = data.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject ev = events.optJSONObject(i);
            if (ev == null) continue;
            String kind = ev.optString("kind");
            if ("message".equals(kind)) {
                EMMessage m = EMMessage.fromJson(ev.optJSONObject("msg"), s.user);
                chatManager.received(m);
                (m.type == EMMessage.Type.CMD ? cmds : messages).add(m);
            } else if ("recall".equals(kind)) {
                EMMessage m = chatManager.recalled(ev.optString("conversationId"), ev.optString("msgId"));
                if (m != null) recalled.add(m);
            } else if ("read".equals(kind)) {
                read.addAll(chatManager.readByPeer(ev.optString("conversationId"), ev.optJSONArray("msgIds")));
            } else if ("contact".equals(kind)) {
                contactAnswers.add(new String[]{ev.optString("event"), ev.optString("username")});
            }
        }
        applyState(s, data, false);
        if (messages.isEmpty() && cmds.isEmpty() && recalled.isEmpty() && read.isEmpty() && contactAnswers.isEmpty()) {
            return;
        }
        // The stub delivers message and contact events to the listeners on the main thread. The
        // SDK calls its message listeners on a background thread.
        post(new Runnable() {
            public void run() {
                for (EMMessageListener l : chatManager.listeners) {
                    if (!messages.isEmpty()) l.onMessageReceived(Collections.unmodifiableList(messages));
                    if (!cmds.isEmpty()) l.onCmdMessageReceived(Collections.unmodifiableList(cmds));
                    if (!read.isEmpty()) l.onMessageRead(Collections.unmodifiableList(read));
                    if (!recalled.isEmpty()) l.onMessageRecalled(Collections.unmodifiableList(recalled));
                }
                for (String[] a : contactAnswers) {
                    for (EMContactListener l : contactManager.listeners) {
                        if ("accepted".equals(a[0])) l.onFriendRequestAccepted(a[1]);
                        else if ("declined".equals(a[0])) l.onFriendRequestDeclined(a[1]);
                    }
                }
            }
        });
    }

    /** Takes the contact / group state when the server sent one (it does when it changed). */
    private void applyState(Session s, JSONObject data, boolean quiet) {
        JSONObject state = data.optJSONObject("state");
        if (state == null) return;
        s.stateSig = data.optLong("sig", 0);
        final List<Object[]> groupsGone = groupManager.replace(state.optJSONArray("groups"));
        final List<String[]> contactEvents = contactManager.replace(state.optJSONArray("contacts"),
                state.optJSONArray("requests"), quiet, data.optJSONArray("invites"));
        if (quiet) groupsGone.clear();
        if (groupsGone.isEmpty() && contactEvents.isEmpty()) return;
        post(new Runnable() {
            public void run() {
                for (String[] e : contactEvents) {
                    for (EMContactListener l : contactManager.listeners) {
                        if ("added".equals(e[0])) l.onContactAdded(e[1]);
                        else if ("deleted".equals(e[0])) l.onContactDeleted(e[1]);
                        else if ("invited".equals(e[0])) l.onContactInvited(e[1], e[2]);
                    }
                }
                for (Object[] g : groupsGone) {
                    for (EMMultiDeviceListener l : multiDeviceListeners) {
                        l.onGroupEvent((Integer) g[0], (String) g[1], Collections.<String>emptyList());
                    }
                }
            }
        });
    }

    /** A background thread that does not keep the process alive. */
    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
