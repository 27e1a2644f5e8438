/*
 * Shows an incoming group alert screen, rings and vibrates while it is open, and lets the user
 * decline it or jump into that group's chat. launch packs the group ID, group name, icon URL,
 * admin name and role into extras, and onCreate reads them back to fill the views. onCreate then
 * fetches the audio and vibrator services and the settings model before calling
 * vibrateAndPlayTone, which reads all three. The sound loops and the vibration repeats until a
 * button handler or onDestroy stops them.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.DemoModel;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;

public class DouNewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DouNewActivity";
    private String groupid = "";//群ID
    private String groupname = "";//群名称
    private String grouphead = "";//图标
    private String adminname = "";
    /**
     * Role code from the launcher: 2 labels the sender as admin (管理员); any other value, including
     * the default 0 when the extra is missing, labels them as group owner (群主).
     */
    private int grade;//身份
    private TextView tv_dou_name = null;
    private TextView tv_dou_myname = null;
    private EaseImageView ic_dou_head = null;
    private ImageView iv_dou_left = null;
    private ImageView iv_dou_right = null;
    private ImageView iv_dou_bottom = null;

    /**
     * The extra keys written here must match the ones onCreate reads; grade goes in as an int so
     * getIntExtra can read it back.
     */
    public static void launch(Context context, String groupid, String groupname, String grouphead, String adminname, int grade) {
        Intent intent = new Intent();
        intent.setClass(context, DouNewActivity.class);
        intent.putExtra("groupid", groupid);
        intent.putExtra("groupname", groupname);
        intent.putExtra("grouphead", grouphead);
        intent.putExtra("adminname", adminname);
        intent.putExtra("grade", grade);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields null, and the TextUtils.isEmpty checks below treat null like
        // empty, so that view is simply left as laid out.
        groupid = getIntent().getStringExtra("groupid");
        groupname = getIntent().getStringExtra("groupname");
        grouphead = getIntent().getStringExtra("grouphead");
        adminname = getIntent().getStringExtra("adminname");
        grade = getIntent().getIntExtra("grade", 0);
        setContentView(R.layout.activity_newdou);
        tv_dou_myname = findViewById(R.id.tv_dou_myname);
        tv_dou_name = findViewById(R.id.tv_dou_name);
        ic_dou_head = findViewById(R.id.ic_dou_head);
        ic_dou_head.setShapeType(1);
        iv_dou_right = findViewById(R.id.iv_dou_right);
        iv_dou_left = findViewById(R.id.iv_dou_left);
        iv_dou_bottom = findViewById(R.id.iv_dou_bottom);
        // Example: groupname "Team" with grade 2 shows 'Team'管理员; with grade 1 it shows 'Team'群主.
        String strgrade = "群主";
        if (grade == 2) {
            strgrade = "管理员";
        }
        if (!TextUtils.isEmpty(groupname)) {
            tv_dou_name.setText("'" + groupname + "'" + strgrade);
        }
        if (!TextUtils.isEmpty(adminname)) {
            // The asset font is loaded and applied only when there is an admin name to show.
            Typeface typeface = Typeface.createFromAsset(getAssets(), "test.ttf");
            tv_dou_myname.setTypeface(typeface);
            tv_dou_myname.setText(adminname);
        }
        if (!TextUtils.isEmpty(grouphead)) {
            RequestOptions options = new RequestOptions();
            options.placeholder(R.mipmap.ic_set_head);
            Glide.with(this).load(grouphead).apply(options).into(ic_dou_head);
        }


        findViewById(R.id.line_dou_left).setOnClickListener(this);
        findViewById(R.id.line_dou_right).setOnClickListener(this);
        // settingsModel, audioManager and vibrator must be assigned before vibrateAndPlayTone
        // runs, because it reads all three to decide whether to vibrate and ring.
        settingsModel = DemoHelper.getInstance().getModel();
        try {
            audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
            vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            // Any exception while getting the services or starting playback is caught here, so the
            // screen still shows without sound.
            vibrateAndPlayTone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_douf_xline);
        Glide.with(this).load(R.drawable.ic_dyd_friendtop).apply(options).into(iv_dou_bottom);

        RequestOptions options1 = new RequestOptions().placeholder(R.mipmap.ic_douf_xright);
        Glide.with(this).load(R.drawable.ic_douf_rigthg).apply(options1).into(iv_dou_right);
        RequestOptions options2 = new RequestOptions().placeholder(R.mipmap.ic_douf_xleft);
        Glide.with(this).load(R.drawable.ic_douf_leftg).apply(options2).into(iv_dou_left);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.line_dou_left:
                //拒绝
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                if (vibrator != null) {
                    vibrator.cancel();
                }
                finish();
                break;
            case R.id.line_dou_right:
                //接受
                if (!TextUtils.isEmpty(groupid)) {
                    try {
                        // Any chat screen that is already open is closed first, so the chat opened
                        // below starts fresh on this group.
                        if (ChatActivity.activityInstance != null) {
                            ChatActivity.activityInstance.finish();
                        }
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                        }
                        if (vibrator != null) {
                            vibrator.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(mActivity, ChatActivity.class);
                    // Opens ChatActivity with chat type 2, passing the group ID under the userId
                    // key.
                    intent.putExtra("chatType", 2);
                    intent.putExtra("userId", groupid);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }


    // ===================================================================================
    protected AudioManager audioManager;
    protected Vibrator vibrator;
    /**
     * Vibrator pattern in milliseconds: wait 0, vibrate 180, pause 80, vibrate 120; the repeat
     * index 0 used below loops it from the start.
     */
    protected static final long[] VIBRATION_PATTERN = new long[]{0, 180, 80, 120};
    /**
     * Starts at 0, so the first call always passes the one-second check.
     */
    protected long lastNotifyTime;
    private DemoModel settingsModel;
    protected static final long VIBRATION_A = 10000;
    private MediaPlayer mediaPlayer;

    /**
     * Rate-limited to one run per second. In silent mode it only logs. Otherwise it requires
     * message notifications to be enabled, then vibrates if vibration is enabled, and plays the
     * looping tone if sound is enabled and the shield flag for this user and group is off.
     */
    public void vibrateAndPlayTone() {
        if (System.currentTimeMillis() - lastNotifyTime < 1000) {
            // notified within the last second, skip play
            // ringtone&vibrate
            return;
        }

        try {
            lastNotifyTime = System.currentTimeMillis();
            // check if in silent mode
            if (audioManager == null || audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                // A null settingsModel returns here, so the null checks in the next two conditions
                // always see a non-null model.
                if (settingsModel == null || !settingsModel.getSettingMsgNotification()) {
                    return;
                }

                if (settingsModel == null || settingsModel.getSettingMsgVibrate()) {
                    // repeat the pattern until cancelled
                    vibrator.vibrate(VIBRATION_PATTERN, 0);
                }

                if (settingsModel == null || settingsModel.getSettingMsgSound()) {
                    String meuser = DemoHelper.getInstance().getCurrentUserName();
                    // The shield flag is keyed by the current user name joined to the group ID;
                    // when true it suppresses only the tone, not the vibration.
                    boolean isOpen = ShareTokenUtils.getUserShield(this, meuser + groupid);
                    if (!isOpen) {
                        // If MediaPlayer.create returns null, the next call throws and the catch
                        // below swallows it, leaving vibration alone.
                        mediaPlayer = MediaPlayer.create(DouNewActivity.this, R.raw.dou);
                        mediaPlayer.setScreenOnWhilePlaying(true);
                        mediaPlayer.setVolume(1.0f, 1.0f);
                        mediaPlayer.start();
                        // Looping is turned on after start, so the tone repeats until stop is
                        // called.
                        mediaPlayer.setLooping(true);
                    }
                }
            } else {
                LogUtils.e(TAG, "in slient mode now");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops ringing when the screen is left some other way, such as back navigation, and
        // releases the player however the screen was closed.
        super.onDestroy();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
