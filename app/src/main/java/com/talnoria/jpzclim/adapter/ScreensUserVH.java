package com.talnoria.jpzclim.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;

/**
 * Views of one adapter_screens_user_item row (letter header, avatar, name, second line, check box
 * and action button), shared by the list and recycler adapters of the contact, member and group
 * pickers.
 */
public class ScreensUserVH extends RecyclerView.ViewHolder {
    TextView letter;
    LinearLayout line;
    CheckBox checkBox;
    EaseImageView avatar;
    TextView name;
    TextView num;
    TextView action;

    ScreensUserVH(View itemView) {
        super(itemView);
        letter = (TextView) itemView.findViewById(R.id.tv_screens_letter);
        line = (LinearLayout) itemView.findViewById(R.id.line_screens_item);
        checkBox = (CheckBox) itemView.findViewById(R.id.cb_screens_item);
        avatar = (EaseImageView) itemView.findViewById(R.id.iv_screens_avatar);
        name = (TextView) itemView.findViewById(R.id.tv_screens_name);
        num = (TextView) itemView.findViewById(R.id.tv_screens_num);
        action = (TextView) itemView.findViewById(R.id.tv_screens_action);
        applyAvatarOptions(avatar);
    }

    /**
     * Applies the kit's avatar shape, as the other adapters do; a zero value keeps the view's own.
     */
    static void applyAvatarOptions(EaseImageView avatarView) {
        EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
        if (avatarOptions != null && avatarView != null) {
            if (avatarOptions.getAvatarShape() != 0)
                avatarView.setShapeType(avatarOptions.getAvatarShape());
            if (avatarOptions.getAvatarBorderWidth() != 0)
                avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
            if (avatarOptions.getAvatarBorderColor() != 0)
                avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
            if (avatarOptions.getAvatarRadius() != 0)
                avatarView.setRadius(avatarOptions.getAvatarRadius());
        }
    }

    /**
     * Shows text in the second line, or hides the line when the text is empty.
     */
    void setNum(String text) {
        if (text == null || text.length() == 0) {
            num.setVisibility(View.GONE);
        } else {
            num.setVisibility(View.VISIBLE);
            num.setText(text);
        }
    }
}
