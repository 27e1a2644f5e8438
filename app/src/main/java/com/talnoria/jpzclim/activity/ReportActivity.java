/*
 * Lets the user report a user or group, identified by the "userid" extra, by ticking up to five
 * reason rows and/or typing free text. A tap on the submit view (tv_report) turns the ticked boxes
 * into a comma-separated id list and checks that something was given. It then hands off to
 * setReport, which posts the report with the stored token and shows a loading dialog until a
 * callback closes it. A reply whose "code" is "200" closes the screen; any other reply shows the
 * server's "msg". The `type` extra chooses whether the target is sent as a person or a group.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.talnoria.jpzclim.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class ReportActivity extends BaseActivity implements View.OnClickListener {
    private CheckBox cb_report_one;
    private CheckBox cb_report_two;
    private CheckBox cb_report_three;
    private CheckBox cb_report_four;
    private CheckBox cb_report_five;
    private EditText edit_report = null;
    private TitleBar titleBar;
    private Handler mhandler = new Handler();
    /**
     * Target id taken from the "userid" extra in onCreate and sent unchanged as the reported id.
     */
    private String id = "";
    /**
     * Only its emptiness is ever read, in setReport, to pick the target kind.
     */
    private String type="";

    /**
     * Puts no "type" extra, so getStringExtra later returns null, which TextUtils.isEmpty counts
     * as empty and setReport sends "2".
     */
    public static void launch(Context context, String id) {
        Intent intent = new Intent();
        intent.setClass(context, ReportActivity.class);
        intent.putExtra("userid", id);
        context.startActivity(intent);
    }

    public static void launchUser(Context context, String id) {
        Intent intent = new Intent();
        intent.setClass(context, ReportActivity.class);
        intent.putExtra("userid", id);
        // The id itself is stored as "type", so any non-empty id makes type non-empty and
        // setReport sends "1".
        intent.putExtra("type", id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read before the layout is inflated; a missing "userid" leaves id null,
        // not "".
        id = getIntent().getStringExtra("userid");
        type = getIntent().getStringExtra("type");
        setContentView(R.layout.activity_report);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("举报");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        try {
            // Keeps the keyboard hidden on entry and resizes the layout when it opens, so the text
            // box can stay visible above it; a failure here is only printed.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each whole reason row is clickable and routes to the same toggle as its checkbox in
        // onClick.
        findViewById(R.id.line_report_one).setOnClickListener(this);
        findViewById(R.id.line_report_two).setOnClickListener(this);
        findViewById(R.id.line_report_three).setOnClickListener(this);
        findViewById(R.id.line_report_four).setOnClickListener(this);
        findViewById(R.id.line_report_five).setOnClickListener(this);
        findViewById(R.id.tv_report).setOnClickListener(this);
        cb_report_one = findViewById(R.id.cb_report_one);
        cb_report_two = findViewById(R.id.cb_report_two);
        cb_report_three = findViewById(R.id.cb_report_three);
        cb_report_four = findViewById(R.id.cb_report_four);
        cb_report_five = findViewById(R.id.cb_report_five);
        edit_report = findViewById(R.id.edit_report);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.tv_report:
                // Reasons are appended in fixed order 1 to 5, with a comma only after the first.
                // For example, ticking two and four gives "2" then "2,4".
                String ids="";
                if (cb_report_one.isChecked()){
                    ids="1";
                }
                if (cb_report_two.isChecked()){
                    if (TextUtils.isEmpty(ids)){
                        ids="2";
                    }else{
                        ids=ids+",2";
                    }
                }
                if (cb_report_three.isChecked()){
                    if (TextUtils.isEmpty(ids)){
                        ids="3";
                    }else{
                        ids=ids+",3";
                    }
                }
                if (cb_report_four.isChecked()){
                    if (TextUtils.isEmpty(ids)){
                        ids="4";
                    }else{
                        ids=ids+",4";
                    }
                }
                if (cb_report_five.isChecked()){
                    if (TextUtils.isEmpty(ids)){
                        ids="5";
                    }else{
                        ids=ids+",5";
                    }
                }
                String content= edit_report.getText().toString();
                // Submission needs at least one ticked reason or some text, not both; with
                // neither, only the toast is shown and nothing is sent.
                if (TextUtils.isEmpty(ids)&&TextUtils.isEmpty(content)){
                    showToast("请填写信息");
                    return;
                }else{
                    setReport(ids,content);
                }
                break;
            case R.id.line_report_one:
            case R.id.cb_report_one:
                // Flips the box each time its row is tapped.
                cb_report_one.setChecked(cb_report_one.isChecked()?false:true);
                break;
            case R.id.line_report_two:
            case R.id.cb_report_two:
                cb_report_two.setChecked(cb_report_two.isChecked()?false:true);
                break;
            case R.id.line_report_three:
            case R.id.cb_report_three:
                cb_report_three.setChecked(cb_report_three.isChecked()?false:true);
                break;
            case R.id.line_report_four:
            case R.id.cb_report_four:
                cb_report_four.setChecked(cb_report_four.isChecked()?false:true);
                break;
            case R.id.line_report_five:
            case R.id.cb_report_five:
                cb_report_five.setChecked(cb_report_five.isChecked()?false:true);
                break;
        }
    }
    //上传情况
    private void setReport(String ids, String content) {
        // With no stored token, nothing is sent and no dialog or message is shown.
        String token = ShareTokenUtils.getToken(this);
        if (!TextUtils.isEmpty(token)){
            showLogdingDialog("上传中,请稍后");
            String typeUserid="";
            // An empty type means the screen was opened with launch, so the id is treated as a
            // group ("2"). Otherwise it is treated as a person ("1").
            if (TextUtils.isEmpty(type)){
                typeUserid="2";//   群
            }else{
                typeUserid="1";//      个人
            }
            // The arguments are token, target id, reason list, free text, then target kind.
            RequestService.Request request = RequestBuilderUtil.requestInfoRm(token,id,ids,content,typeUserid);
            RequestService.getInstance(this).requestData(request, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false means a cached result is not used in place of the network
                    // reply.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    dismissLogdingDialog();
                    try {
                        LogUtils.e("Report","result:"+result);
                        // An empty reply only closes the dialog; the screen stays open with no
                        // message.
                        if (!TextUtils.isEmpty(result)){
                            JSONObject jsonObject = new JSONObject(result);
                            // getString coerces a numeric code to its string form, so a JSON 200
                            // also matches "200". A reply without "code" throws JSONException,
                            // which is only printed.
                            String code = jsonObject.getString("code").toString();
                            if ("200".equals(code)){
                                ReportActivity.this.showToast("举报成功");
                                ReportActivity.this.finish();
                            }else{
                                ReportActivity.this.showToast(jsonObject.getString("msg").toString());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Errors are logged only; the user sees the dialog close with no toast.
                    dismissLogdingDialog();
                    if (ex!=null&&!TextUtils.isEmpty(ex.getMessage())){
                        LogUtils.e("Report异常","result:"+ex.getMessage());
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    dismissLogdingDialog();
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }
}
