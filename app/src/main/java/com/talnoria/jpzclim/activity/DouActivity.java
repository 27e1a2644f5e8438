/*
 * Shows a full-screen alert for a group "shake": the group name with the sender's role, a looping
 * tone, a repeating vibration and a ripple animation. launch passes the group id, name, avatar,
 * sender name and grade, and onCreate reads them. onCreate sets the settings model and system
 * services before calling vibrateAndPlayTone, which depends on them. The left button silences and
 * closes the alert; the right one silences it, closes an open ChatActivity and opens the group
 * chat. onDestroy stops whatever is still running, so sound, wave and vibration end with this
 * screen.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.DemoModel;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.vondear.rxtools.RxDeviceTool;
import com.xheng.view.WaveView;

/**
 * 震动
 */
public class DouActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DouActivity";
    private String groupid = "";
    private String groupname = "";
    private String grouphead = "";
    private String adminname = "";
    private int grade;

    public static void launch(Context context, String groupid, String groupname, String grouphead, String adminname, int grade) {
        Intent intent = new Intent();
        intent.setClass(context, DouActivity.class);
        intent.putExtra("groupid", groupid);
        intent.putExtra("groupname", groupname);
        intent.putExtra("grouphead", grouphead);
        intent.putExtra("adminname", adminname);
        intent.putExtra("grade", grade);
        context.startActivity(intent);
    }

    private TextView tv_dou_name = null;
    private TextView tv_dou_myname = null;
    private WaveView mWaveView=null;
    private FrameLayout fr_dou_top=null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupid = getIntent().getStringExtra("groupid");
        groupname = getIntent().getStringExtra("groupname");
        grouphead = getIntent().getStringExtra("grouphead");
        adminname = getIntent().getStringExtra("adminname");
        grade = getIntent().getIntExtra("grade",0);
        setContentView(R.layout.activity_dou);
        tv_dou_myname = findViewById(R.id.tv_dou_myname);
        tv_dou_name = findViewById(R.id.tv_dou_name);
        String strgrade = "群主";
        // A grade of 2 labels the sender as administrator. Every other value, including the
        // default 0 when the extra is missing, labels them as group owner.
        if(grade==2){
            strgrade = "管理员";
        }
        // An empty group name or sender name leaves the layout's own text in place.
        if(!TextUtils.isEmpty(groupname)){
            tv_dou_name.setText("'"+groupname+"'"+strgrade);
        }
        if(!TextUtils.isEmpty(adminname)){
            tv_dou_myname.setText(adminname);
        }
        findViewById(R.id.fr_dou_left).setOnClickListener(this);
        findViewById(R.id.fr_dou_right).setOnClickListener(this);

        // settingsModel must be set before vibrateAndPlayTone; while it is null that method plays
        // neither vibration nor sound.
        settingsModel = DemoHelper.getInstance().getModel();
        try {
            audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
            vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            vibrateAndPlayTone();
        }catch (Exception e){
            e.printStackTrace();
        }
        fr_dou_top = findViewById(R.id.fr_dou_top);
        mWaveView = findViewById(R.id.wave_view);
        try {
            // Sizes the top frame to a square whose side is the screen width. If this throws, the
            // layout's own size stays.
            int w = RxDeviceTool.getScreenWidths(mActivity);
            ViewGroup.LayoutParams lp = fr_dou_top.getLayoutParams();
            lp.width = w;
            lp.height = w;
        }catch (Exception e){
            e.printStackTrace();
        }
        mWaveView.setDuration(5000);
        // 风格
        mWaveView.setStyle(Paint.Style.FILL);
        // 颜色, 透明效果改变ARGB中的A即可
        mWaveView.setColor(ContextCompat.getColor(mActivity, R.color.colordou));
        mWaveView.setInterpolator(new LinearOutSlowInInterpolator());
        // 启动后让波纹一直荡漾下去
        mWaveView.start();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_layout:
                finish();
                break;
            // Left button: stops the tone and vibration, then closes. The wave and the player
            // release are left to onDestroy.
            case R.id.fr_dou_left:
                if(mediaPlayer!=null){
                    mediaPlayer.stop();
                }
                if(vibrator!=null){
                    vibrator.cancel();
                }
                finish();
                break;
            // The right button acts only when groupid is non-empty; otherwise the tap does nothing
            // and the alert keeps going.
            case R.id.fr_dou_right:
                if(!TextUtils.isEmpty(groupid)){
                    try {
                        // If ChatActivity.activityInstance is set, that screen is finished before
                        // the group chat is started. Failures while stopping are printed, and the
                        // chat still opens.
                        if(ChatActivity.activityInstance!=null){
                            ChatActivity.activityInstance.finish();
                        }
                        if(mediaPlayer!=null){
                            mediaPlayer.stop();
                        }
                        if(mWaveView!=null){
                            mWaveView.stop();
                        }
                        if(vibrator!=null){
                            vibrator.cancel();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(mActivity, ChatActivity.class);
                    // 群聊
                    intent.putExtra("chatType", 2);
                    intent.putExtra("userId", groupid);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }
    protected AudioManager audioManager;
    protected Vibrator vibrator;
    protected static final long VIBRATION_A = 10000;
    /**
     * Vibrator patterns alternate off and on times in milliseconds, starting with off: no wait,
     * 180 ms on, 80 ms off, 120 ms on. vibrateAndPlayTone passes repeat index 0, so the pattern
     * loops from the start until cancel() is called.
     */
    protected static final long[] VIBRATION_PATTERN = new long[]{ 0, 180, 80, 120 };
    /**
     * lastNotifyTime starts at 0, so the first call always passes the one-second check. Any call
     * within 1000 ms of the last recorded one returns at once.
     */
    protected long lastNotifyTime;
    /**
     * Plays nothing while the ringer is in silent mode. Otherwise, once notifications are enabled
     * in the settings model, vibration and sound each follow their own setting. The tone is also
     * skipped when ShareTokenUtils.getUserShield is true for the current user name followed by
     * groupid. Any exception is printed.
     */
    public void vibrateAndPlayTone() {
        if(System.currentTimeMillis() - lastNotifyTime < 1000) {
            //to avoid calling notification too frequently
            return ;
        }
        try {
            // The time is recorded before the ringer check, so a call that ends in silent mode
            // still counts toward the one-second gap.
            lastNotifyTime = System.currentTimeMillis();
            if(audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
                LogUtils.e(TAG,"in slient mode now");
                return ;
            }else{
                if(settingsModel != null && settingsModel.getSettingMsgNotification()){
                    if(settingsModel.getSettingMsgVibrate()){
                        vibrator.vibrate(VIBRATION_PATTERN, 0);
                    }
                    if(settingsModel.getSettingMsgSound()){
                        String meuser = DemoHelper.getInstance().getCurrentUserName();
                        boolean isOpen = ShareTokenUtils.getUserShield(DouActivity.this, meuser+groupid);
                        if(!isOpen){
                            // setLooping(true) makes the tone repeat until stop() is called from a
                            // button or onDestroy.
                            mediaPlayer = MediaPlayer.create(this, R.raw.dou);
                            mediaPlayer.setScreenOnWhilePlaying(true);
                            mediaPlayer.setVolume(1,1);
                            mediaPlayer.start();
                            mediaPlayer.setLooping(true);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    private MediaPlayer mediaPlayer;
    private DemoModel settingsModel;

    @Override
    protected void onDestroy() {
        // Stops sound, wave and vibration so they do not outlive the screen, and releases the
        // player. Any failure is only logged.
        super.onDestroy();
        try {
            if(mediaPlayer!=null){
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            if(mWaveView!=null){
                mWaveView.stop();
            }
            if(vibrator!=null){
                vibrator.cancel();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
