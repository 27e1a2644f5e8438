/*
 * Base screen for the app's activities: it registers each instance with AppManager while alive,
 * tints the status bar at creation, and keeps one optional loading dialog plus a
 * CompositeDisposable of RxJava subscriptions. onCreate runs setStatusBar() as a hook that
 * subclasses override to opt out, and onDestroy undoes the registration, disposes every
 * subscription and dismisses any dialog.
 */
package com.hyphenate.chatuidemo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.hyphenate.easeui.ui.EaseBaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.AppManager;
import com.talnoria.jpzclim.view.SPLoadingDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

@SuppressLint("Registered")
public class BaseActivity extends EaseBaseActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Set to this in onCreate, so subclasses can pass it wherever a Context is needed; it stays
     * null before super.onCreate runs.
     */
    protected Activity mActivity = null;
    /**
     * Once unsubscribe has run, this composite is disposed, and any Disposable later passed to
     * subscribe is disposed at once instead of being kept.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Holds at most one loading dialog and is null whenever none is held, which the show and
     * dismiss methods below rely on.
     */
    private SPLoadingDialog mLoadingDialog = null;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Paired with removeActivity in onDestroy, so the manager only holds activities that are
        // still alive.
        AppManager.getAppManager().addActivity(this);
        mActivity = this;
        if (setStatusBar()) {
            setStatusBar(ContextCompat.getColor(this, R.color.colormain));
        }

    }

    /**
     * 是否设置状态栏颜色
     *
     * @return 默认支持, 返回true, 反之返回false;
     */
    protected boolean setStatusBar() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            try {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Always replaces a held dialog, so the new title is shown; nothing is created while the
     * activity is finishing, and any exception is swallowed.
     */
    public void showLogdingDialog(String title) {
        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
            if (mLoadingDialog == null && !this.isFinishing()) {
                mLoadingDialog = new SPLoadingDialog(this, title);
                mLoadingDialog.setCanceledOnTouchOutside(false);
                mLoadingDialog.show();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Unlike showLogdingDialog, an already held dialog is kept with its old title, and no new one
     * is made.
     */
    public void showLogdingIsDialog(String title) {
        try {
            if (mLoadingDialog == null && !this.isFinishing()) {
                mLoadingDialog = new SPLoadingDialog(this, title);
                mLoadingDialog.setCanceledOnTouchOutside(false);
                mLoadingDialog.show();
            }
        } catch (Exception e) {


        }
    }

    public void dismissLogdingDialog() {

        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }

        } catch (Exception e) {

        }
    }

    /**
     * With no dialog held, the call on null throws and is caught, so the result stays false.
     */
    public boolean ismShowing() {
        boolean mShowing = false;
        try {
            mShowing = mLoadingDialog.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mShowing;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivity(this);
        // Subscriptions are disposed before the dialog is dismissed, so their callbacks cannot act
        // on a dialog that is being torn down.
        unsubscribe();
        dismissLogdingDialog();


    }

    /**
     * 状态栏变色
     *
     * @param color
     */
    protected void setStatusBar(@ColorInt int color) {
        // 仅6.0及以上修改状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // 取消设置Translucent状态
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The platform only paints setStatusBarColor when system bar backgrounds are drawn
                // and translucent status is off, which is why both flags change first.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().setStatusBarColor(color);
                // setSystemUiVisibility replaces the whole flag set, so any other visibility flags
                // on the decor view are cleared here too.
                if (isLightColor(color)) {
                    // 设置状态栏字体为深色
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    // 设置状态栏字体为白色
                    getWindow().getDecorView().setSystemUiVisibility(0);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /** 判断颜色是不是亮颜色 */
    private boolean isLightColor(@ColorInt int color) {
        // Luminance runs from 0 to 1; white gives 1.0, so it counts as light and gets dark icons,
        // and black gives 0.0, so it gets white icons.
        return ColorUtils.calculateLuminance(color) >= 0.5;
    }

    @ColorInt
    protected int getStatusBarColor() {
        return Color.WHITE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    public void subscribe(Disposable disposable) {
        mDisposables.add(disposable);
    }

    public void unsubscribe() {
        // The isDisposed check skips a second dispose when onDestroy follows an earlier
        // unsubscribe call.
        if (mDisposables != null && !mDisposables.isDisposed()) {
            mDisposables.dispose();
            mDisposables.clear();
        }
    }
}
