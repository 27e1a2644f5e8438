// Stand-in for com.xheng.view.bottombar.BottomBarItem (private xheng library): one tab of a
// BottomBarLayout: an icon over a label, with a red unread badge in the corner.
// In a layout it takes the plain android attributes: android:src (the icon; a selector with
// state_selected gives the chosen-tab icon), android:text (the label) and android:textColor
// (a colour or a selector with state_selected).
package com.xheng.view.bottombar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class BottomBarItem extends FrameLayout {

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView badgeView;

    public BottomBarItem(Context context) {
        this(context, null);
    }

    public BottomBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        column.addView(iconView, new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp)));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        titleView.setGravity(Gravity.CENTER);
        column.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        badgeView = new TextView(context);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setMinWidth((int) (16 * dp));
        badgeView.setPadding((int) (4 * dp), 0, (int) (4 * dp), 0);
        GradientDrawable red = new GradientDrawable();
        red.setColor(Color.RED);
        red.setCornerRadius(8 * dp);
        badgeView.setBackground(red);
        badgeView.setVisibility(GONE);
        LayoutParams badgeLp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (16 * dp),
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        badgeLp.leftMargin = (int) (18 * dp);
        badgeLp.topMargin = (int) (2 * dp);
        addView(badgeView, badgeLp);

        if (attrs != null) {
            int[] wanted = {android.R.attr.src, android.R.attr.text, android.R.attr.textColor};
            int[] sorted = wanted.clone();
            Arrays.sort(sorted);
            TypedArray a = context.obtainStyledAttributes(attrs, sorted);
            Drawable icon = a.getDrawable(Arrays.binarySearch(sorted, android.R.attr.src));
            CharSequence text = a.getText(Arrays.binarySearch(sorted, android.R.attr.text));
            ColorStateList color = a.getColorStateList(Arrays.binarySearch(sorted, android.R.attr.textColor));
            a.recycle();
            if (icon != null) iconView.setImageDrawable(icon);
            if (text != null) titleView.setText(text);
            if (color != null) titleView.setTextColor(color);
        }
        setClickable(true);
    }

    /** Shows the count in the badge ("99+" above 99); 0 or less hides it. */
    void setUnreadNum(int count) {
        if (count <= 0) {
            badgeView.setVisibility(GONE);
        } else {
            badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
            badgeView.setVisibility(VISIBLE);
        }
    }
}
