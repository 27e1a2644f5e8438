/*
 * Shows one group member's profile and lets the viewer follow or unfollow them, mute or kick them,
 * edit their group nickname, add them as a contact, message them or call them. onCreate takes
 * groupid and userid from the intent, preferring a chat message over a member-list entry, and then
 * calls updateUser. The success callback of updateUser fills userdataBean and isshield and builds
 * the action rows through ViewAdd, choosing them by group type and by the roles of viewer and
 * member. Each action sends a token-signed request through RequestService and checks the JSON
 * "code" field for "200". Muting and kicking end by returning RESULT_CODE_GROUPPRO to the caller
 * and finishing. Each dialog field sets itself back to null when dismissed, so a second tap cannot
 * stack a second copy.
 */
package com.talnoria.jpzclim.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.cache.GroupWebBean;
import com.hyphenate.chatuidemo.cache.GusNCacheManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.chatuidemo.ui.VideoNewCallHXActivity;
import com.hyphenate.chatuidemo.ui.VoiceNewCallHXActivity;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.widget.EaseAlertDialog;
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.GroupUserBean;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.dialog.HeadDialog;
import com.talnoria.jpzclim.dialog.PublicDialog;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.view.TitleBar;
import com.talnoria.jpzclim.view.ViewAdd;
import com.vondear.rxtools.view.dialog.RxDialogChoose;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * @Descripation 群成员个人资料
 */

