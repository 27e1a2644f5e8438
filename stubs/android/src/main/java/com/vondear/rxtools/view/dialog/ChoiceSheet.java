// Part of the stand-ins for the RxTools dialogs (com.vondear.rxtools.view.dialog): the
// bottom-sheet look both choice dialogs share, built in code.
package com.vondear.rxtools.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

class ChoiceSheet {

    /** Sets dialog's content to a column of rows at the bottom of the screen. */
    static void build(Dialog dialog, String[] labels, View.OnClickListener[] actions) {
        Context context = dialog.getContext();
        float dp = context.getResources().getDisplayMetrics().density;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFFF2F2F2);
        for (int i = 0; i < labels.length; i++) {
            TextView row = new TextView(context);
            row.setText(labels[i]);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setTextColor(Color.BLACK);
            row.setGravity(Gravity.CENTER);
            row.setBackgroundColor(Color.WHITE);
            row.setOnClickListener(actions[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * dp));
            // the last row (cancel) stands apart
            lp.topMargin = i == 0 ? 0 : (i == labels.length - 1 ? (int) (8 * dp) : (int) dp);
            column.addView(row, lp);
        }
        dialog.setContentView(column);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
