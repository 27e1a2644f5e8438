// Stand-in for the chat UI kit's EaseImageView: an ImageView that draws its picture as a circle or rounded rectangle, with a border.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An avatar view. Shape type 0 draws like a plain ImageView, 1 clips the picture to a circle,
 * 2 to a rectangle with rounded corners of the given radius (px). A border of the given width (px)
 * and colour is drawn along the shape's edge when the width is above 0.
 */
public class EaseImageView extends ImageView {
    public static final int SHAPE_NONE = 0;
    public static final int SHAPE_CIRCLE = 1;
    public static final int SHAPE_ROUND_RECT = 2;

    private int shapeType = SHAPE_NONE;
    private int radius;
    private int borderWidth;
    private int borderColor;

    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EaseImageView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public EaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public EaseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public int getShapeType() {
        return shapeType;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shapeType != SHAPE_CIRCLE && shapeType != SHAPE_ROUND_RECT) {
            super.onDraw(canvas);
            drawBorder(canvas, false);
            return;
        }
        shapePath(clip, 0);
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
        drawBorder(canvas, true);
    }

    private void drawBorder(Canvas canvas, boolean shaped) {
        if (borderWidth <= 0) {
            return;
        }
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        if (shaped) {
            shapePath(clip, borderWidth / 2f);
            canvas.drawPath(clip, borderPaint);
        } else {
            float half = borderWidth / 2f;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
        }
    }

    /** The shape's outline, inset by the given amount. */
    private void shapePath(Path path, float inset) {
        path.reset();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (shapeType == SHAPE_CIRCLE) {
            float r = Math.min(bounds.width(), bounds.height()) / 2f;
            path.addCircle(bounds.centerX(), bounds.centerY(), Math.max(0f, r), Path.Direction.CW);
        } else {
            float r = Math.max(0f, radius - inset);
            path.addRoundRect(bounds, r, r, Path.Direction.CW);
        }
    }
}
