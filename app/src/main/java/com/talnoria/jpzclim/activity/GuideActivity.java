/*
 * Shows a swipeable guide of advert images, then moves on to either the main screen or the login
 * screen. launch passes a type and an AdvertBean, and onCreate goes straight to the next screen
 * when there are no adverts. Otherwise it builds a BGABanner with one image per advert. The enter
 * or skip view posts message 111 to the handler, which starts the next screen once and finishes:
 * MainXActivity when type is 0, WeLoginActivity for any other type.
 */
package com.talnoria.jpzclim.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.MainXActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.AdvertBean;
import com.vondear.rxtools.RxBarTool;
import com.xheng.bgabanner.BGABanner;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity{
    private static final String TAG = GuideActivity.class.getSimpleName();

    private BGABanner mBackgroundBanner;

    /**
     * Guards the handler so repeated enter or skip taps start the next screen only once.
     */
    private boolean isStart = true;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 111 is the only message this handler acts on; any other is passed to the
                // superclass untouched.
                case 111:
                    if (isStart) {
                        isStart = false; //只跳转一次
                        if(type==0) {
                            startActivity(new Intent(GuideActivity.this, MainXActivity.class));
                        }else{
                            startActivity(new Intent(GuideActivity.this, WeLoginActivity.class));
                        }
                        finish();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private AdvertBean advertBean = null;
    private List<AdvertBean.DataBean> dataBeans = null;
    /**
     * 0 leads to the main screen, any other value to the login screen, both here and in onCreate's
     * no-advert path.
     */
    private int type = 0;

    public static void launch(Context context, int type, AdvertBean advertBean) {
        Intent intent = new Intent();
        intent.setClass(context, GuideActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("AdvertBean", advertBean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bean travels as a Serializable extra, so launch must be given a Serializable
        // AdvertBean.
        advertBean = (AdvertBean) getIntent().getSerializableExtra("AdvertBean");
        type = getIntent().getIntExtra("type", 0);
        // A null bean, null data or an empty list all skip the guide; finish keeps back navigation
        // from returning to this blank screen.
        if(advertBean==null||advertBean.getData()==null || advertBean.getData().size() == 0) {
            if(type==0) {
                startActivity(new Intent(GuideActivity.this, MainXActivity.class));
            }else{
                startActivity(new Intent(GuideActivity.this, WeLoginActivity.class));
            }
            finish();
        }else{
            dataBeans = advertBean.getData();
            initView();
            processLogic();
        }
    }


    private void initView() {
        // The no-title and transparent status bar calls run only on Android 8.0 (API 26) and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RxBarTool.setNoTitle(this);
        }
        setContentView(R.layout.activity_guide);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RxBarTool.setTransparentStatusBar(this);
        }
        mBackgroundBanner = findViewById(R.id.banner_guide_background);
    }

    private void processLogic() {
        if(dataBeans!=null) loadData(mBackgroundBanner,dataBeans);
    }

    /**
     * 设置数据
     *
     * @param banner
     */
    private void loadData(BGABanner banner,List<AdvertBean.DataBean> dataBeans) {
        // 设置数据源
        banner.setEnterSkipViewIdAndDelegate(R.id.btn_guide_enter, R.id.tv_guide_skip, new BGABanner.GuideDelegate() {
            @Override
            public void onClickEnterOrSkip() {
                Message msg = new Message();
                msg.what = 111;
                handler.sendMessage(msg);
            }
        });

        final List<String> imgs = new ArrayList<>();
        final List<String> tips = new ArrayList<>();
        for (int i = 0; i < dataBeans.size(); i++) {
            // Because i is always below size, i % size equals i; with 3 adverts the images are
            // taken at indices 0, 1, 2, each once and in order.
            AdvertBean.DataBean dataBean = dataBeans.get(i % dataBeans.size());
            imgs.add(dataBean.getPicture_url());
            // One empty tip per image keeps the two lists the same length for setData.
            tips.add("");
        }
        // Auto play is off, so pages change only when the user swipes.
        banner.setAutoPlayAble(false);
        banner.setAdapter(new BGABanner.Adapter<ImageView, String>() {
            @Override
            public void fillBannerItem(BGABanner banner, ImageView itemView, String model, int position) {
                // Each page loads its advert URL through Glide, cached on disk and center-cropped,
                // with ic_star shown if the load fails.
                Glide.with(itemView.getContext())
                        .load(model)
                        .apply(
                        new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(R.mipmap.ic_star)
                                .dontAnimate()
                                .centerCrop())
                        .into(itemView);
            }
        });
        banner.setData(imgs, tips);
        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        banner.setDelegate(new BGABanner.Delegate() {
            @Override
            public void onBannerItemClick(BGABanner banner, View itemView, @Nullable Object model, int position) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume is not reached after finish() in onCreate, so the banner has always been found
        // by the time this runs.
        mBackgroundBanner.setBackgroundResource(android.R.color.white);
    }

}
