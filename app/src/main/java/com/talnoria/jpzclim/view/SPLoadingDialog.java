/*
 * Builds a loading dialog entirely in code: a vertical panel with a spinner and, for a non-empty
 * message, a white text line under it. The panel has a rounded translucent black background and
 * sits in a transparent, lightly dimmed window. Padding, minimum width and corner radius all go
 * through dp, so they scale with screen density.
 */
package com.talnoria.jpzclim.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The loading dialog of BaseActivity/BaseFragment: a spinner on a dark rounded panel, with the
 * message under it when there is one.
 */
public class SPLoadingDialog extends Dialog {

    public SPLoadingDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(context, 20);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(pad, pad, pad, pad);
        panel.setMinimumWidth(dp(context, 110));
        GradientDrawable bg = new GradientDrawable();
        // 0xCC000000 is an ARGB value: alpha 0xCC (204 of 255, about 80 percent opaque) over pure
        // black, so whatever is behind the panel shows faintly through it.
        bg.setColor(0xCC000000);
        bg.setCornerRadius(dp(context, 8));
        panel.setBackground(bg);
        panel.addView(new ProgressBar(context));
        // TextUtils.isEmpty treats null and "" alike, so either one gives a panel with only the
        // spinner.
        if (!TextUtils.isEmpty(message)) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setPadding(0, dp(context, 10), 0, 0);
            panel.addView(text);
        }
        setContentView(panel);
        if (getWindow() != null) {
            // The window's own background is made transparent so the rounded panel alone gives the
            // dialog its shape.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setDimAmount(0.2f);
        }
    }

    /**
     * Converts density-independent pixels to pixels and truncates the result, so 20 dp at density
     * 1.5 gives 30 px.
     */
    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
