/*
 * Base fragment that fetches the input method service once the host activity exists, then runs the
 * subclass hooks initView and setUpView in that order. It also gives subclasses helpers for hiding
 * the soft keyboard, showing short toasts, keeping one loading dialog and tinting the status bar.
 * The loading-dialog methods share mLoadingDialog: showing replaces any existing dialog,
 * dismissing clears the field, and ismShowing reads it.
 */
package com.talnoria.jpzclim.Base;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.talnoria.jpzclim.view.SPLoadingDialog;

public abstract class BaseFragment extends Fragment{


    /**
     * Assigned in onActivityCreated and null before that, so hideSoftKeyboard must not run
     * earlier.
     */
    protected InputMethodManager inputMethodManager;

    /**
     * Refers to at most one dialog at a time and is null when none has been created.
     */
    private SPLoadingDialog mLoadingDialog = null;


    /**
     * 初始化控件
     */
    protected abstract void initView();

    /**
     * 具体的初始化数据给控件
     */
    protected abstract void setUpView();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assigned before the hooks so that initView and setUpView can already call
        // hideSoftKeyboard.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // initView runs first, so setUpView can rely on the views it found.
        initView();
        setUpView();
    }

    /**
     * 隐藏软键盘
     */
    protected void hideSoftKeyboard() {
        // Compares the whole softInputMode value, so only an exact match with the hidden state
        // skips the hide.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            // Hiding needs a window token from the focused view, so with no focused view nothing
            // is hidden.
            if (getActivity().getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Toast
     *
     * @param str
     */
    protected void showToast(String str) {
        // Null or empty text shows nothing; any exception while making the toast is printed and
        // ignored.
        if (!TextUtils.isEmpty(str)) {
            try {
                Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
            } catch (Exception r) {
                r.printStackTrace();
            }
        }
    }

    /**
     * 加载中等待Dialog
     */
    public void showLogdingDialog(String message) {
        try {
            // An existing dialog is dismissed and dropped first, so a new message replaces it
            // instead of stacking a second dialog.
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
            if (mLoadingDialog == null) {
                // No dialog is created while the fragment is detached or its activity is
                // finishing, and the field then stays null.
                if (getActivity() == null || getActivity().isFinishing()) {//防止崩溃
                    return;
                }
                mLoadingDialog = new SPLoadingDialog(getActivity(), message);
                // Touching outside the dialog does not close it, so dismissLogdingDialog is needed
                // to remove it.
                mLoadingDialog.setCanceledOnTouchOutside(false);
                mLoadingDialog.show();
            }
        } catch (Exception r) {
        }
    }


    /**
     * 修改状态颜色
     */
    public void onStatusBar(@ColorRes int id) {
        if (getActivity() != null) {
            // The color resource id is resolved to an ARGB int; nothing happens while the fragment
            // is detached.
            setStatusBar(ContextCompat.getColor(getActivity(), id));
        }
    }


    /**
     * 取消加载中等待Dialog
     */
    public void dismissLogdingDialog() {
        try {
            // Clearing the field makes a second call do nothing.
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        } catch (Exception e) {
        }
    }

    public boolean ismShowing() {
        boolean result = false;
        try {
            // With no dialog the null field throws inside the try, so the result stays false.
            result = mLoadingDialog.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    protected void setStatusBar(@ColorInt int color) {
        // Runs only on API 23 and above, where the light status bar flag exists; older versions
        // keep their status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Drawing system bar backgrounds must be on and the translucent status flag off
                // for setStatusBarColor to take effect.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getActivity().getWindow().setStatusBarColor(color);
                if (isLightColor(color)) {
                    // setSystemUiVisibility replaces all decor view flags rather than adding one.
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            } catch (Exception r) {
                r.printStackTrace();
            }
        }
    }

    private boolean isLightColor(@ColorInt int color) {
        // Luminance runs from 0 to 1, so white (1.0) gets dark icons, while pure red 0xFFFF0000
        // (about 0.21) keeps light icons.
        return ColorUtils.calculateLuminance(color) >= 0.5;
    }
}
