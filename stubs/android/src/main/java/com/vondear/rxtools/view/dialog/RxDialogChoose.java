// Stand-in for com.vondear.rxtools.view.dialog.RxDialogChoose (RxTools library): a bottom sheet
// with two choices and "取消". In this app it offers a call: the first choice ("语音通话") calls
// doConfirm, the second ("视频通话") doCancel; "取消" only closes it.
package com.vondear.rxtools.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public class RxDialogChoose extends Dialog {

    private OnInterface onInterface;

    public RxDialogChoose(Activity activity, LayoutType layoutType) {
        super(activity);
        ChoiceSheet.build(this, new String[]{"语音通话", "视频通话", "取消"}, new View.OnClickListener[]{
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (onInterface != null) onInterface.doConfirm();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (onInterface != null) onInterface.doCancel();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }});
    }

    public void setOnInterface(OnInterface onInterface) {
        this.onInterface = onInterface;
    }

    /** The sheet has no title row. */
    public enum LayoutType {
        NO_TITLE
    }

    public interface OnInterface {
        void doConfirm();

        void doCancel();
    }
}