public class GroupProfileXActivity  extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag for every LogUtils call in this activity.
     */
    private static final String TAG = "GroupProfileXActivity";

    private TitleBar titleBar;

    private LinearLayout  line_userprofilex_view;

    private LinearLayout  line_view_one;

    private TextView tv_mine_name = null;

    private TextView tv_mine_num = null;    //识别码

    private EaseImageView iv_mine_head = null;


    /**
     * Shows whether the viewer follows this member. onClick reads it to pick the request
     * direction, and isFocus changes it only after the server answers.
     */
    private EaseSwitchButton switch_grouppro = null;  //关注开关

    private RelativeLayout btn_grouppro_shield = null;   //禁言按钮

    private TextView tv_grouppro_shield = null; // 禁言显示

    private RelativeLayout btn_grouppro_kick = null;  //踢人

    /**
     * Chat message that opened this screen, if any. When its to and from are both non-empty, they
     * supply groupid and userid.
     */
    private EMMessage message = null;

    /**
     * The viewer's own view of the group, taken from the intent. isadmin and ismanager decide
     * whether the mute and kick buttons show, grouptype picks the row layout, and the focus list
     * seeds the follow switch. When it is null, viewAdd is never created and no rows are built.
     */
    private GroupWebBean.DataBean groupAdminBean = null;

    /**
     * Current mute state of the member. updateUser loads it from the server, and a successful
     * isShieldSingle sets it to the requested state; shieldDialog words its prompt from it and
     * requests the opposite.
     */
    private boolean isshield = false;

    /**
     * Both ids stay empty when neither intent extra supplies them, and then updateUser is never
     * called.
     */
    private String groupid = "";
    private String userid = "";

    /**
     * Created with the activity on the main thread; setUpGroupChat uses it to delay the focus
     * broadcast.
     */
    private Handler mhandler = new Handler();

    /**
     * Null until updateUser succeeds. The avatar and kick clicks check it so they do nothing
     * before the data arrives.
     */
    private GroupUserBean.DataBean userdataBean = null;


    /**
     * Set only when the viewer is owner or manager. Otherwise it stays null, and onActivityResult
     * ignores returned names.
     */
    private TextView tv_GroupName = null;

    /**
     * Constructed only when groupAdminBean is non-null, which is the same condition that guards
     * every use of it in updateUser.
     */
    private ViewAdd viewAdd = null;

    private TextView tv_mine_alias = null; //昵称

    /**
     * The dialog fields below are non-null only while their dialog is showing. Each null check
     * blocks a second copy, and each dismiss listener clears its field.
     */
    private RxDialogChoose callTypeDialog = null;

    private HeadDialog headDialog = null;   //头像显示

    private PublicDialog kickDialog  = null;   //踢人dialog

    private PublicDialog shieldDialog = null;

    private PublicDialog  dialogexit = null; //是否存在该用户

    /**
     * Result code sent back to the caller. The "code" extra tells the caller what happened: 1
     * after a kick, 2 after a mute change.
     */
    public static final int RESULT_CODE_GROUPPRO = 666;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no intent the activity finishes before any layout is set or field is read.
        if(getIntent()==null){
            finish();
        }else {
            message = getIntent().getParcelableExtra("message");


            // Member-list entry, used only as a fallback source for the two ids.
            GroupUserListBean.DataBean  groupdataBean = (GroupUserListBean.DataBean)getIntent().getSerializableExtra("GroupUserListBean.DataBean");
            this.groupAdminBean = (GroupWebBean.DataBean)getIntent().getSerializableExtra("GroupWebBean.DataBean");

            // The chat message takes priority. For example, a message to "g1" from "u7" gives
            // groupid g1 and userid u7 even if a list entry was also passed.
            if(message!=null&&!TextUtils.isEmpty(message.getTo())&&!TextUtils.isEmpty(message.getFrom())){
                groupid = message.getTo();
                userid = message.getFrom();
            }else if(groupdataBean!=null){
                groupid = groupdataBean.getGroup_id();
                userid = groupdataBean.getUser_id();
            }



            setContentView(R.layout.activity_groupprofilex);
            titleBar = findViewById(R.id.title_bar);
            titleBar.setTitle("个人资料");
            titleBar.getLeftLayout().setOnClickListener(this);
            titleBar.setLeftImageResource(R.mipmap.ic_im_back);




            tv_mine_name = findViewById(R.id.tv_mine_name);
            tv_mine_num = findViewById(R.id.tv_mine_num);
            tv_mine_alias = findViewById(R.id.tv_mine_alias);
            iv_mine_head = findViewById(R.id.iv_mine_head);



            // Copies the global EaseUI avatar settings onto the avatar view. Each one is applied
            // only when non-zero, so a zero setting leaves the view's own default in place.
            EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
            if(avatarOptions != null && iv_mine_head instanceof EaseImageView){
                EaseImageView avatarView = ((EaseImageView) iv_mine_head);
                if(avatarOptions.getAvatarShape() != 0)
                    avatarView.setShapeType(avatarOptions.getAvatarShape());
                if(avatarOptions.getAvatarBorderWidth() != 0)
                    avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
                if(avatarOptions.getAvatarBorderColor() != 0)
                    avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
                if(avatarOptions.getAvatarRadius() != 0)
                    avatarView.setRadius(avatarOptions.getAvatarRadius());
            }


            iv_mine_head.setOnClickListener(this);


            switch_grouppro = findViewById(R.id.switch_grouppro);
            btn_grouppro_shield = findViewById(R.id.btn_grouppro_shield);
            tv_grouppro_shield = findViewById(R.id.tv_grouppro_shield);
            btn_grouppro_kick = findViewById(R.id.btn_grouppro_kick);


            // The listener sits on the whole row rather than on the switch. onClick reads the
            // switch state to decide whether to follow or unfollow.
            findViewById(R.id.rl_switch_grouppro).setOnClickListener(this);

            btn_grouppro_shield.setOnClickListener(this);
            btn_grouppro_kick.setOnClickListener(this);


            line_userprofilex_view = findViewById(R.id.line_grouppro_view);
            line_view_one = findViewById(R.id.line_grouppro_view_one);

            // Both admin buttons start hidden. updateUser reveals them only after it confirms the
            // viewer's role, so an ordinary member never sees them, even for a moment.
            btn_grouppro_shield.setVisibility(View.GONE);
            btn_grouppro_kick.setVisibility(View.GONE);


            // The profile is fetched only when both ids are known. Otherwise the screen keeps its
            // layout placeholders.
            if(!TextUtils.isEmpty(groupid)&&!TextUtils.isEmpty(userid)) {
                updateUser(groupid, userid);
            }
            if(this.groupAdminBean!=null){
                viewAdd = new ViewAdd(this);
            }
            AppManager.getAppManager().addActivityGroupid(this);
        }
    }

    /**
     * 语音和视频选择
     */
    private void showChooseDialog() {
        // One chooser at a time. In this dialog's callbacks, confirm starts a voice call and
        // cancel starts a video call, and each needs a non-empty userid.
        if (callTypeDialog == null) {
            callTypeDialog = new RxDialogChoose(mActivity, RxDialogChoose.LayoutType.NO_TITLE);
            callTypeDialog.setOnInterface(new RxDialogChoose.OnInterface() {

                @Override
                public void doConfirm() {
                    if(!TextUtils.isEmpty(userid)){
                        startVoiceCall(userid);
                    }
                }

                @Override
                public void doCancel() {
                    if(!TextUtils.isEmpty(userid)){
                        startVideoCall(userid);
                    }
                }
            });
            // The dismiss listener clears callTypeDialog so the next tap on the call row can build
            // a new chooser.
            callTypeDialog.show();
            callTypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    callTypeDialog = null;
                }
            });
        }
    }


    /**
     * make a voice call
     */
    protected void startVoiceCall(String user_id) {
        // With no chat server connection, a toast is shown and no call screen opens. Otherwise the
        // outgoing voice screen starts with isComingCall false and the member id as username.
        if(!EMClient.getInstance().isConnected())
            Toast.makeText(mActivity, R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
        else {
            startActivity(new Intent(mActivity, VoiceNewCallHXActivity.class).putExtra("username", user_id)
                    .putExtra("isComingCall", false));
        }
    }

    /**
     * make a video call
     */
    protected void startVideoCall(String user_id) {
        // Same rule as startVoiceCall, but it opens the video call screen.
        if(!EMClient.getInstance().isConnected())
            Toast.makeText(mActivity, R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
        else {
            startActivity(new Intent(mActivity, VideoNewCallHXActivity.class).putExtra("username", user_id)
                    .putExtra("isComingCall", false));
        }
    }


    //头像显示
    private void showHeadDialog(String head) {
        // A null portrait URL shows nothing. Any exception from building or showing the dialog is
        // printed and swallowed.
        try {
            if (head != null) {
                if(headDialog==null){
                    headDialog = new HeadDialog(this,head);
                    headDialog.show();
                    headDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            headDialog = null;
                        }
                    });
                    headDialog.setCanceledOnTouchOutside(true);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Only the title bar back area, the avatar, the follow row and the
        // two admin buttons have this listener set.
        switch (v.getId()){
            //头部返回
            case R.id.left_layout:
                finish();
                break;

            case R.id.iv_mine_head:  //头像
                if(userdataBean!=null){
                    showHeadDialog( userdataBean.getPortrait());
                }

                break;

            case R.id.rl_switch_grouppro: //关注开关
                // Requests the opposite of what the switch shows now, without touching the switch.
                // isFocus moves it only after a server reply.
                if(switch_grouppro.isSwitchOpen()){
                    isFocus(groupid,userid,false);

                }else{
                    isFocus(groupid,userid,true);
                }
                break;


            case R.id.btn_grouppro_shield: //禁言
                shieldDialog();
                break;


            case R.id.btn_grouppro_kick: //踢人
                // Kicking needs the loaded member data, because the confirmation prompt includes
                // the member's group nickname.
                if(userdataBean!=null){
                    setTiAdmin(userdataBean);
                }
                break;
        }
    }

    //踢人
    private void setTiAdmin(GroupUserBean.DataBean userdataBean) {
        // The member bean is used only to word the prompt. On confirm, delGroupUser runs with the
        // groupid and userid fields.
        if(kickDialog==null){
            kickDialog = new PublicDialog(mActivity,"温馨提示","确定要踢"+userdataBean.getGroup_user_nickname()+"吗?");
            kickDialog.setClicklistener(new PublicDialog.OnListener() {
                @Override
                public void doConfirm() {
                    if(!TextUtils.isEmpty(userid)) {
                        delGroupUser(groupid, userid);
                    }
                }
                @Override
                public void doCancel() {
                }
            });
            kickDialog.show();
            kickDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    kickDialog = null;
                }
            });
        }
    }

    //禁言
    private void shieldDialog() {
        // The prompt is worded from isshield when the dialog is created. A muted member gets an
        // unmute prompt, and any other member gets a mute prompt.
        if(shieldDialog==null){
            String content = "";
            if(isshield){
                content = "取消禁言";
            }else{
                content = "禁言";
            }
            shieldDialog = new PublicDialog(mActivity,"温馨提示","确定要"+content+"吗?");
            shieldDialog.setClicklistener(new PublicDialog.OnListener() {
                @Override
                public void doConfirm() {
                    if(!TextUtils.isEmpty(userid)) {
                        // Reads isshield at the moment of confirmation, so it always requests the
                        // opposite of the state the prompt described.
                        isShieldSingle(groupid,userid,!isshield);
                    }
                }
                @Override
                public void doCancel() {
                }
            });
            shieldDialog.show();
            shieldDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    shieldDialog = null;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    private void delGroupUser(final String groupid, final String ids) {
        // With no stored token the call only dismisses the loading dialog, and no request is sent.
        String token = ShareTokenUtils.getToken(this);
        if(TextUtils.isEmpty(token)){
            dismissLogdingDialog();
        }else {
            showLogdingDialog("踢出中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestdelGroup(token,groupid,ids);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG,result);
                    if(!TextUtils.isEmpty(result)){
                        JSONObject jsonObject1 = null;
                        try {
                            jsonObject1 = new JSONObject(result);
                            // Android's JSONObject.getString also returns a numeric code as text,
                            // so both 200 and "200" count as success.
                            if( "200".equals(jsonObject1.getString("code"))) {
                                //实时移除数据
                                GusNCacheManager.deleGroupUsSS(groupid,ids);
                                Intent intent = new Intent();
                                // Extra code 1 marks a kick.
                                intent.putExtra("code",1);
                                // Extra code 1 marks a kick.
                                setResult(RESULT_CODE_GROUPPRO,intent);
                                finish();

                            }else{
                                // Any other code shows the server's message. A reply without a
                                // "message" key throws, and the catch below only prints it.
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // An empty body is treated as a failure.
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Network failures dismiss the loading dialog and log the error; the user sees
                    // no toast.
                    dismissLogdingDialog();
                    if (ex!=null&&!TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e(TAG,"异常 result:"+ex.getMessage());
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


    //群用户单人禁言//groupid=群组id
    private void isShieldSingle(final String groupid, final String ids, final boolean istype) {
        // istype true mutes and false unmutes. Each direction has its own loading text and request
        // builder.
        String token = ShareTokenUtils.getToken(this);
        if(TextUtils.isEmpty(token)){
            dismissLogdingDialog();
        }else{
            RequestService.Request req = null;
            if(istype){
                showLogdingDialog("禁言中,请稍后");
                req = RequestBuilderUtil.requestsetShield(token,groupid,ids);
            }else{
                showLogdingDialog("取消禁言,请稍后");
                req = RequestBuilderUtil.requestcancelShield(token,groupid,ids);
            }
            // If the builder returns no request, nothing is sent and the loading dialog is closed.
            if(req==null){
                dismissLogdingDialog();
            }else {
                RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                    @Override
                    public boolean onCache(String result) {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        dismissLogdingDialog();
                        LogUtils.e(TAG,result);
                        if(!TextUtils.isEmpty(result)){
                            JSONObject jsonObject1 = null;
                            try {
                                jsonObject1 = new JSONObject(result);
                                if( "200".equals(jsonObject1.getString("code"))) {
                                    // The new state is stored first. A group command then tells
                                    // other members' clients about the change: "1" means muted and
                                    // "2" means unmuted.
                                    isshield = istype;
                                    if(istype){
                                        sentShiele(ids,"1");
                                        tv_grouppro_shield.setText("取消禁言");
                                    }else{
                                        sentShiele(ids,"2");
                                        tv_grouppro_shield.setText("禁言");
                                    }

                                    // Extra code 2 tells the caller that the mute state changed.
                                    // The label set just above is only seen for as long as the
                                    // activity takes to finish.
                                    Intent intent = new Intent();
                                    intent.putExtra("code",2);
                                    setResult(RESULT_CODE_GROUPPRO,intent);
                                    finish();
                                }else{
                                    showToast(jsonObject1.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        dismissLogdingDialog();
                        if (ex!=null&&!TextUtils.isEmpty(ex.getMessage())) {
                            LogUtils.e(TAG,"异常 result:"+ex.getMessage());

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

    //通过环信透传消息通知群内禁言状态
    private void sentShiele(final String userid,final String isShield){


        // Builds and sends the command message on a ThreadTool worker, off the main thread. The
        // userid parameter hides the field of the same name, while id and the target come from the
        // groupid field. Send errors are only printed.
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    //id是消息接收方,这儿是群id
                    EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                    //支持单聊和群聊，默认单聊
                    EMCmdMessageBody cmdBody = new EMCmdMessageBody("");
                    // Group chat type makes setTo address the group, so every member's client
                    // receives the command with type "qun_shield".
                    cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
                    cmdMsg.setAttribute("type","qun_shield");   //type=群组禁言
                    cmdMsg.setAttribute("userid",userid);
                    cmdMsg.setAttribute("id",groupid);
                    cmdMsg.setAttribute("qun_shield",isShield); //1:禁言   2:取消禁言
                    //设置群Id。单聊需要设置对方id
                    cmdMsg.setTo(groupid);
                    cmdMsg.addBody(cmdBody);

                    EMClient.getInstance().chatManager().sendMessage(cmdMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    //关注/取消关注
    private void isFocus(final String groupid, String ids,  boolean istype) {
        // istype true follows the member and false unfollows them. Each direction has its own
        // loading text and request builder.
        String token = ShareTokenUtils.getToken(this);
        if(TextUtils.isEmpty(token)){
            dismissLogdingDialog();
        }else{
            RequestService.Request req = null;
            if(istype){
                showLogdingDialog("关注中,请稍后...");
                req = RequestBuilderUtil.requestsetFocus(token,groupid,ids);
            }else{
                showLogdingDialog("取消关注,请稍后...");
                req = RequestBuilderUtil.requestcancelFocus(token,groupid,ids);
            }
            if(req==null){
                dismissLogdingDialog();
            }else {
                RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                    @Override
                    public boolean onCache(String result) {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        dismissLogdingDialog();
                        LogUtils.e(TAG,result);
                        if(!TextUtils.isEmpty(result)){
                            JSONObject jsonObject1 = null;
                            try {
                                jsonObject1 = new JSONObject(result);
                                if( "200".equals(jsonObject1.getString("code"))) {
                                    // On success the switch flips from its current state. onClick
                                    // asked for the opposite of that state, so a success lands on
                                    // the requested state.
                                    if(!switch_grouppro.isSwitchOpen()){
                                        switch_grouppro.openSwitch();
                                    }else{
                                        switch_grouppro.closeSwitch();
                                    }

                                    setUpGroupChat();

                                }else if( "501".equals(jsonObject1.getString("code"))) { //按返回的data同步关注状态
                                    int statre = jsonObject1.getInt("data");
                                    if(statre==1){
                                        switch_grouppro.openSwitch();
                                    }else{
                                        switch_grouppro.closeSwitch();
                                    }
                                    setUpGroupChat();
                                    showToast(jsonObject1.getString("message"));
                                } else{
                                    showToast(jsonObject1.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        dismissLogdingDialog();
                        if (ex!=null&&!TextUtils.isEmpty(ex.getMessage())) {
                            LogUtils.e(TAG,"异常 result:"+ex.getMessage());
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

    //广播通知关注变化
    private void setUpGroupChat() {
        // Broadcasts the "GroupChat.Focus" action one second later on the main-thread handler, for
        // listeners that track follow changes.
        try {
            mhandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("GroupChat.Focus");
                    sendBroadcast(intent);
                }
            },1000);

        }catch (Exception e){
            e.printStackTrace();

        }
    }


    //获取群用户信息//groupid=群组id///usernameid=用户id
    public void updateUser(String groupid, String usernameid) {
        // Public so it can be called again. With no token nothing is requested and no error is
        // shown.
        String token = ShareTokenUtils.getToken(this);
        if(!TextUtils.isEmpty(token)){
            RequestService.Request req = null;
            req = RequestBuilderUtil.requestGroupUser(token,groupid,usernameid);

            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e(TAG,result);
                    if(!TextUtils.isEmpty(result)){
                        JSONObject jsonObject1 = null;
                        try {
                            jsonObject1 = new JSONObject(result);
                            if( "200".equals(jsonObject1.getString("code"))) {
                                Gson gson = new Gson();
                                // Gson maps the whole response body onto GroupUserBean. The
                                // row-building below runs only when data is present.
                                GroupUserBean groupUserBean = gson.fromJson(result, GroupUserBean.class);
                                if(groupUserBean!=null&&groupUserBean.getData()!=null ){
                                    userdataBean = groupUserBean.getData();
                                    //是否禁言
                                    if(userdataBean!=null) {
                                        isshield = userdataBean.getIsshield();
                                    }

                                    // Mute and kick show when the viewer is the owner or a
                                    // manager. The next block hides them again when the member is
                                    // the owner or a manager, so that check must come second. For
                                    // example, a manager viewing the owner sees neither button.
                                    if(groupAdminBean!=null&&groupAdminBean.getIsadmin()){
                                        btn_grouppro_shield.setVisibility(View.VISIBLE);
                                        btn_grouppro_kick.setVisibility(View.VISIBLE);
                                    }else if(groupAdminBean!=null&&groupAdminBean.getIsmanager()){
                                        btn_grouppro_shield.setVisibility(View.VISIBLE);
                                        btn_grouppro_kick.setVisibility(View.VISIBLE);
                                    }

                                    if(userdataBean!=null) {
                                        if(userdataBean.getIs_admin()){
                                            btn_grouppro_shield.setVisibility(View.GONE);
                                            btn_grouppro_kick.setVisibility(View.GONE);
                                        }else if(userdataBean.getIsmanager()){
                                            btn_grouppro_shield.setVisibility(View.GONE);
                                            btn_grouppro_kick.setVisibility(View.GONE);
                                        }
                                    }




                                    // Old rows are cleared before rebuilding, so repeated calls do
                                    // not duplicate them.
                                    if(groupAdminBean!=null) {
                                        line_userprofilex_view.removeAllViews();
                                        line_view_one.removeAllViews();

                                        // Only an owner or manager gets an editable group-nickname
                                        // row. Its click opens EditGroupNameActivity with
                                        // REQUEST_GROUPUSERNAME, and onActivityResult reads the
                                        // name that comes back.
                                        if (groupAdminBean.getIsadmin() || groupAdminBean.getIsmanager()) {
                                            tv_GroupName = viewAdd.addGroupUsView(line_view_one, "群昵称", "", new ViewAdd.OnClickListener() {
                                                @Override
                                                public void onClick() {
                                                    if (tv_GroupName != null) {
                                                        EditGroupNameActivity.launch(mActivity, groupid, userid, tv_GroupName.getText().toString(), GroupDetailsXActivity.REQUEST_GROUPUSERNAME);
                                                    }
                                                }
                                            });
                                        }

                                        // Fills the nickname row when it exists. Its label starts
                                        // empty when it is created above.
                                        if (tv_GroupName != null) {
                                            tv_GroupName.setText(userdataBean.getGroupnickname());
                                        }

                                        //公开
                                        if (groupAdminBean.getGrouptype()) {

                                            //和登录用户是不是好友关系
                                            if (!userdataBean.getIsfriend()) {
                                                // When grouptype is true, every viewer gets these
                                                // rows: an add-contact row if the member is not a
                                                // friend, the invite source, message and call.
                                                viewAdd.addGroupUsView(line_view_one, "添加到通讯录", "", new ViewAdd.OnClickListener() {
                                                    @Override
                                                    public void onClick() {
                                                        if (!TextUtils.isEmpty(userid)) {
                                                            addFrinds(userid);
                                                        }

                                                    }
                                                });
                                            }
                                            // The invite-source row is skipped when the member is
                                            // the owner and when inv_name is empty.
                                            if (userdataBean != null) {
                                                if (!userdataBean.getIs_admin()) {
                                                    if (!TextUtils.isEmpty(userdataBean.getInv_name())) {
                                                        viewAdd.addGroupUsViewNo(line_view_one, "进群方式", "通过'" + userdataBean.getInv_name() + "'邀请进群");
                                                    }
                                                }
                                            }

                                            // Before opening a one-to-one chat, this closes the
                                            // group details, chat and member list screens through
                                            // AppManager, then finishes itself. That keeps only
                                            // one ChatActivity, the new private chat, in the
                                            // stack.
                                            viewAdd.addGroupUsTwoView(line_userprofilex_view, R.mipmap.ic_user_msgn, "发送消息", new ViewAdd.OnClickListener() {
                                                @Override
                                                public void onClick() {
                                                    AppManager.getAppManager().finishActivity(GroupDetailsXActivity.class);
                                                    AppManager.getAppManager().finishActivity(ChatActivity.class);
                                                    AppManager.getAppManager().finishActivity(GroupMemberActivity.class);

                                                    if (!TextUtils.isEmpty(userid)) {
                                                        Intent intent = new Intent(mActivity, ChatActivity.class);
                                                        intent.putExtra("userId", userid);
                                                        intent.putExtra("isfriend", userdataBean.getIsfriend());
                                                        intent.putExtra("groupidname", userdataBean.getGroupnickname());
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }
                                            });
                                            // The call row opens the voice or video chooser.
                                            viewAdd.addGroupUsTwoView(line_userprofilex_view, R.mipmap.ic_user_videon, "语音视频通话", new ViewAdd.OnClickListener() {
                                                @Override
                                                public void onClick() {
                                                    showChooseDialog();
                                                }
                                            });
                                            //私密
                                        } else if (!userdataBean.getIs_admin() && !userdataBean.getIsmanager()) {

                                            //登录的用户是不是群主或管理员
                                            if (groupAdminBean.getIsmanager() || groupAdminBean.getIsadmin()) {
                                                //和登录用户是不是好友关系
                                                if (!userdataBean.getIsfriend()) {
                                                    // For an ordinary member when grouptype is false,
                                                    // only an owner or manager viewer gets rows. Any
                                                    // other viewer sees no rows at all.
                                                    viewAdd.addGroupUsView(line_view_one, "添加到通讯录", "", new ViewAdd.OnClickListener() {
                                                        @Override
                                                        public void onClick() {
                                                            if (!TextUtils.isEmpty(userid)) {
                                                                addFrinds(userid);
                                                            }

                                                        }
                                                    });
                                                }

                                                if (userdataBean != null) {
                                                    if (!userdataBean.getIs_admin()) {
                                                        if (!TextUtils.isEmpty(userdataBean.getInv_name())) {
                                                            viewAdd.addGroupUsViewNo(line_view_one, "进群方式", "通过'" + userdataBean.getInv_name() + "'邀请进群");
                                                        }
                                                    }
                                                }

                                                // Same send-message behaviour as in the branch where
                                                // grouptype is true: close the group screens, open a
                                                // private chat, then finish.
                                                viewAdd.addGroupUsTwoView(line_userprofilex_view, R.mipmap.ic_user_msgn, "发送消息", new ViewAdd.OnClickListener() {
                                                    @Override
                                                    public void onClick() {

                                                        AppManager.getAppManager().finishActivity(GroupDetailsXActivity.class);
                                                        AppManager.getAppManager().finishActivity(ChatActivity.class);
                                                        AppManager.getAppManager().finishActivity(GroupMemberActivity.class);

                                                        if (!TextUtils.isEmpty(userid)) {
                                                            Intent intent = new Intent(mActivity, ChatActivity.class);
                                                            intent.putExtra("userId", userid);
                                                            intent.putExtra("isfriend", userdataBean.getIsfriend());
                                                            intent.putExtra("groupidname", userdataBean.getGroupnickname());
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    }
                                                });
                                                // Call row for the owner or manager branch. It opens
                                                // the same chooser.
                                                viewAdd.addGroupUsTwoView(line_userprofilex_view, R.mipmap.ic_user_videon, "语音视频通话", new ViewAdd.OnClickListener() {
                                                    @Override
                                                    public void onClick() {
                                                        showChooseDialog();
                                                    }
                                                });
                                            }
                                        } else {
                                            //查看的用户是群主或管理员
                                            if (!userdataBean.getIsfriend()) {
                                                // When grouptype is false and the member is the
                                                // owner or a manager, every viewer gets the contact,
                                                // invite, message and call rows.
                                                viewAdd.addGroupUsView(line_view_one, "添加到通讯录", "", new ViewAdd.OnClickListener() {
                                                    @Override
                                                    public void onClick() {
                                                        if (!TextUtils.isEmpty(userid)) {
                                                            addFrinds(userid);
                                                        }

                                                    }
                                                });
                                            }

                                            if (userdataBean != null) {
                                                if (!userdataBean.getIs_admin()) {
                                                    if (!TextUtils.isEmpty(userdataBean.getInv_name())) {
                                                        viewAdd.addGroupUsViewNo(line_view_one, "进群方式", "通过'" + userdataBean.getInv_name() + "'邀请进群");
                                                    }
                                                }
                                            }

                                            // Same send-message behaviour as the other branches:
                                            // it carries isfriend and the group nickname into
                                            // ChatActivity.
                                            viewAdd.addGroupUsTwoView(line_userprofilex_view, R.mipmap.ic_user_msgn, "发送消息", new ViewAdd.OnClickListener() {
                                                @Override
                                                public void onClick() {

                                                    AppManager.getAppManager().finishActivity(GroupDetailsXActivity.class);
                                                    AppManager.getAppManager().finishActivity(ChatActivity.class);
                                                    AppManager.getAppManager().finishActivity(GroupMemberActivity.class);

                                                    if (!TextUtils.isEmpty(userid)) {
                                                        Intent intent = new Intent(mActivity, ChatActivity.class);
                                                        intent.putExtra("userId", userid);
                                                        intent.putExtra("isfriend", userdataBean.getIsfriend());
                                                        intent.putExtra("groupidname", userdataBean.getGroupnickname());
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }
                                            });
                                            // Call row for this branch. It opens the same chooser.
                                            viewAdd.addGroupUsTwoView(line_userprofilex_view, R.mipmap.ic_user_videon, "语音视频通话", new ViewAdd.OnClickListener() {
                                                @Override
                                                public void onClick() {
                                                    showChooseDialog();
                                                }
                                            });
                                        }

                                    }
                                    //是否关注
                                    switch_grouppro.closeSwitch();
                                    // The switch has just been reset to off. It turns on only when
                                    // userid matches a target_user_id in the focus list from the
                                    // intent, and the loop stops at the first match.
                                    if(!TextUtils.isEmpty(userid)) {
                                        if (groupAdminBean != null && groupAdminBean.getFocusList() != null && groupAdminBean.getFocusList().size() > 0) {
                                            List<GroupWebBean.FocusBean> focusBeans = groupAdminBean.getFocusList();
                                            for (GroupWebBean.FocusBean focusBean : focusBeans) {
                                                if (focusBean.getTarget_user_id().equals(userid)) {
                                                    switch_grouppro.openSwitch();
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                     //是否禁言
                                     if(isshield){
                                        // The mute label always shows the action a tap would take,
                                        // which is the opposite of the current state.
                                        tv_grouppro_shield.setText("取消禁言");
                                     }else{
                                        tv_grouppro_shield.setText("禁言");
                                     }

                                    if(groupAdminBean!=null&&(groupAdminBean.getGrouptype()||groupAdminBean.getIsadmin()||groupAdminBean.getIsmanager())){
                                        // The member's idcard appears only when grouptype is true
                                        // or the viewer is the owner or a manager. Otherwise the
                                        // field keeps its layout text.
                                        tv_mine_num.setText(userdataBean.getIdcard());
                                    }
                                    // Glide shows the default head image while loading, and
                                    // dontAnimate stops the fade when the portrait replaces it.
                                    RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head).dontAnimate();
                                    Glide.with((Activity) mActivity).load(userdataBean.getPortrait()).apply(options).into(iv_mine_head);

                                    if(tv_mine_name!=null) {
                                        tv_mine_name.setText(userdataBean.getGroupnickname());
                                    }
                                    tv_mine_alias.setVisibility(View.GONE);
                                    // The nickname line stays hidden unless the member has a
                                    // non-empty user_name.
                                    if(tv_mine_alias!=null&&userdataBean!=null&&!TextUtils.isEmpty(userdataBean.getUser_name())) {
                                        tv_mine_alias.setVisibility(View.VISIBLE);
                                        tv_mine_alias.setText("昵称:"+userdataBean.getUser_name());
                                    }

                                }
                            } else if("500".equals(jsonObject1.getString("code"))){//用户不存在
                                // Code 500 opens the not-found dialog. Any other non-200 code
                                // shows the server's message.
                                setIsExit();
                            }else{
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Load failures are only logged. No retry is made, and the screen keeps its
                    // placeholders.
                    if (ex!=null&&!TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e(TAG,"异常 result:"+ex.getMessage());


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
     * The not-found dialog cannot be dismissed by touching outside or pressing back, and both of
     * its buttons finish the activity. Leaving the screen is the only way out.
     */
    private void setIsExit() {
        if(dialogexit==null){
            dialogexit = new PublicDialog(mActivity,"温馨提示","没有发现该用户信息!","设置");
            dialogexit.setClicklistener(new PublicDialog.OnListener() {
                @Override
                public void doConfirm() {
                    finish();
                }
                @Override
                public void doCancel() {
                    finish();
                }
            });
            dialogexit.show();
            dialogexit.setCanceledOnTouchOutside(false);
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
     * add contact
     *
     * @param toAddUsername
     */
    public void addFrinds(final String toAddUsername) {
        // Compares the id with the signed-in chat user. For the viewer's own id an alert is shown;
        // any other id opens UserDetaXActivity for that user.
        if (EMClient.getInstance().getCurrentUser().equals(toAddUsername)) {
            new EaseAlertDialog(mActivity, R.string.not_add_myself).show();
            return;
        } else {
            UserDetaXActivity.launch(this,toAddUsername);

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e(TAG,"resultCode:"+resultCode+"~~~~requestCode:"+requestCode);
        // A result is handled only when its request code equals its result code, so the nickname
        // editor must return REQUEST_GROUPUSERNAME as both. A non-empty name then updates both the
        // row and the header; an empty one is ignored.
        if(requestCode== resultCode) {
            switch (resultCode) {
                case GroupDetailsXActivity.REQUEST_GROUPUSERNAME:
                    if (data != null && tv_GroupName != null && tv_mine_name != null) {
                        String name = data.getStringExtra("name");
                        if (!TextUtils.isEmpty(name)) {
                            tv_GroupName.setText(name);
                            tv_mine_name.setText(name);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
