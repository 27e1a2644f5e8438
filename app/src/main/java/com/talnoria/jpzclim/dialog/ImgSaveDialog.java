/*
 * Shows a dialog pinned to the bottom of the screen with two tappable text rows, and reports which
 * row was tapped through an OnListener callback. onCreate runs init() when the dialog is first
 * shown. init() inflates and wires the layout, then sizes the window to 90% of the screen width
 * with bottom gravity. The listener is read at tap time, so it can be set before or after show().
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

public class ImgSaveDialog extends Dialog {

    /**
     * Optional; while null, a tap only dismisses the dialog.
     */
    private OnListener clickListener;
    private Context context;

    public interface OnListener {
        void onOne();
        void onTwo();
    }

    public ImgSaveDialog(Context context) {
        super(context, R.style.return_Dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_imgsave, null);
        setContentView(view);
        TextView tvOne = view.findViewById(R.id.tv_imgsave_one);
        TextView tvTwo = view.findViewById(R.id.tv_imgsave_three);
        tvTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog is dismissed before the callback, so it closes even if onOne
                    // throws; any exception from the callback is printed and swallowed.
                    dismiss();
                    if (clickListener != null) {
                        clickListener.onOne();
                    }
                }catch (Exception e1){
                    e1.printStackTrace();
                }
            }
        });
        tvTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same order as the first row: close first, then onTwo.
                    dismiss();
                    if (clickListener != null) {
                        clickListener.onTwo();
                    }
                }catch (Exception e1){
                    e1.printStackTrace();
                }
            }
        });
//        设置dialog的位置(底部)
        try {
            Window dialogWindow = getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
            // Width is 90% of the screen's pixel width, truncated to int: a 1080 px wide screen
            // gives 972. If sizing throws, the exception is printed and the style's own size
            // stays.
            lp.width = (int) (d.widthPixels * 0.9);
            lp.gravity = Gravity.BOTTOM;
            dialogWindow.setAttributes(lp);
        }catch (Exception e1){
            e1.printStackTrace();
        }
    }

    public void setClicklistener(OnListener clickListenerInterface) {
        this.clickListener = clickListenerInterface;
    }
}
