/*
 * Builds a confirmation dialog from the dialog_groupauth layout and fills in a name and an avatar
 * when the caller supplies them. The constructors only store values. onCreate then calls init,
 * which inflates the layout, binds the close and confirm buttons and sets the window width. The
 * listener can be set at any time before confirm is tapped, because the confirm handler reads the
 * field only when the tap happens.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talnoria.jpzclim.R;

/**
 * Shows a name and an avatar. Confirm dismisses and calls doConfirm, while close only dismisses.
 */
public class GroupAuthDialog extends Dialog {

    /**
     * Set by setClicklistener. While it is null, confirm just closes the dialog.
     */
    private OnListener clickListener;
    private Context context;
    private String title = "";
    /**
     * Empty title or imgurl keeps the layout's default text and image.
     */
    private String imgurl = "";


    /**
     * With this constructor, title and imgurl stay empty, so the layout's own name text and image
     * are shown.
     */
    public GroupAuthDialog(Context context) {
        super(context, R.style.return_Dialog);

        this.context = context;
    }

    /**
     * A null title or imgurl acts like an empty one, because TextUtils.isEmpty treats null as
     * empty.
     */
    public GroupAuthDialog(Context context, String title, String imgurl) {
        super(context, R.style.return_Dialog);

        this.context = context;
        this.title = title;
        this.imgurl = imgurl;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are built on first creation, after the constructor has stored title and imgurl, so
        // init can read them.
        init();
    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_groupauth, null);
        setContentView(view);

        TextView tvTitle = view.findViewById(R.id.tv_sendmsg_name);
        ImageView iv_sendmsg_name = view.findViewById(R.id.iv_sendmsg_name);
        TextView tvConfirm = view.findViewById(R.id.tv_sendmsg_ok);

        if (!android.text.TextUtils.isEmpty(title)){
            tvTitle.setText(title);
        }

        // Glide is only called with a non-empty URL. Otherwise the ImageView keeps whatever the
        // layout sets.
        if (!android.text.TextUtils.isEmpty(imgurl)){
            // The placeholder is shown while Glide loads the avatar from imgurl.
            RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head);
            Glide.with(context).load(imgurl).apply(options).into(iv_sendmsg_name);
        }

        //关闭对话框
        TextView tvClose = view.findViewById(R.id.tv_sendmsg_close);
        tvClose.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        //确定
        tvConfirm.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

               try {
                   // The dialog closes before the callback. Exceptions from the listener are
                   // caught and printed.
                   dismiss();

                   if (clickListener != null){
                       clickListener.doConfirm();
                   }
               }catch (Exception e1){
                   e1.printStackTrace();
               }
            }
        });

        // If the window or display metrics lookup throws, the exception is printed and the dialog
        // keeps the width from its style.
        try {

            Window dialogWindow = getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = context.getResources().getDisplayMetrics();
            // 80% of screen width. For example, 1080 px gives 864 px.
            lp.width = (int) (d.widthPixels * 0.8);
            dialogWindow.setAttributes(lp);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * A later call replaces the earlier listener. Passing null turns confirm into a plain close.
     */
    public void setClicklistener(OnListener clickListenerInterface) {
        this.clickListener = clickListenerInterface;
    }

    /**
     * Within this class only doConfirm is invoked, and only from the confirm button.
     */
    public interface OnListener {
        void doConfirm();
        void doCancel();
    }
}
