/*
 * Builds a plain-text diagnostics report in one shared StringBuilder. check() clears it and
 * appends one "name: value" line per local probe through line(). It then appends a placeholder
 * line for the backend and fires an app request whose callback swaps the placeholder for the
 * outcome through replaceLast(). Every edit re-renders the whole TextView, so the report grows on
 * screen as it is built. The check runs once from onCreate and again on each tap of the check
 * button, reusing the same builder.
 */
package com.hyphenate.chatuidemo.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoHelper;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;
import com.vondear.rxtools.RxNetTool;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Service check (the customer-service / diagnostics page): app version, server address, network,
 * chat-service connection, login state, and whether the backend answers (and how fast).
 */
public class ServiceCheckActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_result;
    /**
     * Holds the full report text; line() and replaceLast() both edit it and then push its whole
     * contents to tv_result.
     */
    private final StringBuilder report = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_check);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.screens_service_title));
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        tv_result = findViewById(R.id.tv_service_result);
        findViewById(R.id.tv_service_check).setOnClickListener(this);
        check();
    }

    private void line(String name, String value) {
        report.append(name).append(": ").append(value).append('\n');
        tv_result.setText(report.toString());
    }

    private void check() {
        // Clearing first makes a re-run start a fresh report instead of appending a second copy
        // below the old one.
        report.setLength(0);
        String versionName = "";
        try {
            // If the package lookup fails, versionName stays "" and the line shows a bare "v".
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        line("版本", "v" + versionName);
        line("服务器", getString(R.string.server_url));
        line("网络", RxNetTool.isNetworkAvailable(this) ? "正常" : "不可用");
        line("消息服务", EMClient.getInstance().isConnected() ? "已连接" : "未连接");
        String user = DemoHelper.getInstance().getCurrentUserName();
        line("当前账号", TextUtils.isEmpty(user) ? "未登录" : user);
        line("登录凭证", TextUtils.isEmpty(ShareTokenUtils.getToken(this)) ? "无" : "有");
        line("应用服务", "检测中...");
        // elapsedRealtime is monotonic, so the measured delay ignores wall-clock changes. For
        // example, a start of 10000 and a reply at 10250 shows "250ms".
        final long start = SystemClock.elapsedRealtime();
        RequestService.Request req = RequestBuilderUtil.requestApp();
        RequestService.getInstance(this).requestData(req, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                // Returning false makes xUtils ignore any cached response, so the timing and code
                // come from a live round trip.
                return false;
            }

            @Override
            public void onSuccess(String result) {
                long ms = SystemClock.elapsedRealtime() - start;
                String code = "";
                try {
                    // A body that is not JSON or has no "code" leaves code as "", which produces
                    // the abnormal line with an empty code.
                    code = new JSONObject(result).getString("code");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the exact string "200" counts as healthy; any other code is shown as it
                // came.
                replaceLast("200".equals(code) ? "正常 (" + ms + "ms)" : "异常 code:" + code);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The exception message is appended in parentheses only when there is one;
                // otherwise the line shows the bare failure text.
                replaceLast("无法连接" + (ex != null && ex.getMessage() != null ? " (" + ex.getMessage() + ")" : ""));
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /** Replaces the "检测中..." of the backend line with its outcome. */
    private void replaceLast(String value) {
        // If no placeholder remains, for example because it was already replaced, the text is left
        // unchanged and only re-rendered.
        int i = report.lastIndexOf("检测中...");
        if (i >= 0) {
            report.replace(i, i + "检测中...".length(), value);
        }
        tv_result.setText(report.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.tv_service_check:
                check();
                break;
            default:
                break;
        }
    }
}
