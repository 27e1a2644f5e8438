/*
 * Friend search screen. The title bar's right action lowercases the typed phone number or ID and
 * asks the server for that user's info using the stored token. A reply with code 200 fills the
 * result row with the name, the idcard value and the avatar, and records the user id in
 * toAddUsername. addContact then opens UserDetaXActivity for that id unless it is the logged-in
 * user. A clear icon is shown while the search box has text.
 */
package com.talnoria.jpzclim.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.cache.UserWebBean;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.easeui.widget.EaseAlertDialog;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class AddContXActivity extends BaseActivity implements View.OnClickListener {
    public interface AddCallback {
        void onCompleted();
        void onError();
    }

    private static final String TAG = "AddContXActivity";

    private TextView tv_about = null;
    private EditText edit_xsearch = null;
    private ImageView iv_xsearch_clear = null;
    private ImageView avatar = null;
     /**
      * Holds the user id from the latest successful search and keeps its old value when a later
      * search fails.
      */
     private String toAddUsername;
    private LinearLayout searchedUserLayout;
    private TextView nameText,tv_mine_num;
    private TitleBar titleBar;
    private ProgressDialog progressDialog;

    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AddContXActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_xcont);
        titleBar=findViewById(R.id.title_bar);
        titleBar.setTitle("添加好友");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("查找");
        titleBar.getRightLayout().setOnClickListener(this);

        edit_xsearch = findViewById(R.id.edit_xsearch);
        avatar = findViewById(R.id.avatar);
        iv_xsearch_clear = findViewById(R.id.iv_xsearch_clear);
        edit_xsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Re-evaluated on every change, so the clear icon shows whenever at least one
                // character is present.
                if (s.length() > 0) {
                    iv_xsearch_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_xsearch_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        iv_xsearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers onTextChanged with length 0, which hides the clear
                // icon again.
                edit_xsearch.getText().clear();
                hideSoftKeyboard();
            }
        });

        edit_xsearch.setHint("请输入手机号或畅撩号");

        searchedUserLayout=findViewById(R.id.ll_user);
        nameText=findViewById(R.id.tv_mine_name);
        tv_mine_num=findViewById(R.id.tv_mine_num);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                // Lowercasing only affects letters, so "AbC123" becomes "abc123" and phone numbers
                // pass through unchanged.
                String name = edit_xsearch.getText().toString().toLowerCase();
                // An empty box shows an alert and sends no request; whitespace-only input is not
                // empty and is still searched.
                if (TextUtils.isEmpty(name)) {
                    new EaseAlertDialog(this, R.string.Please_enter_a_username).show();
                    return;
                }else{
                    searchFriend(name);
                }
                break;
        }
    }

    /**
     * add contact
     *
     */
    public void addContact(View view){
        // Compares against the logged-in user's id so that searching for yourself ends in an alert
        // instead of the detail screen.
        if(EMClient.getInstance().getCurrentUser().equals(toAddUsername)){
            new EaseAlertDialog(this, R.string.not_add_myself).show();
            return;
        }else{
            UserDetaXActivity.launch(this,toAddUsername);
        }
    }


    /**
     * 搜索好友
     */
    private void searchFriend(String mobile){
        // Without a stored token nothing happens: no dialog, no request and no message.
        String token = ShareTokenUtils.getToken(this);
        if (!TextUtils.isEmpty(token)) {
            // Shown before the request and dismissed first thing in both onSuccess and onError.
            showLogdingDialog("加载中,请稍后");
            RequestService.Request req = RequestBuilderUtil.requestgetUserInfo(token,mobile);
            RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false declines the cached result.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    LogUtils.e(TAG, result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            // getString turns a numeric code into text, so both 200 and "200"
                            // match; a missing key throws JSONException, which is only printed.
                            String codeText = jsonObject1.getString("code");
                            if ("200".equals(codeText)) {
                                Gson gson = new Gson();
                                // The whole response is parsed a second time into UserWebBean, and
                                // a null data part leaves the screen unchanged.
                                UserWebBean userWebBean = gson.fromJson(result, UserWebBean.class);
                                if (userWebBean != null){
                                    if(userWebBean.getData()!=null){
                                        UserWebBean.DataBean dataBean=userWebBean.getData();
                                        // Stored before the row is shown, so a later addContact
                                        // uses this result.
                                        toAddUsername=dataBean.getUser_id();
                                        searchedUserLayout.setVisibility(View.VISIBLE);
                                        nameText.setText(dataBean.getUser_name());
                                        tv_mine_num.setText(dataBean.getIdcard());
                                        RequestOptions options = new RequestOptions()
                                                .placeholder(R.drawable.ease_default_avatar)   //图片加载出来前
                                                .diskCacheStrategy(DiskCacheStrategy.ALL); //允许磁盘缓存 ，我们可以确保图片加载出来之后每次启动加载更快。
                                        // The placeholder avatar is shown until the portrait
                                        // loads, and all disk caching is allowed for later loads.
                                        Glide.with(AddContXActivity.this).load(dataBean.getPortrait()).apply(options).into(avatar);
                                    }
                                }
                            } else {
                                // A code other than 200 shows the server's message; if "message"
                                // is absent, the JSONException is printed and nothing is shown.
                                showToast(jsonObject1.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty response body counts as a failed request.
                        showToast("请求失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    dismissLogdingDialog();
                    // Errors are only logged when they carry a message, and the user sees no
                    // toast.
                    if (null != ex && !TextUtils.isEmpty(ex.getMessage()))
                        LogUtils.e(TAG, "异常 result:" + ex.getMessage());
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
