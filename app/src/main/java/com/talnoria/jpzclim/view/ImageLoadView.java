/*
 * Loads images from a URL string into this view through Glide, with variants that add a
 * placeholder resource, a reduced-size thumbnail or rounded corners. All three constructors call
 * init, which does nothing. The loaders other than loadImageDefault catch any exception raised
 * while building the Glide request and only print its stack trace.
 */
package com.talnoria.jpzclim.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.talnoria.jpzclim.utils.ToolsUtils;

public class ImageLoadView extends AppCompatImageView {

    private void init(Context mContext) {
    }

    public ImageLoadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ImageLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageLoadView(Context context) {
        super(context);
        init(context);
    }

    public void loadImageWithDefault(String imgUrl, int rId) {
        try {
            // A null or empty URL skips Glide and shows the rId resource directly, so missing
            // input still gives a visible image.
            if (!TextUtils.isEmpty(imgUrl)) {
                RequestOptions myOptions = new RequestOptions();
                // The placeholder shows while the request is pending.
                myOptions.placeholder(rId);
                Glide.with(getContext())
                        .load(imgUrl)
                        .apply(myOptions)
                        .into(this);
            } else {
                setImageResource(rId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadImageWithDefault(String imgUrl) {
        try {
            // thumbnail(0.1f) first shows a copy at a tenth of full size while the full image
            // loads.
            Glide.with(getContext())
                    .load(imgUrl)
                    .thumbnail(0.1f)
                    .into(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadRoundCornerImage(String imgUrl, int rId) {
        try {
            RequestOptions options = new RequestOptions();
            options.placeholder(rId);
            // The corner radius is the value ToolsUtils.dp2px returns for 4 with this view's
            // context.
            options.transform(new RoundedCorners(ToolsUtils.dp2px(getContext(), 4)));
            Glide.with(getContext())
                    .load(imgUrl)
                    .apply(options)
                    .into(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadImageDefault(String imgUrl) {
        // Unlike the other loaders, nothing here catches an exception from building the request,
        // so it reaches the caller.
        Glide.with(getContext()).load(imgUrl).into(this);
    }

    public void loadRoundImage(String imgUrl) {
    }

    public void loadRoundImage(String imgUrl, boolean isWhenTimeout) {
    }

}
