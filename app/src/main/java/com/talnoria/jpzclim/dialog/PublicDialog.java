/*
 * Shows a notice dialog with a title, a body text, a close row and a confirm row. The constructors
 * hold their strings in fields until init() runs from onCreate on first show. init() copies only
 * the non-empty strings into the inflated layout, so empty or null values leave the layout's own
 * text. Any non-empty type hides the close row and the tv_public_line view, leaving confirm as the
 * only button. Confirm dismisses and then calls doConfirm when a listener is set; the window width
 * is 80% of the screen.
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

public class PublicDialog extends Dialog {

    /**
     * Read only when confirm is tapped; while null, confirm just dismisses.
     */
    private OnListener clickListener;
    private Context context;

    private String title = "";
    private String center = "";
    private String imgurl = "";
    /**
     * Only its emptiness matters: any non-empty value, whatever its text, hides the close row.
     */
    private String type = "";

    public interface OnListener {
        void doCancel();

        void doConfirm();
    }

    public PublicDialog(Context context) {
        super(context, R.style.return_Dialog);
        this.context = context;
    }

    public PublicDialog(Context context, String title, String center) {
        super(context, R.style.return_Dialog);
        this.context = context;
        this.title = title;
        this.center = center;
    }

    public PublicDialog(Context context, String title, String center, String type) {
        super(context, R.style.return_Dialog);
        this.context = context;
        this.title = title;
        this.center = center;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_public, null);
        setContentView(view);
        TextView tvTitle = view.findViewById(R.id.tv_public_title);
        TextView content = view.findViewById(R.id.tv_public_content);
        ImageView iv_public_name = view.findViewById(R.id.iv_public_name);
        TextView tvConfirm = view.findViewById(R.id.tv_sendmsg_ok);
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(center)) {
            content.setText(center);
        }
        if (!TextUtils.isEmpty(imgurl)) {
            RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head);
            Glide.with(context).load(imgurl).apply(options).into(iv_public_name);
        }
        TextView tv_public_close = view.findViewById(R.id.tv_public_close);
        TextView tv_public_line = view.findViewById(R.id.tv_public_line);
        if (!TextUtils.isEmpty(type)) {
            tv_public_close.setVisibility(View.GONE);
            tv_public_line.setVisibility(View.GONE);
        }
        tv_public_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog closes before doConfirm runs; exceptions from the callback are
                    // printed and swallowed.
                    dismiss();
                    if (clickListener != null) {
                        clickListener.doConfirm();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
//        设置dialog的宽度
        try {
            Window dialogWindow = getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
            // Truncated to int: a 720 px wide screen gives 576. If sizing throws, the catch keeps
            // the style's size.
            lp.width = (int) (d.widthPixels * 0.8);
            dialogWindow.setAttributes(lp);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void setClicklistener(OnListener clickListenerInterface) {
        this.clickListener = clickListenerInterface;
    }
}
