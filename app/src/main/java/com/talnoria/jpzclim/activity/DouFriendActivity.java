/*
 * Shows a full-screen alert when a friend sends a "shake": the friend's avatar and nickname, a
 * looping tone and a repeating vibration. launch passes only the friend's id and a name. onCreate
 * looks the friend up in FriendsCacheManager and falls back to UserCacheManager. It also loads
 * decorative images with Glide and starts vibrateAndPlayTone once the settings model and system
 * services are set. The left image silences and closes the alert; the right one silences it,
 * closes an open ChatActivity and opens a one-to-one chat with the friend.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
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
import com.hyphenate.chatuidemo.cache.FriendsCacheInfo;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;

/**
 * 好友震动
 */
public class DouFriendActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DouFriendActivity";
    private String id = "";
    private String name = "";

    public static void launch(Context context, String userid, String name) {
        Intent intent = new Intent();
        intent.setClass(context, DouFriendActivity.class);
        intent.putExtra("id", userid);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }

    private TextView tv_dou_name = null;
    private ImageView iv_douf_bottom = null;
    private ImageView iv_douf_right = null;
    private ImageView iv_douf_lift = null;
    private ImageView iv_douf_center = null;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        setContentView(R.layout.activity_doufriends);
        tv_dou_name = findViewById(R.id.tv_dou_name);
        iv_douf_bottom = findViewById(R.id.iv_douf_bottom);
        iv_douf_right = findViewById(R.id.iv_douf_right);
        iv_douf_lift = findViewById(R.id.iv_douf_lift);
        iv_douf_center = findViewById(R.id.iv_douf_center);
        EaseImageView ic_douf_head = findViewById(R.id.ic_douf_head);
        ic_douf_head.setShapeType(1);

        // With an empty id, the avatar and name keep the layout's defaults. The local name
        // declared here shadows the field, so the name shown comes from the caches, not from the
        // launch extra.
        if(!TextUtils.isEmpty(id)){
            String head = "";
            String name = "";
            // The friends cache is tried first, and UserCacheManager is asked only when it has no
            // entry. If neither knows the user, head and name stay empty and nothing is loaded or
            // set.
            FriendsCacheInfo friendsCacheInfo = FriendsCacheManager.getFromCache(id);
            if(friendsCacheInfo!=null){
                head = friendsCacheInfo.getPortrait();
                name = friendsCacheInfo.getTarget_user_nickname();
            }else {
                EaseUser easeUser = UserCacheManager.getEaseUser(id);
                if(easeUser!=null){
                    head = easeUser.getAvatar();
                    name = easeUser.getNickname();
                }
            }
            RequestOptions options = new RequestOptions();
            // The placeholder shows while the avatar loads. An empty head URL skips the Glide call
            // entirely.
            options.placeholder(R.mipmap.ic_set_head);
            if(!TextUtils.isEmpty(head)){
                Glide.with(this).load(head).apply(options).into(ic_douf_head);
            }

            if(!TextUtils.isEmpty(name)){
                tv_dou_name.setText(name);
            }
        }

        findViewById(R.id.iv_douf_lift).setOnClickListener(this);
        iv_douf_right=findViewById(R.id.iv_douf_right);
        iv_douf_right.setOnClickListener(this);
        // settingsModel, audioManager and vibrator are all assigned before vibrateAndPlayTone,
        // because it reads each of them.
        settingsModel = DemoHelper.getInstance().getModel();
        try {
            audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
            vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            vibrateAndPlayTone();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Each decorative image shows a static mipmap placeholder while Glide loads its drawable.
        RequestOptions optionshead = new RequestOptions().placeholder(R.mipmap.ic_douf_xline);
        Glide.with(this).load(R.drawable.ic_dyd_friendtop).apply(optionshead).into(iv_douf_bottom);

        RequestOptions optionsright = new RequestOptions().placeholder(R.mipmap.ic_douf_xright);
        Glide.with(this).load(R.drawable.ic_douf_rigthg).apply(optionsright).into(iv_douf_right);

        RequestOptions optionsleft = new RequestOptions().placeholder(R.mipmap.ic_douf_xleft);
        Glide.with(this).load(R.drawable.ic_douf_leftg).apply(optionsleft).into(iv_douf_lift);

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_layout:
                finish();
                break;
            // Left image: stops the tone and vibration, then closes. Releasing the player is left
            // to onDestroy.
            case R.id.iv_douf_lift:
                if(mediaPlayer!=null){
                    mediaPlayer.stop();
                }
                if(vibrator!=null){
                    vibrator.cancel();
                }
                finish();
                break;
            case R.id.iv_douf_right:
                // The right image acts only when the friend id is non-empty. Unlike the group
                // alert, the intent puts no chatType extra, only userId.
                if(!TextUtils.isEmpty(id)){
                    try {
                        // If ChatActivity.activityInstance is set, that screen is finished before
                        // the friend chat is started. Failures while stopping are only printed,
                        // and the chat still opens.
                        if(ChatActivity.activityInstance!=null){
                            ChatActivity.activityInstance.finish();
                        }
                        if(mediaPlayer!=null){
                            mediaPlayer.stop();
                        }
                        if(vibrator!=null){
                            vibrator.cancel();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(mActivity, ChatActivity.class);
                    intent.putExtra("userId", id);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }
    protected AudioManager audioManager;
    protected Vibrator vibrator;
    /**
     * Off/on times in milliseconds starting with off: no wait, 180 ms on, 80 ms off, 120 ms on.
     * Repeat index 0 loops the pattern until cancel().
     */
    protected static final long[] VIBRATION_PATTERN = new long[]{ 0, 180, 80, 120 };
    /**
     * It starts at 0, so the first call always passes; a call less than 1000 ms after the last
     * recorded one returns without doing anything.
     */
    protected long lastNotifyTime;
    /**
     * Silent ringer mode plays nothing. Otherwise, if notifications are enabled, vibration and
     * sound follow their own settings. The tone is skipped when ShareTokenUtils.getUserShield is
     * true for the current user name followed by this friend's id.
     */
    public void vibrateAndPlayTone() {
        if(System.currentTimeMillis() - lastNotifyTime < 1000) {
            //to avoid calling notification too frequently
            return ;
        }
        try {
            // Recorded before the ringer check, so even a silenced call restarts the one-second
            // gap.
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
                        boolean isOpen = ShareTokenUtils.getUserShield(DouFriendActivity.this, meuser+id);
                        if(!isOpen){
                            // The tone loops via setLooping(true) until a button or onDestroy
                            // stops it.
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
    /**
     * Each screen holds its own player, so onDestroy stops and releases the tone this screen
     * started.
     */
    private MediaPlayer mediaPlayer;
    private DemoModel settingsModel;

    @Override
    protected void onDestroy() {
        // Stops and releases the looping tone and stops the repeating vibration when the screen
        // goes away. Failures are only logged.
        super.onDestroy();
        try {
            if(mediaPlayer!=null){
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            if(vibrator!=null){
                vibrator.cancel();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
