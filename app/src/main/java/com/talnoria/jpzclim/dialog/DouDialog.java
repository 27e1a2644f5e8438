/*
 * A two-button dialog that shows the title given to its constructor and takes 80% of the screen
 * width. The layout is inflated only in onCreate, so the title must be passed before the dialog is
 * first shown. The listener is read at click time, so setClicklistener may be called before or
 * after show, and with no listener the buttons only close the dialog.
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
import android.widget.TextView;

import com.talnoria.jpzclim.R;

/**
 * Asks whether to "shake" a friend or all group members. Both buttons close the dialog first and
 * then tell the listener: confirm through doConfirm, cancel through doCancel.
 */
public class DouDialog extends Dialog {

    private OnListener clickListenerInterface;
    private Context context;
    private String title = "";

    public DouDialog(Context context, String title) {
        super(context, R.style.return_Dialog);
        this.context = context;
        this.title = title;
    }

    public interface OnListener {
        void doConfirm();

        void doCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_dou, null);
        setContentView(view);
        TextView tvTitle = view.findViewById(R.id.tv_dou_title);
        tvTitle.setText(title);
        view.findViewById(R.id.tv_dou_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback lets the listener open another dialog or finish
                // the activity without this one still on screen.
                dismiss();
                if (clickListenerInterface != null) {
                    clickListenerInterface.doConfirm();
                }
            }
        });
        view.findViewById(R.id.tv_dou_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (clickListenerInterface != null) {
                    clickListenerInterface.doCancel();
                }
            }
        });
        // Sizing is wrapped so that a failure to reach the window only skips the width change and
        // the dialog still shows.
        try {
            Window dialogWindow = getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = context.getResources().getDisplayMetrics();
            // 80% of the display width in pixels: a 1080 px wide screen gives 864 px. The height
            // stays as the style and layout make it.
            lp.width = (int) (d.widthPixels * 0.8);
            dialogWindow.setAttributes(lp);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void setClicklistener(OnListener clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }
}
