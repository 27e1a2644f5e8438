/*
 * Shows a confirm dialog with an optional title, an optional picture loaded from the img string
 * through Glide, a close row and a confirm row. The constructors only store their arguments;
 * init(), run from onCreate on first show, inflates the layout and fills it. An empty or null
 * title leaves the layout's own text, and an empty or null img hides the picture. Confirm
 * dismisses and then calls doConfirm when a listener is set, while close only dismisses. The
 * window is made 80% of the screen width.
 */
package com.talnoria.jpzclim.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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

public class MsgDialog extends Dialog {

    /**
     * Null until setClicklistener is called; it is checked at tap time, not at creation.
     */
    private OnListener clickListenerInterface;
    private Context context;

    /**
     * The empty defaults let the shorter constructors leave fields as "", which init treats the
     * same as null.
     */
    private String title = "";
    private String img = "";

    public MsgDialog(Context context) {
        super(context, R.style.return_Dialog);
        this.context = context;
    }

    public MsgDialog(Context context, String title) {
        super(context, R.style.return_Dialog);
        this.context = context;
        this.title = title;
    }

    public MsgDialog(Context context, String title, String img) {
        super(context, R.style.return_Dialog);
        this.context = context;
        this.title = title;
        this.img = img;
    }

    public interface OnListener {
        void doCancel();

        void doConfirm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_sendmsg, null);
        setContentView(view);
        TextView tvTitle = view.findViewById(R.id.tv_sendmsg_name);
        ImageView iv_sendmsg_name = view.findViewById(R.id.iv_sendmsg_name);
        TextView tvConfirm = view.findViewById(R.id.tv_sendmsg_ok);
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(img)) {
            // The placeholder shows while the image loads, and dontAnimate stops Glide's fade-in
            // when the image arrives.
            RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_user_head).dontAnimate();
            Glide.with(context).load(img).apply(options).into(iv_sendmsg_name);
        } else {
            // GONE rather than INVISIBLE, so the missing picture takes no space in the layout.
            iv_sendmsg_name.setVisibility(View.GONE);
        }
        TextView tvClose = view.findViewById(R.id.tv_sendmsg_close);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog closes before doConfirm runs; an exception from the callback is
                    // printed, not rethrown.
                    dismiss();
                    if (clickListenerInterface != null) {
                        clickListenerInterface.doConfirm();
                    }
                }catch (Exception e1){
                    e1.printStackTrace();
                }
            }
        });
//        设置dialog的宽度
        try {
            Window dialogWindow = getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
            // 80% of the screen width, truncated to int: 1080 px gives 864. No gravity is set, so
            // the style decides the position.
            lp.width = (int) (d.widthPixels * 0.8);
            dialogWindow.setAttributes(lp);
        }catch (Exception e1){
            e1.printStackTrace();
        }
    }

    public void setClicklistener(OnListener clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }
}
