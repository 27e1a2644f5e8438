/*
 * Shows the signed-in user's QR business card: launch passes a user record through the Intent, and
 * onCreate reads it back, fills in the name, ID number and avatar, and draws a QR code from a
 * JSON-encoded QrCodeBean. The QR image is resized to a square that nearly fills the screen width.
 * Quick repeated taps on the QR image are counted in onClick: they first reveal a build-label text
 * that version() filled in during onCreate, and then open ServiceCheckActivity. Tapping the title
 * bar's left area closes the page.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.hyphenate.chatuidemo.ui.ServiceCheckActivity;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.QrCodeBean;
import com.talnoria.jpzclim.bean.UserBean;
import com.talnoria.jpzclim.view.TitleBar;
import com.vondear.rxtools.RxImageTool;
import com.vondear.rxtools.view.RxQRCode;

/**
 * 我的二维码
 */

public class QrCodeActivity extends BaseActivity implements View.OnClickListener {


    /*控件*/
    //标题
    private TitleBar titleBar;
    //头像
    private EaseImageView iv_qrdata_head = null;
    //昵称
    private TextView tv_qrdata_name = null;
    //手机号
    private TextView tv_qrdata_mobile = null;
    //二维码
    private ImageView iv_qrdata_img = null;
    //用户信息实体
    private UserBean.DbBean dbBean = null;
    //启动Activity
    public static void launch(Context mContext, UserBean.DbBean dbBean) {
        Intent intent = new Intent();
        intent.setClass(mContext, QrCodeActivity.class);
        // The bean travels as a Serializable extra, so DbBean has to be Serializable for onCreate
        // to read it back under this same key.
        intent.putExtra("UserBean.DbBean", dbBean);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrdata);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("二维码名片");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);



        // The key must match the one used in launch. A missing extra leaves dbBean null and the
        // page shows no user data.
        dbBean = (UserBean.DbBean) getIntent().getSerializableExtra("UserBean.DbBean");


        iv_qrdata_head = findViewById(R.id.iv_qrdata_head);
        tv_qrdata_name = findViewById(R.id.tv_qrdata_name);
        tv_qrdata_mobile = findViewById(R.id.tv_qrdata_mobile);
        tv_qr_v = findViewById(R.id.tv_qr_v);
        iv_qrdata_img = findViewById(R.id.iv_qrdata_img);


        EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
        // The instanceof test also fails when findViewById found no such view, because a null
        // reference is never an instance; that skips the styling instead of calling methods on
        // null.
        if(avatarOptions != null && iv_qrdata_head instanceof EaseImageView){
            EaseImageView avatarView  = iv_qrdata_head;
            // A zero value from the shared avatar options means "not set", so the view keeps its
            // own default for that attribute.
            if(avatarOptions.getAvatarShape() != 0)
                avatarView.setShapeType(avatarOptions.getAvatarShape());
            if(avatarOptions.getAvatarBorderWidth() != 0)
                avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
            if(avatarOptions.getAvatarBorderColor() != 0)
                avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
            if(avatarOptions.getAvatarRadius() != 0)
                avatarView. setRadius(avatarOptions.getAvatarRadius());
        }

        iv_qrdata_img.setOnClickListener(this);


        if (dbBean != null){

            // Any exception here is printed and the remaining steps are skipped, so the page can
            // stay partly filled instead of crashing.
            try {
                //用户名
                tv_qrdata_name.setText(dbBean.getUser_name());
                //证件号
                tv_qrdata_mobile.setText(dbBean.getIdcard());
                //加载头像

                RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head).

                        dontAnimate();

                // Until the portrait URL loads, the placeholder is shown, and dontAnimate turns
                // off Glide's fade.
                Glide.with(mActivity).load(dbBean.getPortrait()).apply(options).into(iv_qrdata_head);

                //生成二维码
                if (!TextUtils.isEmpty(dbBean.getUser_id())) {
                    QrCodeBean qrCodeBean = new QrCodeBean(1, dbBean.getUser_id());

                    Gson gson = new Gson();
                    // The JSON text of the bean, holding the number 1 and the user id, is what the
                    // QR code encodes.
                    String s = gson.toJson(qrCodeBean);
                    RxQRCode.createQRCode(s, iv_qrdata_img);
                }




                  DisplayMetrics mDisplayMetrics=getResources().getDisplayMetrics();

                 ViewGroup.LayoutParams layoutParams = iv_qrdata_img.getLayoutParams();
                 // Both sides use the screen width minus 40 dp, giving a square; for example, 1080
                 // px at density 3 gives 1080 - 120 = 960 px per side.
                 layoutParams.height = mDisplayMetrics.widthPixels - RxImageTool.dp2px(40);
                 layoutParams.width = mDisplayMetrics.widthPixels - RxImageTool.dp2px(40);
                iv_qrdata_img.setLayoutParams(layoutParams);

            }catch (Exception e){
                e.printStackTrace();
            }

        }


        //1beta  2线上  3stable
        version(2);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.iv_qrdata_img:
                try{
                    final long currentClickTime;
                    currentClickTime = SystemClock.uptimeMillis();
                    // mLastClickTime starts at 0 and uptimeMillis is time since boot, so the first
                    // tap gives a large interval and resets the count.
                    long timeInterval = currentClickTime - mLastClickTime;
                    mLastClickTime = currentClickTime;
                    // Only taps less than 600 ms apart add to the count. Starting from that reset,
                    // the third quick tap brings it to 2 and shows tv_qr_v.
                    if (timeInterval < MAX_CLICK_INTERVAL) {
                        //添加点击次数
                        mSecretNumber+=1;
                        if (2<=mSecretNumber){
                            //开启提示
                            tv_qr_v.setVisibility(View.VISIBLE);
                            // The sixth quick tap reaches 5. The count is not cleared there, so
                            // each further quick tap opens the page again.
                            if (5<=mSecretNumber){
                                //打开服务检查页面
                                startActivity(new Intent(this, ServiceCheckActivity.class));
                            }

                        }
                    }else {
                        // A slow tap only clears the count; tv_qr_v stays visible once it has been
                        // shown.
                        mSecretNumber = 0;
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
            case R.id.left_layout:
                finish();
                break;
        }

    }



    /**
     * The longest gap, in milliseconds, allowed between taps for them to count as one sequence.
     */
    private static final long MAX_CLICK_INTERVAL = 600;
    private long mLastClickTime;
    private int mSecretNumber = 0;
    private TextView tv_qr_v = null;


    /**
     * 1beta  2线上  3stable
     */
    private void version(int version){
        // tv_qr_v is looked up in onCreate before this runs, so this check only matters if the
        // layout has no such view.
        if (tv_qr_v!=null){

            try {

                String versionName = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;

                // Values other than 1, 2 or 3 leave the label's text unchanged.
                switch (version){
                    case 1:
                        tv_qr_v.setText("beta  cl:" + versionName);
                        break;
                    case 2:
                        tv_qr_v.setText("线上  cl:" + versionName);
                        break;
                    case 3:
                        tv_qr_v.setText("stable cl:" + versionName);
                        break;
                }

            } catch (PackageManager.NameNotFoundException e) {
                // If the app's own package is not found, the error is printed and the label keeps
                // its layout text.
                e.printStackTrace();
            }


        }

    }


}
