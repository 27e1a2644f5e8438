/*
 * Shows an avatar image from a URL in a square dialog, using a group or user placeholder while it
 * loads, and closes when the image is tapped. The constructors store the URL and the group flag;
 * init, run from onCreate, trims the URL and starts the Glide load.
 */
package com.talnoria.jpzclim.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talnoria.jpzclim.R;

/**
 *头像的弹窗
 */

public class HeadDialog extends Dialog {

    private String url = "";
    private Context context;
    /**
     * Chooses the group placeholder when true and the user placeholder otherwise.
     */
    private boolean isGroup = false;
    private ClickListenerInterface clickListenerInterface;
    private ImageView ivHead = null;


    public HeadDialog(Context context, String url) {

        super(context, R.style.return_Dialog);

        this.context = context;
        this.url = url;
    }

    public HeadDialog(Context context, String url, boolean isGroup) {

        super(context, R.style.return_Dialog);

        this.context = context;
        this.url = url;
        this.isGroup = isGroup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_head, null);
        setContentView(view);
        ImageView ivHead = view.findViewById(R.id.iv_dialog_qrcode);

        // An empty URL skips loading entirely, leaving the image as the layout draws it, with no
        // placeholder applied.
        if (!android.text.TextUtils.isEmpty(url)) {

            try {
                // Drops the query string, so "a/b.png?v=2" becomes "a/b.png". With no '?'
                // lastIndexOf gives -1, substring throws, and the catch leaves url unchanged.
                url = url.substring(0, url.lastIndexOf("?"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isGroup) {
                RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_group_head).dontAnimate();
                Glide.with(context).load(url).apply(options).into(ivHead);
            } else {
                RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_user_head).dontAnimate();
                Glide.with(context).load(url).apply(options).into(ivHead);
            }
        }

        // Tapping the image dismisses the dialog without calling any listener.
        ivHead.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
            }
        });

        try {

            Window dialogWindow = getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = context.getResources().getDisplayMetrics();
            // Width and height both come from 90% of the screen width, making the window square:
            // 1080 px gives 972 by 972.
            lp.width = (int) (d.widthPixels * 0.9);
            lp.height = (int) (d.widthPixels * 0.9);
            dialogWindow.setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    public interface ClickListenerInterface {
        void doConfirm();
        void doCancel();
    }
}
