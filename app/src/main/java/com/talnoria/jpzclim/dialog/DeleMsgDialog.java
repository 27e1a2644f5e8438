/*
 * Shows a confirmation dialog with an optional title and message and a checkbox, and passes the
 * checkbox state to an OnListener when the confirm button is tapped. The constructors only store
 * text; init, run from onCreate, inflates the layout, applies the text and wires the taps. Tapping
 * the message text toggles the checkbox, the close button just dismisses, and confirm dismisses
 * and then reports the checked state.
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnoria.jpzclim.R;

public class DeleMsgDialog extends Dialog {

    private OnListener clickListener;

    /**
     * Empty by default; an empty title or center keeps whatever text the layout already holds,
     * because init only overwrites on non-empty values.
     */
    private String title = "";
    private String center = "";
    private Context context;


    public DeleMsgDialog(Context context) {
        super(context, R.style.return_Dialog);

        this.context = context;
    }

    public DeleMsgDialog(Context context, String title) {
        super(context, R.style.return_Dialog);

        this.context = context;
        this.title = title;
    }

    public DeleMsgDialog(Context context, String title, String center) {
        super(context, R.style.return_Dialog);

        this.context = context;
        this.title = title;
        this.center = center;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_delemsg, null);
        setContentView(view);

        TextView tvTitle = view.findViewById(R.id.tv_public_title);
        TextView content = view.findViewById(R.id.tv_public_content);
        CheckBox checkbox_delemsg = view.findViewById(R.id.checkbox_delemsg);
        TextView tvConfirm = view.findViewById(R.id.tv_sendmsg_ok);

        if (!android.text.TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

        if (!android.text.TextUtils.isEmpty(center)) {
            content.setText(center);
        }

        //关闭对话框
        TextView tv_public_close = view.findViewById(R.id.tv_public_close);
        tv_public_close.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        //点击文字
        content.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling on a text tap lets the whole message work as the checkbox's label; the
                // null check covers a layout without that checkbox.
                if (checkbox_delemsg != null) {
                    checkbox_delemsg.setChecked(!checkbox_delemsg.isChecked());
                }
            }
        });

        //确定
        tvConfirm.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    dismiss();
                    // Nothing is reported when the checkbox is missing from the layout, though the
                    // dialog still closes; the close button never reaches the listener at all.
                    if (clickListener != null && checkbox_delemsg != null) {
                        clickListener.doConfirm(checkbox_delemsg.isChecked());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        try {

            Window dialogWindow = getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = context.getResources().getDisplayMetrics();
            // Width is 80% of the screen width, truncated (1080 px gives 864); height and gravity
            // stay as the dialog style sets them.
            lp.width = (int) (d.widthPixels * 0.8);
            dialogWindow.setAttributes(lp);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void setClicklistener(OnListener clickListenerInterface) {
        this.clickListener = clickListenerInterface;
    }

    public interface OnListener {
        /**
         * Receives the checkbox state as it was at the moment confirm was tapped.
         */
        void doConfirm(boolean isremeber);

        void doCancel();
    }
}
