// Stand-in for the chat UI kit's EaseUI: the kit's entry point (init, user profile and settings providers, notifier, avatar options).
package com.hyphenate.easeui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The kit's singleton. init(context, options) starts the chat client with the options and the
 * kit's notifier, and follows the app's activities (which one is on top, whether the app is in
 * the foreground). The app hands it a user profile provider (nick and avatar of an IM id) and a
 * settings provider (may a message notify, ring, vibrate); without one every message may.
 */
public class EaseUI {

    /** Gives the nick and avatar of an IM id, or null when the app knows nothing of it. */
    public interface EaseUserProfileProvider {
        EaseUser getUser(String username);
    }

    /** The user's new-message settings, asked for each message. */
    public interface EaseSettingsProvider {
        boolean isMsgNotifyAllowed(EMMessage message);

        boolean isMsgSoundAllowed(EMMessage message);

        boolean isMsgVibrateAllowed(EMMessage message);
    }

    private static EaseUI instance;

    private Context appContext;
    private boolean inited;
    private EaseUserProfileProvider userProvider;
    private EaseSettingsProvider settingsProvider;
    private EaseNotifier notifier;
    private EaseAvatarOptions avatarOptions;
    /** Live activities of the app, the most recently resumed last. */
    private final List<Activity> activities = new ArrayList<Activity>();
    private int startedActivities;

    private EaseUI() {
    }

    public static synchronized EaseUI getInstance() {
        if (instance == null) {
            instance = new EaseUI();
        }
        return instance;
    }

    /**
     * Starts the chat client with the given options and sets the kit up. A second call does
     * nothing and returns true.
     */
    public synchronized boolean init(Context context, EMOptions options) {
        if (inited) {
            return true;
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        EMClient.getInstance().init(appContext, options);
        if (notifier == null) {
            notifier = new EaseNotifier(appContext);
        }
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
        inited = true;
        return true;
    }

    public Context getContext() {
        return appContext;
    }

    public void setUserProfileProvider(EaseUserProfileProvider userProvider) {
        this.userProvider = userProvider;
    }

    public EaseUserProfileProvider getUserProfileProvider() {
        return userProvider;
    }

    public void setSettingsProvider(EaseSettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    /** The app's settings provider, or one that allows everything when none was given. */
    public EaseSettingsProvider getSettingsProvider() {
        if (settingsProvider == null) {
            settingsProvider = new EaseSettingsProvider() {
                @Override
                public boolean isMsgNotifyAllowed(EMMessage message) {
                    return true;
                }

                @Override
                public boolean isMsgSoundAllowed(EMMessage message) {
                    return true;
                }

                @Override
                public boolean isMsgVibrateAllowed(EMMessage message) {
                    return true;
                }
            };
        }
        return settingsProvider;
    }

    /** The notifier made by init, or the one the app installed with setNotifier; null before init. */
    public EaseNotifier getNotifier() {
        return notifier;
    }

    /** Installs the app's own notifier (e.g. a subclass) in place of the kit's. */
    public void setNotifier(EaseNotifier notifier) {
        this.notifier = notifier;
    }

    /** The avatar look the app set; null until it sets one. */
    public EaseAvatarOptions getAvatarOptions() {
        return avatarOptions;
    }

    public void setAvatarOptions(EaseAvatarOptions avatarOptions) {
        this.avatarOptions = avatarOptions;
    }

    /** The most recently resumed live activity of the app, or null. */
    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** True while at least one activity of the app is started (visible). */
    public synchronized boolean hasForegroundActivities() {
        return startedActivities > 0;
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (EaseUI.this) {
                if (!activities.contains(activity)) {
                    activities.add(activity);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            synchronized (EaseUI.this) {
                startedActivities++;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            synchronized (EaseUI.this) {
                activities.remove(activity);
                activities.add(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (EaseUI.this) {
                startedActivities = Math.max(0, startedActivities - 1);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (EaseUI.this) {
                activities.remove(activity);
            }
        }
    }
}
