/*
 * Shows another user's profile, fetched by the id passed in the "userid" extra, and offers the one
 * action that fits the relation. onResume fetches the profile through UserWebManager each time the
 * screen comes back, stores it in dataBean and redraws through upDataUI. The click handler reads
 * that same dataBean, so the button does nothing until the first answer arrives. For a friend the
 * button opens the chat. For anyone else it opens the remark screen, and that screen's result
 * comes back through onActivityResult into addContact, which sends the request on a worker thread
 * and reports the outcome in a toast.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.UserCacheInfo;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.cache.UserWebBean;
import com.hyphenate.chatuidemo.cache.UserWebManager;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.view.TitleBar;

/**
 * A user reached by id (search, QR code, contact card, group member): name, id card and avatar.
 * A friend gets "发送消息"; anyone else gets "添加到通讯录", which asks for a verification text
 * (UserFrRemarkActivity) and then sends the friend request.
 */
public class UserDetaXActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "UserDetaXActivity";
    /**
     * Checked against both the request code and the result code in onActivityResult; the friend
     * request is sent only when both equal 213.
     */
    private static final int REQUEST_REMARK = 213;

    private TitleBar titleBar = null;
    private EaseImageView iv_head;
    private TextView tv_name;
    private TextView tv_num;
    private TextView btn_add;

    /**
     * Filled from the intent extra in onCreate and may be null when the extra is absent, which
     * TextUtils.isEmpty treats the same as empty.
     */
    private String userid = "";
    /**
     * Null until the first profile answer arrives; upDataUI and the button handler both return
     * early while it is null.
     */
    private UserWebBean.DataBean dataBean = null;

    /**
     * Stores the id under the "userid" key that onCreate reads back.
     */
    public static void launch(Context context, String userid) {
        Intent intent = new Intent();
        intent.setClass(context, UserDetaXActivity.class);
        intent.putExtra("userid", userid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userid = getIntent().getStringExtra("userid");
        setContentView(R.layout.activity_userdetax);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("详细资料");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);

        iv_head = findViewById(R.id.iv_userdetax_head);
        iv_head.setShapeType(1);
        iv_head.setImageResource(R.mipmap.ic_set_head);
        tv_name = findViewById(R.id.tv_userdetax_name);
        tv_num = findViewById(R.id.tv_userdetax_num);
        btn_add = findViewById(R.id.btn_userdetax_add);
        btn_add.setOnClickListener(this);
        // finish() does not stop the rest of onCreate, so the views are already set up; onResume
        // repeats the emptiness check so no profile request goes out for a missing id.
        if (TextUtils.isEmpty(userid)) {
            showToast("没有发现该用户信息!");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the remark screen, so the friend state
        // and the button label are refreshed each time.
        if (!TextUtils.isEmpty(userid)) {
            update();
        }
    }

    private void update() {
        // The dialog is dismissed in both callbacks, on success and on error.
        showLogdingDialog("");
        UserWebManager.getUserInfoAync(userid, new UserWebManager.UserCallback() {
            @Override
            public void onCompleted(UserWebBean.DataBean bean) {
                dismissLogdingDialog();
                // A null bean is stored as well; upDataUI then returns without touching the views.
                dataBean = bean;
                upDataUI();
            }

            @Override
            public void onError() {
                dismissLogdingDialog();
                showToast("没有发现该用户信息!");
            }
        });
    }

    /**
     * Compares the logged-in chat user name with the profile id; with no current user name the
     * profile is never treated as one's own.
     */
    private boolean isMe() {
        String me = DemoHelper.getInstance().getCurrentUserName();
        return !TextUtils.isEmpty(me) && me.equals(userid);
    }

    private void upDataUI() {
        // The answer can arrive after the screen has begun closing, and in that case the views are
        // not touched.
        if (dataBean == null || isFinishing()) {
            return;
        }
        tv_name.setText(dataBean.getUser_name());
        tv_num.setText(dataBean.getIdcard());
        RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(this).load(dataBean.getPortrait()).apply(options).into(iv_head);
        // On one's own profile the button is hidden entirely; otherwise its label follows
        // IsFriend, the same test onClick uses to choose the action.
        if (isMe()) {
            btn_add.setVisibility(View.GONE);
        } else {
            btn_add.setVisibility(View.VISIBLE);
            btn_add.setText(dataBean.IsFriend() ? R.string.screens_send_msg : R.string.screens_add_contact);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.btn_userdetax_add:
                // Taps made before the profile has loaded are ignored.
                if (dataBean == null) {
                    break;
                }
                if (dataBean.IsFriend()) {
                    Intent intent = new Intent(mActivity, ChatActivity.class);
                    intent.putExtra("userId", userid);
                    intent.putExtra("groupidname", dataBean.getUser_name());
                    startActivity(intent);
                    // The detail screen closes, so going back from the chat skips it.
                    finish();
                } else {
                    // With no cached nickname the verification text is just "我是"; a cached
                    // nickname "abc" gives "我是abc".
                    String nick = "";
                    UserCacheInfo me = UserCacheManager.get(DemoHelper.getInstance().getCurrentUserName());
                    if (me != null && !TextUtils.isEmpty(me.getNickName())) {
                        nick = me.getNickName();
                    }
                    UserFrRemarkActivity.launch(this, "我是" + nick);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the friend request with the verification text through the chat service, off the main
     * thread.
     */
    private void addContact(final String reason) {
        showLogdingDialog("发送中...");
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                // error stays null on success, and the UI step reads that null as "sent".
                String error = null;
                try {
                    EMClient.getInstance().contactManager().addContact(userid, reason);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception without a message is reported with the fixed text "发送失败".
                    error = TextUtils.isEmpty(e.getMessage()) ? "发送失败" : e.getMessage();
                }
                // Copied into a final local so the UI runnable can read it.
                final String msg = error;
                // Dismissing the dialog and showing the toast are UI calls, so they are posted
                // back to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLogdingDialog();
                        showToast(msg == null ? "好友申请已发送" : msg);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The data != null check skips results that carry no intent; a missing remark extra is
        // sent as an empty reason.
        if (requestCode == REQUEST_REMARK && resultCode == REQUEST_REMARK && data != null) {
            String remark = data.getStringExtra("remark");
            addContact(remark == null ? "" : remark);
        }
    }
}
