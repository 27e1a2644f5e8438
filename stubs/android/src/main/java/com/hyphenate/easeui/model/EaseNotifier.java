// Stand-in for the chat UI kit's EaseNotifier: new-message notification, tone and vibration, as the user's settings allow.
package com.hyphenate.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the user of new messages. onNewMsg(message) posts a notification (through handleMessage,
 * which subclasses may extend) while no screen of the app is in the foreground;
 * vibrateAndPlayTone(message) vibrates and plays the notification tone. Both obey EaseUI's
 * settings provider (notify / sound / vibrate) and the phone's silent mode; tones come at most
 * once a second. reset() removes the notification (the user is back in the app).
 */
public class EaseNotifier {
    protected static final int NOTIFY_ID = 0x155;
    protected static final String CHANNEL_ID = "ease_new_message";
    protected static final long[] VIBRATION_PATTERN = new long[]{0, 180, 80, 120};
    protected static final long TONE_MILLIS = 3000;

    protected final Context appContext;
    protected final NotificationManager notificationManager;
    protected final AudioManager audioManager;
    protected final Vibrator vibrator;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected long lastNotifyTime;
    protected int notifyNum;
    protected final Set<String> fromUsers = new HashSet<String>();
    protected Ringtone ringtone;

    public EaseNotifier(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // The tone and vibration are played by vibrateAndPlayTone, so the channel is silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "新消息",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /** A new message has come: notifies when the app is in the background and the settings allow it. */
    public synchronized void onNewMsg(EMMessage message) {
        if (message == null || message.getType() == EMMessage.Type.CMD) {
            return;
        }
        if (!EaseUI.getInstance().getSettingsProvider().isMsgNotifyAllowed(message)) {
            return;
        }
        if (EaseUI.getInstance().hasForegroundActivities()) {
            return;
        }
        handleMessage(message);
    }

    /**
     * Posts (or updates) the new-message notification for this message, then vibrates and plays
     * the tone. Tapping the notification opens the app.
     */
    protected void handleMessage(EMMessage message) {
        if (message == null || notificationManager == null) {
            return;
        }
        notifyNum++;
        fromUsers.add(message.getFrom());

        String nick = message.getFrom();
        EaseUser user = EaseUserUtils.getUserInfo(message.getFrom());
        if (user != null && user.getNickname() != null && user.getNickname().length() > 0) {
            nick = user.getNickname();
        }
        String text;
        if (notifyNum > 1 && fromUsers.size() > 1) {
            text = fromUsers.size() + "个联系人发来" + notifyNum + "条消息";
        } else if (notifyNum > 1) {
            text = nick + "发来" + notifyNum + "条消息";
        } else {
            text = nick + ": " + EaseCommonUtils.getMessageDigest(message, appContext);
        }

        PackageManager pm = appContext.getPackageManager();
        ApplicationInfo info = appContext.getApplicationInfo();
        CharSequence title = info.loadLabel(pm);
        int icon = info.icon != 0 ? info.icon : android.R.drawable.stat_notify_chat;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setNumber(notifyNum)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        Intent launch = pm.getLaunchIntentForPackage(appContext.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(appContext, NOTIFY_ID, launch, flags));
        }
        Notification notification = builder.build();
        try {
            notificationManager.notify(NOTIFY_ID, notification);
        } catch (SecurityException noPermission) {
            // Without the notification permission the tone and vibration below still tell the user.
        }
        vibrateAndPlayTone(message);
    }

    /**
     * Vibrates and plays the notification tone for a new message, as the settings allow, unless the
     * phone is in silent mode or the last tone was less than a second ago.
     */
    public void vibrateAndPlayTone(EMMessage message) {
        EaseUI.EaseSettingsProvider settings = EaseUI.getInstance().getSettingsProvider();
        if (message != null && !settings.isMsgNotifyAllowed(message)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastNotifyTime < 1000) {
            return;
        }
        lastNotifyTime = now;
        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        if (vibrator != null && settings.isMsgVibrateAllowed(message)) {
            vibrator.vibrate(VIBRATION_PATTERN, -1);
        }
        if (settings.isMsgSoundAllowed(message)) {
            playTone();
        }
    }

    private void playTone() {
        try {
            if (ringtone == null) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                ringtone = RingtoneManager.getRingtone(appContext, uri);
            }
            if (ringtone == null || ringtone.isPlaying()) {
                return;
            }
            ringtone.play();
            final Ringtone playing = ringtone;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (playing.isPlaying()) {
                        playing.stop();
                    }
                }
            }, TONE_MILLIS);
        } catch (RuntimeException noTone) {
            // A phone without a default notification tone only vibrates.
        }
    }

    /** Removes the new-message notification and starts counting afresh. */
    public synchronized void reset() {
        notifyNum = 0;
        fromUsers.clear();
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFY_ID);
        }
    }
}
