/*
 * Assembles a title bar in code with a 48 dp minimum height. On the left is a container holding a
 * 24 dp image, in the middle a centred single-line title, and on the right a container that starts
 * hidden. Callers fetch the left and right containers to attach their own click handling and fill
 * them through the setters. The two right-side setters exclude each other: each one shows its own
 * child, hides the other and reveals the right container.
 */
package com.talnoria.jpzclim.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnoria.jpzclim.R;

/**
 * The title bar of the app's screens, built in code: a back area on the left (id left_layout), the
 * title in the middle, and on the right (id right_layout) an icon or a text button. The right area
 * shows only once it has an icon or a text.
 */
public class TitleBar extends RelativeLayout {
    private final RelativeLayout leftLayout;
    private final ImageView leftImage;
    private final TextView titleView;
    /**
     * Holds the right-hand action and stays GONE until setRightTv or setRightImageResource runs,
     * so a bar without an action has no empty tap area on the right.
     */
    private final RelativeLayout rightLayout;
    private final ImageView rightImage;
    private final TextView rightText;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 48 dp value is both the bar's minimum height and the height of the left and right
        // containers, so their tap areas span the full bar.
        int h = dp(48);
        setBackgroundColor(ContextCompat.getColor(context, R.color.colormain));
        setMinimumHeight(h);

        leftLayout = new RelativeLayout(context);
        leftLayout.setId(R.id.left_layout);
        leftLayout.setPadding(dp(12), 0, dp(12), 0);
        leftImage = new ImageView(context);
        LayoutParams img = new LayoutParams(dp(24), dp(24));
        img.addRule(CENTER_IN_PARENT);
        leftLayout.addView(leftImage, img);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, h);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(CENTER_VERTICAL);
        addView(leftLayout, lp);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        // Capping the title width keeps a long title from running under the side areas; text wider
        // than 220 dp is cut off at the end with an ellipsis.
        titleView.setMaxWidth(dp(220));
        LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tp.addRule(CENTER_IN_PARENT);
        addView(titleView, tp);

        rightLayout = new RelativeLayout(context);
        rightLayout.setId(R.id.right_layout);
        rightLayout.setPadding(dp(12), 0, dp(12), 0);
        // The container and both of its children start GONE, and only the right-side setters below
        // ever make them visible.
        rightLayout.setVisibility(GONE);
        rightImage = new ImageView(context);
        rightImage.setVisibility(GONE);
        LayoutParams rip = new LayoutParams(dp(24), dp(24));
        rip.addRule(CENTER_IN_PARENT);
        rightLayout.addView(rightImage, rip);
        rightText = new TextView(context);
        rightText.setTextColor(Color.WHITE);
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        rightText.setVisibility(GONE);
        LayoutParams rtp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rtp.addRule(CENTER_IN_PARENT);
        rightLayout.addView(rightText, rtp);
        LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT, h);
        rp.addRule(ALIGN_PARENT_RIGHT);
        rp.addRule(CENTER_VERTICAL);
        addView(rightLayout, rp);
    }

    /**
     * Same conversion as elsewhere: dp times the display density, truncated to whole pixels.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Returns the whole padded container rather than the image, so a listener set on it covers the
     * full 48 dp high area.
     */
    public View getLeftLayout() {
        return leftLayout;
    }

    public void setLeftImageResource(int resId) {
        leftImage.setImageResource(resId);
    }

    public RelativeLayout getRightLayout() {
        return rightLayout;
    }

    /** A text button on the right (e.g. "保存"). */
    public void setRightTv(String text) {
        // Called after setRightImageResource, this switches the right side to text; the image
        // keeps its resource but stays hidden.
        rightText.setText(text);
        rightText.setVisibility(VISIBLE);
        rightImage.setVisibility(GONE);
        rightLayout.setVisibility(VISIBLE);
    }

    public void setRightImageResource(int resId) {
        // The mirror of setRightTv: the image becomes visible and any earlier text stays set but
        // hidden.
        rightImage.setImageResource(resId);
        rightImage.setVisibility(VISIBLE);
        rightText.setVisibility(GONE);
        rightLayout.setVisibility(VISIBLE);
    }
}
