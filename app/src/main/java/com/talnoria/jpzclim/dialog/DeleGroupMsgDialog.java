/*
 * Shows a bottom-anchored choice dialog with two tappable options and reports the choice to an
 * OnListener. The layout is inflated in init, which onCreate calls, so the views and their
 * handlers exist only once the dialog is first shown. The listener is read at tap time, so it may
 * be set before or after show. Each option tap dismisses the dialog first and then calls the
 * matching callback.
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

public class DeleGroupMsgDialog extends Dialog {

    /**
     * Null until setClicklistener is called; option taps then still dismiss but report nothing.
     */
    private OnListener clickListener;
    private Context context;


    public DeleGroupMsgDialog(Context context) {
        super(context, R.style.return_Dialog);

        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_delegroupmsg, null);
        setContentView(view);

        TextView tvOne = view.findViewById(R.id.tv_imgsave_one);
        TextView tvTwo = view.findViewById(R.id.tv_imgsave_three);

        //关闭
        tvTwo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        tvOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The dialog is already dismissed when onOne runs, and an exception thrown by
                    // the callback is caught and printed here rather than reaching the click
                    // dispatcher.
                    dismiss();

                    if (clickListener != null) {
                        clickListener.onOne();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });

        //关闭
        tvTwo.setOnClickListener(new View.OnClickListener() {
            // This handler replaces the dismiss-only one set above, since a view holds a single
            // click listener, so a tap on tvTwo dismisses and then reports onTwo.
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
            // Sets the window to 90% of screen width, truncated to whole pixels (1080 px gives
            // 972), and pins it to the bottom edge; any failure here leaves the style's default
            // size.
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
