/*
 * Shows the message notification settings and writes each toggle straight into the shared
 * DemoModel obtained from DemoHelper. onCreate sets the three switches from the stored
 * notification, sound and vibrate flags. In onClick a row tap flips its switch and stores the new
 * value at once, with no separate save step. Turning notifications off hides the sound, vibrate
 * and offline push rows, and turning them on shows them again. The last row leaves the app for a
 * system settings page chosen by device in setSystem.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;

import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.DemoModel;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.OfflinePushSettingsActivity;
import com.hyphenate.easeui.utils.EasePhoneInfo;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.view.TitleBar;

public class MsgXActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MsgXActivity";
    private TitleBar titleBar;
    /**
     * Tappable rows: one to three hold the switches, four opens the offline push screen and five
     * opens system settings. Clicks are received on the rows, not on the switches.
     */
    private RelativeLayout rl_switch_one = null;
    private RelativeLayout rl_switch_two = null;
    private RelativeLayout rl_switch_three = null;
    private RelativeLayout rl_switch_four = null;
    private RelativeLayout rl_switch_five = null;
    /**
     * The switches only display state; each row click changes the switch and the matching model
     * flag together so the two stay in step.
     */
    private EaseSwitchButton switch_one = null;
    private EaseSwitchButton switch_two = null;
    private EaseSwitchButton switch_three = null;

    /**
     * Shared settings store; each setter call here updates the model the moment a row is tapped.
     */
    private DemoModel settingsModel;
    private String username = "";


    /**
     * 消息提示
     * @param context
     */
    public static void launch(Activity context){
        Intent intent = new Intent();
        intent.setClass(context,MsgXActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        username = DemoHelper.getInstance().getCurrentUserName();
        setContentView(R.layout.activity_msg_set);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("消息设置");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        rl_switch_one = findViewById(R.id.rl_switch_one);
        rl_switch_two = findViewById(R.id.rl_switch_two);
        rl_switch_three = findViewById(R.id.rl_switch_three);
        rl_switch_four = findViewById(R.id.rl_switch_four);
        rl_switch_five = findViewById(R.id.rl_switch_five);
        switch_one = findViewById(R.id.switch_one);
        switch_two = findViewById(R.id.switch_two);
        switch_three = findViewById(R.id.switch_three);
        rl_switch_one.setOnClickListener(this);
        rl_switch_two.setOnClickListener(this);
        rl_switch_three.setOnClickListener(this);
        rl_switch_four.setOnClickListener(this);
        rl_switch_five.setOnClickListener(this);

        settingsModel = DemoHelper.getInstance().getModel();
        // Visibility of rows two, three and four follows the notification flag, so sound, vibrate
        // and offline push options appear only while notifications are on. onClick applies the
        // same rule when the first row is toggled.
        if (settingsModel.getSettingMsgNotification()) {
            switch_one.openSwitch();
            rl_switch_four.setVisibility(View.VISIBLE);
            rl_switch_four.setVisibility(View.VISIBLE);
            if(rl_switch_two != null){
                rl_switch_two.setVisibility(View.VISIBLE);
            }
            if(rl_switch_three != null){
                rl_switch_three.setVisibility(View.VISIBLE);
            }
        } else {
            switch_one.closeSwitch();
            rl_switch_four.setVisibility(View.GONE);
            if(rl_switch_two != null){
                rl_switch_two.setVisibility(View.GONE);
            }
            if(rl_switch_three != null){
                rl_switch_three.setVisibility(View.GONE);
            }
        }

        // Sound and vibrate switches reflect their stored flags even while their rows are hidden,
        // so turning notifications back on shows the earlier choices unchanged.
        if (settingsModel.getSettingMsgSound()) {
            switch_two.openSwitch();
        } else {
            switch_two.closeSwitch();
        }

        if (settingsModel.getSettingMsgVibrate()) {
            switch_three.openSwitch();
        } else {
            switch_three.closeSwitch();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_layout:
                finish();
                break;
            case R.id.rl_switch_one:
                // The switch's current state, not the model, decides the direction. An open switch
                // is closed and false is stored; a closed one is opened and true is stored.
                if (switch_one.isSwitchOpen()) {
                    switch_one.closeSwitch();
                    rl_switch_four.setVisibility(View.GONE);
                    settingsModel.setSettingMsgNotification(false);
                    if(rl_switch_two != null){
                        rl_switch_two.setVisibility(View.GONE);
                    }
                    if(rl_switch_three != null){
                        rl_switch_three.setVisibility(View.GONE);
                    }
                }else {
                    if(rl_switch_two != null){
                        rl_switch_two.setVisibility(View.VISIBLE);
                    }
                    if(rl_switch_three != null){
                        rl_switch_three.setVisibility(View.VISIBLE);
                    }
                    rl_switch_four.setVisibility(View.VISIBLE);
                    switch_one.openSwitch();
                    settingsModel.setSettingMsgNotification(true);
                }
                break;
            case R.id.rl_switch_two:
                // Sound and vibrate toggle the same way as the first row but change no visibility.
                if (switch_two.isSwitchOpen()) {
                    switch_two.closeSwitch();
                    settingsModel.setSettingMsgSound(false);
                }else {
                    switch_two.openSwitch();
                    settingsModel.setSettingMsgSound(true);
                }
                break;
            case R.id.rl_switch_three:
                if (switch_three.isSwitchOpen()) {
                    switch_three.closeSwitch();
                    settingsModel.setSettingMsgVibrate(false);
                }else {
                    switch_three.openSwitch();
                    settingsModel.setSettingMsgVibrate(true);
                }
                break;
            // Offline push settings open as a separate screen within the same app.
            case R.id.rl_switch_four:
                startActivity(new Intent(MsgXActivity.this, OfflinePushSettingsActivity.class));
                break;
            case R.id.rl_switch_five:
                setSystem();
                break;
        }
    }

    /**
     * Opens a system settings page for this app. For a device whose Build.MODEL equals "MI 6", or
     * when EasePhoneInfo.isHuaWei() returns true, it uses the application details action with a
     * package URI. Every other device gets the app notification settings action, with the package
     * name and uid placed under several extra keys.
     */
    private void setSystem(){
        Intent intent;
        try {
            intent = new Intent();
            if("MI 6".equals(Build.MODEL)){//小米
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                // Uri.fromParts gives a URI of the form package:<package name> with no fragment,
                // which identifies this app to the details screen.
                Uri   uri   =   Uri.fromParts("package",   getPackageName(),   null);
                intent.setData(uri);

            }
            else if(EasePhoneInfo.isHuaWei()){//华为
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri   uri   =   Uri.fromParts("package",   getPackageName(),   null);
                intent.setData(uri);
            }else{
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                intent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
                intent.putExtra("android.provider.extra.CHANNEL_ID", getApplicationInfo().uid);
            }
            // If starting the chosen page throws, for example when no activity handles the action,
            // the catch below opens the application details page instead. That second start has no
            // further fallback.
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri   uri   =   Uri.fromParts("package",   getPackageName(),   null);
            intent.setData(uri);
            startActivity(intent);
        }

    }
}
