package com.talnoria.jpzclim.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.AdvertBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * The screen after the splash: asks the server for the advert pictures, then opens the guide with
 * them. The guide goes on to the main screen when a user is logged in (type 0), else to the login
 * entry (type 1). Without an answer within WAIT_MS the guide opens without adverts.
 */
public class WebActivity extends BaseActivity {
    private static final String TAG = "WebActivity";
    private static final long WAIT_MS = 5000;

    /** Set once the guide was opened, so a late answer does not open it a second time. */
    private boolean isStarted = false;
    private final Handler handler = new Handler();
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            toGuide(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weblaunch);
        ImageView iv = findViewById(R.id.iv_weblaunch);
        iv.setImageResource(R.mipmap.ic_web_h5);
        handler.postDelayed(timeout, WAIT_MS);
        requestAdvert();
    }

    private void requestAdvert() {
        RequestService.Request req = RequestBuilderUtil.requestAdvert();
        RequestService.getInstance(mActivity).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                LogUtils.e(TAG, result);
                AdvertBean advertBean = null;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        if ("200".equals(new JSONObject(result).getString("code"))) {
                            advertBean = new Gson().fromJson(result, AdvertBean.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                toGuide(advertBean);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                    LogUtils.e(TAG, "异常 result:" + ex.getMessage());
                }
                toGuide(null);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Logged in means the chat service has a session and the backend token is kept.
     */
    private boolean isLoggedIn() {
        return DemoHelper.getInstance().isLoggedIn() && !TextUtils.isEmpty(ShareTokenUtils.getToken(mActivity));
    }

    private void toGuide(AdvertBean advertBean) {
        if (isStarted || isFinishing()) {
            return;
        }
        isStarted = true;
        handler.removeCallbacks(timeout);
        GuideActivity.launch(mActivity, isLoggedIn() ? 0 : 1, advertBean);
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeout);
        super.onDestroy();
    }
}
