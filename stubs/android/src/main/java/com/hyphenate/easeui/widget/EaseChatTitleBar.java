// Stand-in for the chat UI kit's chat title bar (back button, title, details button), built in code.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stands in for the chat UI kit's title bar of the chat screen: a back button on the left, the
 * title in the middle and a details button on the right. Built in code.
 */
public class EaseChatTitleBar extends RelativeLayout {
    private final RelativeLayout leftLayout;
    private final ImageView leftImage;
    private final RelativeLayout rightLayout;
    private final ImageView rightImage;
    private final TextView titleView;

    public EaseChatTitleBar(Context context) {
        this(context, null);
    }

    public EaseChatTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int h = dp(48);
        leftLayout = new RelativeLayout(context);
        leftImage = new ImageView(context);
        leftImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        leftLayout.addView(leftImage, new LayoutParams(dp(24), dp(24)));
        ((LayoutParams) leftImage.getLayoutParams()).addRule(CENTER_IN_PARENT);
        LayoutParams lp = new LayoutParams(h, h);
        lp.addRule(ALIGN_PARENT_LEFT);
        addView(leftLayout, lp);

        rightLayout = new RelativeLayout(context);
        rightImage = new ImageView(context);
        rightImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rightLayout.addView(rightImage, new LayoutParams(dp(24), dp(24)));
        ((LayoutParams) rightImage.getLayoutParams()).addRule(CENTER_IN_PARENT);
        rightLayout.setVisibility(INVISIBLE);
        lp = new LayoutParams(h, h);
        lp.addRule(ALIGN_PARENT_RIGHT);
        addView(rightLayout, lp);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(Color.BLACK);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, h);
        lp.leftMargin = h;
        lp.rightMargin = h;
        addView(titleView, lp);
        setMinimumHeight(h);
    }

    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setLeftLayoutClickListener(OnClickListener listener) {
        leftLayout.setOnClickListener(listener);
    }

    public void setRightLayoutClickListener(OnClickListener listener) {
        rightLayout.setOnClickListener(listener);
    }

    public void setLeftImageResource(int resId) {
        leftImage.setImageResource(resId);
    }

    /** Setting an icon also shows the right button. */
    public void setRightImageResource(int resId) {
        rightImage.setImageResource(resId);
        rightLayout.setVisibility(VISIBLE);
    }

    public void setRightLayoutVisibility(int visibility) {
        rightLayout.setVisibility(visibility);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }
}
