/*
 * Shows another user's profile and the actions available on it: message, voice or video call,
 * rename, and user settings. Data comes from two places in order: onCreate fills the header from
 * the local friend cache on a background thread, then each onResume calls update, which fetches
 * the user from the server and stores the response in dataBean. The avatar preview, rename and
 * settings clicks do nothing until dataBean is set, and rename and settings further require the
 * server to report the user as a friend. Friend status from the server also decides whether the
 * star, the action rows and the title-bar settings button are visible. getAlias supplies the
 * nickname line from the friend cache, falling back to the EaseUser cache.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.cache.FriendsCacheInfo;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.cache.UserWebBean;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.chatuidemo.ui.VideoNewCallHXActivity;
import com.hyphenate.chatuidemo.ui.VoiceNewCallHXActivity;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.dialog.HeadDialog;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.view.TitleBar;
import com.talnoria.jpzclim.view.ViewAdd;
import com.vondear.rxtools.view.dialog.RxDialogChoose;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * User information page
 */
public class UserProfileXActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "UserProfileXActivity";
    private TitleBar titleBar;
    private LinearLayout line_userprofilex_view = null;
    private TextView tv_mine_name = null;
    private TextView tv_mine_alias = null;
    private TextView tv_mine_num = null;
    private EaseImageView iv_mine_head = null;
    /**
     * User id from the "username" extra; empty or null skips the chat, call and refresh paths.
     */
    private String user_id = "";
    //好友星标
    private ImageView iv_user_star = null;
    //用户服务器数据 Returned value
    private UserWebBean.DataBean dataBean = null;
    //Edit username button in the main interface
    private LinearLayout line_userprofilex_editname = null;
    /**
     * Title passed on to ChatActivity; launch does not set this extra, so when opened that way it
     * becomes null.
     */
    private String groupidname = "";
    /**
     * Non-null only while the avatar preview is showing, so repeated taps never stack a second
     * dialog.
     */
    private HeadDialog headDialog = null;
    /**
     * Same single-instance rule as headDialog, for the voice or video choice dialog.
     */
    private RxDialogChoose callTypeDialog = null;
    //Static methods to open Activity
    //参数 user_id: user id
    public static void launch(Context context, String user_id) {
        Intent intent = new Intent();
        intent.setClass(context, UserProfileXActivity.class);
        // The id goes under the "username" key, which onCreate reads back into user_id.
        intent.putExtra("username", user_id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userprofilex);
        titleBar = findViewById(R.id.title_bar);
        user_id = getIntent().getStringExtra("username");
        // Read separately because some callers add this extra to the intent.
        groupidname = getIntent().getStringExtra("groupidname");
        titleBar.setTitle("个人资料");

        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        titleBar.setRightImageResource(R.mipmap.ic_userprofile_info);
        titleBar.getRightLayout().setOnClickListener(this);

        tv_mine_name = findViewById(R.id.tv_mine_name);
        tv_mine_alias = findViewById(R.id.tv_mine_alias);
        tv_mine_num = findViewById(R.id.tv_mine_num);
        iv_mine_head = findViewById(R.id.iv_mine_head);

        line_userprofilex_editname = findViewById(R.id.line_userprofilex_editname);
        line_userprofilex_editname.setOnClickListener(this);

        //Set Avatar
        EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
        // Each avatar option is applied only when it is non-zero, so zero leaves the view's own
        // shape, border and radius in place.
        if (avatarOptions != null && iv_mine_head instanceof EaseImageView) {
            EaseImageView avatarView = iv_mine_head;
            if (avatarOptions.getAvatarShape() != 0)
                avatarView.setShapeType(avatarOptions.getAvatarShape());
            if (avatarOptions.getAvatarBorderWidth() != 0)
                avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
            if (avatarOptions.getAvatarBorderColor() != 0)
                avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
            if (avatarOptions.getAvatarRadius() != 0)
                avatarView.setRadius(avatarOptions.getAvatarRadius());
        }

        //好友星标
        iv_user_star = findViewById(R.id.iv_user_star);

        iv_mine_head.setOnClickListener(this);

        line_userprofilex_view = findViewById(R.id.line_userprofilex_view);

        ViewAdd viewAdd = new ViewAdd(this);
        // Cleared first so the two action rows below are the only children of this container.
        line_userprofilex_view.removeAllViews();
        viewAdd.addUserView(line_userprofilex_view, R.mipmap.ic_user_msgn, "发送消息", new ViewAdd.OnClickListener() {
            @Override
            public void onClick() {
                //If a ChatActivity is already open, just go back to it
                if (ChatActivity.activityInstance != null) {
                    // Finishing this screen returns the user to the chat that is already open
                    // rather than starting a second one.
                    finish();
                } else {
                    // The user id is required; groupidname is only the title the chat shows while
                    // it knows no name, and may be absent.
                    if (!TextUtils.isEmpty(user_id)) {
                        startActivity(new Intent(mActivity, ChatActivity.class).putExtra("userId", user_id).putExtra("groupidname", groupidname));
                        finish();
                    }
                }
            }
        });

        viewAdd.addUserView(line_userprofilex_view, R.mipmap.ic_user_videon, "语音视频通话", new ViewAdd.OnClickListener() {
            @Override
            public void onClick() {
                showChooseDialog();
            }
        });

        //获取用户缓存
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                final FriendsCacheInfo cacheInfo = FriendsCacheManager.getFromCache(user_id);
                // A user missing from the friend cache leaves the header empty until update's
                // server response arrives; this path never sets dataBean.
                if (cacheInfo != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tv_mine_name.setText(cacheInfo.getTarget_user_nickname());
                                tv_mine_num.setText("畅撩号:" + cacheInfo.getId_card());
                                // The nickname line is hidden first and shown again only when an
                                // alias is found, so an empty alias never shows a bare label.
                                String aliasname = getAlias(cacheInfo.getUserId());
                                tv_mine_alias.setVisibility(View.GONE);
                                if (!TextUtils.isEmpty(aliasname)) {
                                    tv_mine_alias.setVisibility(View.VISIBLE);
                                    tv_mine_alias.setText("昵称:" + aliasname);
                                }
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.mipmap.ic_set_head)
                                        .dontAnimate();
                                Glide.with(mActivity).load(cacheInfo.getPortrait()).apply(options).into(iv_mine_head);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Show the avatar in a larger dialog
     */
    private void showHeadDialog(String head) {
        try {
            // A null portrait URL shows nothing.
            if (head != null) {
                if (headDialog == null) {
                    headDialog = new HeadDialog(this, head);
                    headDialog.show();
                    headDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing the field on dismiss lets the next avatar tap open a fresh
                            // preview.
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

    /**
     * 视频语音通话类型选择
     */
    private void showChooseDialog() {
        if (callTypeDialog == null) {
            callTypeDialog = new RxDialogChoose(mActivity, RxDialogChoose.LayoutType.NO_TITLE);
            callTypeDialog.setOnInterface(new RxDialogChoose.OnInterface() {
                @Override
                public void doConfirm() {
                    // The positive button starts a voice call; the negative button at doCancel
                    // starts a video call.
                    if (!TextUtils.isEmpty(user_id)) {
                        startVoiceCall(user_id);
                    }
                }

                @Override
                public void doCancel() {
                    if (!TextUtils.isEmpty(user_id)) {
                        startVideoCall(user_id);
                    }
                }
            });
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
     * Start voice call
     */
    protected void startVoiceCall(String user_id) {
        // Without a live connection to the chat server the call screen is not opened; only a toast
        // is shown.
        if (!EMClient.getInstance().isConnected())
            Toast.makeText(mActivity, R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
        else {
            // isComingCall false tells the call screen this side is placing the call.
            startActivity(new Intent(mActivity, VoiceNewCallHXActivity.class).putExtra("username", user_id)
                    .putExtra("isComingCall", false));
        }
    }

    /**
     * video call
     */
    protected void startVideoCall(String user_id) {
        if (!EMClient.getInstance().isConnected())
            Toast.makeText(mActivity, R.string.not_connect_to_server, Toast.LENGTH_SHORT).show();
        else {
            startActivity(new Intent(mActivity, VideoNewCallHXActivity.class).putExtra("username", user_id)
                    .putExtra("isComingCall", false));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_mine_head:
                // Needs server data: the large preview loads dataBean's portrait, not the cached
                // one shown in onCreate.
                if (dataBean != null) {
                    showHeadDialog(dataBean.getPortrait());
                }
                break;
            case R.id.left_layout:
                finish();

                break;
            case R.id.line_userprofilex_editname:
                if (dataBean != null) {
                    // Renaming and the settings screen both need dataBean and friend status; a
                    // non-friend gets a toast, and a click before the server answers does nothing.
                    if (dataBean.IsFriend() == true) {
                        ModifyUserActivity.launch(mActivity, dataBean);
                    } else {
                        showToast("您需要先加好友！");
                    }
                }
                break;

            case R.id.right_layout:
                if (dataBean != null) {
                    if (dataBean.IsFriend() == true) {
                        UserSetActivity.launch(mActivity, dataBean);
                    } else {
                        showToast("您需要先加好友！");
                    }
                }
                break;

            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        // Runs on every return to this screen, so edits made in ModifyUserActivity or
        // UserSetActivity appear once the refreshed server data arrives.
        super.onResume();
        //Refresh the user information from the server
        if (!TextUtils.isEmpty(user_id))
            update(user_id);
    }


    /**
     * Requests the user's profile from the server with the saved token and redraws the header and
     * friend-only controls from the response. With no token, nothing is sent and the screen keeps
     * whatever the cache showed.
     */
    public void update(String user_id) {


        final String token = ShareTokenUtils.getToken(mActivity);
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req;
            req = RequestBuilderUtil.requestgetUserIdInfo(token, user_id);
            RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false here means cached text is not used for this screen; only
                    // onSuccess updates it.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    //                请求结束则直接结束弹出框
                    dismissLogdingDialog();

                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            // The code field is compared as a string, so a numeric 200 and "200"
                            // both match once read by getString; a response without "code" throws
                            // JSONException, which the catch below swallows.
                            if ("200".equals(jsonObject1.getString("code"))) {
                                Gson gson = new Gson();
                                // The whole response is parsed again with Gson; the profile lives
                                // under its data field.
                                UserWebBean userWebBean = gson.fromJson(result, UserWebBean.class);
                                if (userWebBean != null) {
                                    if (userWebBean.getData() != null) {
                                        // From here on the avatar, rename and settings clicks in
                                        // onClick become active.
                                        dataBean = userWebBean.getData();
                                        if (dataBean != null) {
                                            tv_mine_name.setText(dataBean.getUser_name());
                                            tv_mine_num.setText(dataBean.getIdcard());
                                            String aliasname = getAlias(dataBean.getUser_id());
                                            // Same nickname rule as the cache path: hidden unless
                                            // getAlias returns non-empty text.
                                            tv_mine_alias.setVisibility(View.GONE);
                                            if (!TextUtils.isEmpty(aliasname)) {
                                                tv_mine_alias.setVisibility(View.VISIBLE);
                                                tv_mine_alias.setText("昵称:" + aliasname);
                                            }
                                            RequestOptions options = new RequestOptions()
                                                    .placeholder(R.mipmap.ic_set_head)
                                                    .dontAnimate();
                                            Glide.with(mActivity).load(dataBean.getPortrait()).apply(options).into(iv_mine_head);

                                            if (tv_mine_name != null)
                                                tv_mine_name.setText(dataBean.getUser_name());
                                            // Friend status decides three controls together: the
                                            // star, the message and call rows, and the settings
                                            // button; a non-friend sees none of them.
                                            if (dataBean.IsFriend()){
                                                if (dataBean.IsStar()) {
                                                    iv_user_star.setVisibility(View.VISIBLE);
                                                } else {
                                                    iv_user_star.setVisibility(View.GONE);
                                                }

                                                line_userprofilex_view.setVisibility(View.VISIBLE);
                                                //右上角设置
                                                titleBar.getRightLayout().setVisibility(View.VISIBLE);
                                            }else{
                                                //不是好友则不显示
                                                iv_user_star.setVisibility(View.GONE);
                                                line_userprofilex_view.setVisibility(View.GONE);
                                                //右上角设置
                                                titleBar.getRightLayout().setVisibility(View.GONE);
                                            }
                                        }
                                    }

                                }
                            } else {
                                // Non-200 responses show the server's message field as a toast and
                                // leave the screen as it was.
                                showToast(jsonObject1.getString("message"));

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty body counts as a failure and shows a generic toast.
                        dismissLogdingDialog();
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

//                请求错误则直接结束弹出框
                    dismissLogdingDialog();
                    // Errors are only logged; nothing is shown to the user and the screen keeps
                    // its current data.
                    if (ex != null) {
                        String msg = ex.getMessage();
                        if (!TextUtils.isEmpty(msg)) {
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
     * Returns the display name for userid, or "" when userid is empty or neither cache knows the
     * user. The friend cache wins; the EaseUser nickname is used only when the user is not in the
     * friend cache, so a friend entry with an empty username still yields "" rather than falling
     * through.
     */
    private String getAlias(String userid) {
        String username = "";
        if (!TextUtils.isEmpty(userid)) {
            FriendsCacheInfo friendsCacheInfo = FriendsCacheManager.getFromCache(userid);
            if (friendsCacheInfo != null) {
                username = friendsCacheInfo.getUsername();
            } else {
                EaseUser easeUser = UserCacheManager.getEaseUser(userid);
                if (easeUser != null) {
                    username = easeUser.getNickname();
                }
            }

        }
        return username;
    }


}
