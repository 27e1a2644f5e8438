/*
 * Shows a bottom-anchored dialog with three options: the first two dismiss it and report onOne or
 * onTwo to an OnListener, and the third only dismisses. init, called from onCreate, inflates the
 * layout and wires the taps, so nothing is attached until the dialog is first shown; the listener
 * is read at tap time.
 */
package com.talnoria.jpzclim.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talnoria.jpzclim.R;

public class GroupDialog extends Dialog {

    /**
     * May stay null; option taps then close the dialog without reporting.
     */
    private OnListener clickListener;
    private Context context;


    public GroupDialog(Context context) {
        super(context, R.style.return_Dialog);

        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_grouptype, null);
        setContentView(view);

        TextView tvOne = view.findViewById(R.id.tv_group_one);
        TextView tvTwo = view.findViewById(R.id.tv_group_two);
        TextView tvThree = view.findViewById(R.id.tv_group_three);

        //关闭
        tvThree.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The third option only dismisses and reports nothing to the listener.
                dismiss();
            }
        });

        tvOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Dismissing comes before the callback, so onOne and onTwo run with the dialog
                    // already closed; their exceptions are caught and printed.
                    dismiss();

                    if (clickListener != null) {
                        clickListener.onOne();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });

        tvTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    dismiss();

                    if (clickListener != null) {
                        clickListener.onTwo();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });

        try {

            Window dialogWindow = getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = context.getResources().getDisplayMetrics();
            // 90% of screen width truncated to pixels (1080 px gives 972), pinned to the bottom;
            // on failure the style's size stays.
            lp.width = (int) (d.widthPixels * 0.9);
            lp.gravity = Gravity.BOTTOM;
            dialogWindow.setAttributes(lp);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void setClicklistener(OnListener clickListenerInterface) {
        this.clickListener = clickListenerInterface;
    }

    public interface OnListener {
        void onOne();

        void onTwo();
    }
}
