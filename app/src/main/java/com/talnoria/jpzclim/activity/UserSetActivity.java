/*
 * Settings screen for one chat contact, opened through launch with the contact's data passed as an
 * intent extra. onCreate turns all three switches off. If contact data is present, it then sets
 * the star switch from that data and the shield switch from a locally stored flag, and asks the
 * server for the pin state. A tap on a switch sends a request for the opposite of what is shown,
 * and the only calls that change a switch afterwards are in the request callbacks that see code
 * "200". Deleting a friend goes through a confirm dialog to deleFriend, which clears the contact
 * locally, tells the server and closes the related screens. Clearing history only sends a
 * broadcast.
 */
package com.talnoria.jpzclim.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.cache.FriendsCacheManager;
import com.hyphenate.chatuidemo.cache.UserWebBean;
import com.hyphenate.chatuidemo.db.UserDao;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ChatActivity;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.dialog.PublicDialog;
import com.talnoria.jpzclim.fragment.ContclListFragment;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * One listener serves every clickable view here, and onClick dispatches on the view id.
 */
public class UserSetActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Log tag for the pin, star and shield callbacks; delFriendOnServer logs under its own literal
     * tag instead.
     */
    private static final String TAG = "UserSetActivity";
    private TitleBar titleBar;
    /**
     * The contact whose settings are shown. It stays null when the extra is missing, and then
     * onCreate skips the state loading and onClick ignores every action except the back button.
     */
    private UserWebBean.DataBean dataBean = null;

    private RelativeLayout rl_switch_one = null;
    private RelativeLayout rl_switch_two = null;
    private RelativeLayout rl_switch_three = null;


    /**
     * By the case labels in onClick, switch_one is pin to top, switch_two is shield and
     * switch_three is star.
     */
    private EaseSwitchButton switch_one = null;
    private EaseSwitchButton switch_two = null;
    private EaseSwitchButton switch_three = null;

    /**
     * Current user name, used as the prefix of the local shield key. It stays empty until onCreate
     * reads it.
     */
    private String meuser = "";

    /**
     * Each dialog field is non-null only while its dialog is showing, so a second tap while it is
     * open creates nothing new.
     */
    private PublicDialog dialogDeleFriend = null;
    private PublicDialog dialogEmpty = null;

    /**
     * The extra key must match the one read in onCreate, and since onCreate reads it with
     * getSerializableExtra, the bean travels as a Serializable.
     */
    public static void launch(Context context, UserWebBean.DataBean dataBean) {
        Intent intent = new Intent();
        intent.setClass(context, UserSetActivity.class);
        intent.putExtra("UserWebBean.DataBean", dataBean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up below, or the matching findViewById returns
        // null and the later setOnClickListener call fails.
        setContentView(R.layout.activity_userset);
        titleBar = findViewById(R.id.title_bar);
        // Read before the shield flag lookup below, which builds its key from this name.
        meuser = DemoHelper.getInstance().getCurrentUserName();
        titleBar.setTitle("更多设置");
        // The back area is routed through onClick's left_layout case, which only finishes this
        // screen.
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        dataBean = (UserWebBean.DataBean) getIntent().getSerializableExtra("UserWebBean.DataBean");
        rl_switch_one = findViewById(R.id.rl_switch_one);
        rl_switch_two = findViewById(R.id.rl_switch_two);
        rl_switch_three = findViewById(R.id.rl_switch_three);
        switch_one = findViewById(R.id.switch_one);
        switch_two = findViewById(R.id.switch_two);
        switch_three = findViewById(R.id.switch_three);
        // These four rows are handled in onClick by id; delete and clear history first open a
        // confirm dialog.
        findViewById(R.id.rl_switch_empty).setOnClickListener(this);
        findViewById(R.id.rl_switch_report).setOnClickListener(this);
        findViewById(R.id.rl_switch_userdele).setOnClickListener(this);
        findViewById(R.id.line_userset_cardsend).setOnClickListener(this);
        switch_one.setOnClickListener(this);
        switch_two.setOnClickListener(this);
        switch_three.setOnClickListener(this);
        // Starting every switch closed means that with no contact data the screen shows all
        // settings off and sends no request.
        switch_one.closeSwitch();
        switch_three.closeSwitch();
        switch_two.closeSwitch();
        if (dataBean != null) {
            // The star state comes straight from the passed data, with no server round trip.
            if (dataBean.IsStar()) {
                switch_three.openSwitch();
            } else {
                switch_three.closeSwitch();
            }
            // The shield flag is stored locally under the current user name joined directly to the
            // contact id, so "u1" and "42" give the key "u142". Each logged-in account therefore
            // keeps its own flag for the same contact. setShield and deleFriend write under the
            // same key.
            boolean isOpen = ShareTokenUtils.getUserShield(mActivity, meuser + dataBean.getUser_id());
            if (isOpen) {
                switch_two.openSwitch();
            } else {
                switch_two.closeSwitch();
            }
            // The pin state is not in the passed data, so it is fetched, and switch_one is updated
            // later when the response arrives.
            upZhiding(dataBean.getUser_id());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Each switch case asks for the opposite of the state now shown. For example, an open star
        // switch leads to setStar(false, id). The switch is then set by that request's callback,
        // and only when the server answers "200".
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.switch_one://置顶
                if (dataBean != null) {
                    if (switch_one.isSwitchOpen())
                        setZHiding(false, dataBean.getUser_id());
                    else
                        setZHiding(true, dataBean.getUser_id());

                }
                break;
            case R.id.switch_two:
                if (dataBean != null) {
                    if (switch_two.isSwitchOpen())
                        setShield(false, dataBean.getUser_id());
                    else
                        setShield(true, dataBean.getUser_id());
                }
                break;
            case R.id.switch_three://红星
                if (dataBean != null) {
                    if (switch_three.isSwitchOpen())
                        setStar(false, dataBean.getUser_id());
                    else
                        setStar(true, dataBean.getUser_id());
                }
                break;
            // Clearing history is keyed by user name, while every other action here uses the user
            // id.
            case R.id.rl_switch_empty: //清空
                if (dataBean != null)
                    setIsEmpty(dataBean.getUser_name());
                break;
            case R.id.rl_switch_userdele://删除好友
                if (dataBean != null)
                    setIsDeleFriend(dataBean);
                break;
            case R.id.rl_switch_report://举报
                if (dataBean != null)
                    ReportActivity.launchUser(this, dataBean.getUser_id());
                break;
            case R.id.line_userset_cardsend://分享
                // Passes id, name and portrait so the card screen can build the shared contact
                // card.
                if (dataBean != null)
                    CardActivity.launch(mActivity,dataBean.getUser_id() , dataBean.getUser_name(), dataBean.getPortrait());
                break;

        }
    }


    /**
     * Does nothing if the contact has no id or a delete dialog is already open. Confirming hands
     * the id to deleFriend.
     */
    private void setIsDeleFriend(final UserWebBean.DataBean deleFriend) {
        if (!TextUtils.isEmpty(deleFriend.getUser_id()) && dialogDeleFriend == null) {
            dialogDeleFriend = new PublicDialog(mActivity, "温馨提示", "确定要删除" + deleFriend.getUser_name() + "吗?");
            dialogDeleFriend.setClicklistener(new PublicDialog.OnListener() {
                @Override
                public void doConfirm() {
                    UserSetActivity.this.deleFriend(deleFriend.getUser_id());
                }

                @Override
                public void doCancel() {
                }
            });
            dialogDeleFriend.show();
            // On dismissal, by confirm, cancel or back, the field is cleared so a later tap can
            // build a fresh dialog.
            dialogDeleFriend.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogDeleFriend = null;
                }
            });
        }

    }

    /**
     * Shows a non-cancellable-by-touch progress dialog on the UI thread, then does the deletion on
     * a new thread. Only steps that run without an exception take effect: once an exception is
     * thrown, no later step in the block runs.
     */
    private void deleFriend(final String userid) {

        final String st1 = getResources().getString(R.string.deleting);
        final String st2 = getResources().getString(R.string.Delete_failed);
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(st1);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        new Thread(new Runnable() {

            public void run() {
                try {
                    //删除好友
                    EMClient.getInstance().contactManager().deleteContact(userid);
                    // Resets the local shield flag under the same user-plus-contact key, so a
                    // contact added again starts unshielded.
                    ShareTokenUtils.setUserShield(mActivity, meuser + userid, false);
                    //删除数据库和内存中此好友的数据
                    UserDao dao = new UserDao(mActivity);
                    dao.deleteContact(userid);
                    DemoHelper.getInstance().getContactList().remove(userid);
                    FriendsCacheManager.deleFriend(userid);
                    // Both outcomes do the same thing: close the progress dialog and the screens
                    // tied to this contact.
                    delFriendOnServer(userid, new ContclListFragment.DelCallback() {
                        @Override
                        public void onCompleted() {
                            pd.dismiss();
                            setActivityDel();
                        }

                        @Override
                        public void onError() {
                            pd.dismiss();
                            setActivityDel();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setActivityDel();
                            pd.dismiss();
                            Toast.makeText(mActivity, st2 + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                }

            }
        }).start();

    }

    /**
     * onCompleted runs only when the body's code is "200", and onError runs for any other code, an
     * empty or unreadable body, or a network error. With a missing token neither callback runs.
     */
    private void delFriendOnServer(String target_user_id, final ContclListFragment.DelCallback delCallback) {
        String token = ShareTokenUtils.getToken(this);
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req = RequestBuilderUtil.requestDelFriend(token, target_user_id);
            // Returning false from onCache declines any cached response, so the result is handled
            // only in onSuccess or onError.
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e("UserWeb", result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            // Only the string "200" counts as success. A missing "code" key throws
                            // and is treated as an error below.
                            if ("200".equals(jsonObject1.getString("code"))) {
                                if (delCallback != null)
                                    delCallback.onCompleted();
                            } else if (delCallback != null) {
                                delCallback.onError();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (delCallback != null)
                                delCallback.onError();
                        }
                    } else {
                        if (delCallback != null)
                            delCallback.onError();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (delCallback != null)
                        delCallback.onError();
                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e("UserWeb", "异常 result:" + ex.getMessage());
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
     * Closes the profile and chat screens for the removed contact through the app's activity
     * registry, then this screen, so the user does not go back to screens for a contact that is
     * gone.
     */
    private void setActivityDel() {
        AppManager.getAppManager().finishActivity(UserProfileXActivity.class);
        AppManager.getAppManager().finishActivity(ChatActivity.class);
        finish();
    }

    /**
     * Deletes nothing itself. On confirm it broadcasts the "GroupChat.EmptyHistory" action, which
     * a receiver elsewhere must handle. It uses the same one-dialog-at-a-time guard as the delete
     * dialog.
     */
    private void setIsEmpty(String name) {
        if (!TextUtils.isEmpty(name) && dialogEmpty == null) {
            dialogEmpty = new PublicDialog(mActivity, "温馨提示", "确定要清空" + name + "消息记录吗?");
            dialogEmpty.setClicklistener(new PublicDialog.OnListener() {
                @Override
                public void doConfirm() {
                    try {
                        Intent intent = new Intent("GroupChat.EmptyHistory");
                        sendBroadcast(intent);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void doCancel() {
                }
            });
            dialogEmpty.show();
            dialogEmpty.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogEmpty = null;
                }
            });
        }

    }


    /**
     * Reads the pin state from the server with type "1". Without a token no request is sent and
     * the switch keeps the closed state set in onCreate. No loading dialog is shown, and network
     * errors are only logged.
     */
    public void upZhiding(String user_id) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req = RequestBuilderUtil.requestCheckZhiDing(token, user_id, "1");
            RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            if ("200".equals(jsonObject1.getString("code"))) {
                                // A response without a "data" object or "type" throws a
                                // JSONException. It is only printed, and the switch keeps its
                                // state.
                                String type = jsonObject1.getJSONObject("data").getString("type");
                                if (!TextUtils.isEmpty(type)) {
                                    // "1" opens the switch, and any other non-empty type closes
                                    // it. An empty type leaves it unchanged.
                                    if ("1".equals(type)) {
                                        switch_one.openSwitch();
                                    } else {
                                        switch_one.closeSwitch();
                                    }
                                }
                            } else {
                                // Shows the server's message for any other code, so the user sees
                                // why the lookup failed.
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e(TAG, "异常 result:" + ex.getMessage());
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
     * Unlike star and shield, pinning uses separate set and remove requests, picked by isZhiding.
     * Both pass "1", the same value used in the lookup. Without a token nothing is sent and no
     * dialog appears.
     */
    public void setZHiding(final boolean isZhiding, final String user_id) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req = null;
            if (isZhiding)
                req = RequestBuilderUtil.requestZhiDing(token, user_id, "1");
            else
                req = RequestBuilderUtil.requestDelZhiDing(token, user_id, "1");
            // The dialog opens only after the request is built, and each onSuccess and onError
            // path closes it.
            showLogdingDialog("设置中，请稍后");
            RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    // Dismissed first, so every branch of onSuccess, including empty or unreadable
                    // bodies, closes the dialog.
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            if ("200".equals(jsonObject1.getString("code"))) {
                                // The switch reflects the requested state only after the server
                                // confirms it. On any failure it keeps its old state.
                                if (switch_one != null) {
                                    if (isZhiding)
                                        switch_one.openSwitch();
                                    else
                                        switch_one.closeSwitch();
                                }

                            } else {
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    dismissLogdingDialog();
                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e(TAG, "异常 result:" + ex.getMessage());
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
     * As with setShield, one request serves both directions and isStar only decides what is shown
     * afterwards. The friends cache gets 1 for starred and 2 for not starred, matching the shield
     * values.
     */
    public void setStar(final boolean isStar, final String user_id) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (!TextUtils.isEmpty(token)) {
            // Here the loading dialog opens before the request is built, and both onSuccess and
            // onError close it at their start.
            showLogdingDialog("设置中，请稍后");
            RequestService.Request req = RequestBuilderUtil.requestChangStar(token, user_id);
            RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            if ("200".equals(jsonObject1.getString("code"))) {
                                // The cache update sits inside the switch null check, so the
                                // switch and cached star value change together.
                                if (switch_three != null) {
                                    if (isStar) {
                                        switch_three.openSwitch();
                                        FriendsCacheManager.editFriendStar(user_id, 1);
                                    } else {
                                        switch_three.closeSwitch();
                                        FriendsCacheManager.editFriendStar(user_id, 2);
                                    }
                                }
                            } else {
                                // For a non-200 code the server's message is shown and neither the
                                // switch nor the cache is changed.
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    dismissLogdingDialog();
                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e(TAG, "异常 result:" + ex.getMessage());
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
     * The same request goes out whichever way the switch is heading, and isShield only picks the
     * state written back on code "200". That write updates three places: the switch, the local
     * flag read in onCreate, and the friends cache (1 when shielded, 2 when not). Each branch
     * dismisses the loading dialog itself.
     */
    public void setShield(final boolean isShield, final String user_id) {
        String token = ShareTokenUtils.getToken(mActivity);
        if (!TextUtils.isEmpty(token)) {
            // Unlike setStar, onSuccess here dismisses the dialog separately in each of its four
            // branches rather than once at the top.
            showLogdingDialog("设置中，请稍后");
            RequestService.Request req = RequestBuilderUtil.requestChangShield(token, user_id);
            RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            if ("200".equals(jsonObject1.getString("code"))) {
                                dismissLogdingDialog();
                                if (switch_two != null) {
                                    if (isShield) {
                                        switch_two.openSwitch();
                                        ShareTokenUtils.setUserShield(mActivity, meuser + user_id, true);
                                        FriendsCacheManager.editFriendShield(user_id, 1);
                                    } else {
                                        // In the unshield branch the cache is written before the
                                        // switch closes, while the shield branch opens the switch
                                        // first. Either way, all three stores end in the same
                                        // state.
                                        FriendsCacheManager.editFriendShield(user_id, 2);
                                        switch_two.closeSwitch();
                                        ShareTokenUtils.setUserShield(mActivity, meuser + user_id, false);
                                    }
                                }
                            } else {
                                dismissLogdingDialog();
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            // An unreadable body or missing "code" only closes the dialog and
                            // prints the trace, with no toast and no state change.
                            dismissLogdingDialog();
                            e.printStackTrace();

                        }
                    } else {
                        dismissLogdingDialog();
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Network failures close the dialog and log the message if one exists. The
                    // switch and stored flags are left as they were.
                    dismissLogdingDialog();
                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e(TAG, "异常 result:" + ex.getMessage());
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
