package com.talnoria.jpzclim.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.ContXBean;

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
        letter = itemView.findViewById(R.id.tv_screens_letter);
        line = itemView.findViewById(R.id.line_screens_item);
        checkBox = itemView.findViewById(R.id.cb_screens_item);
        avatar = itemView.findViewById(R.id.iv_screens_avatar);
        name = itemView.findViewById(R.id.tv_screens_name);
        num = itemView.findViewById(R.id.tv_screens_num);
        action = itemView.findViewById(R.id.tv_screens_action);
        applyAvatarOptions(avatar);
    }

    /**
     * The holder of a list row, inflating the row when the list has none to reuse.
     */
    static ScreensUserVH of(Activity context, View convertView, ViewGroup parent) {
        if (convertView != null) {
            return (ScreensUserVH) convertView.getTag();
        }
        ScreensUserVH vh = new ScreensUserVH(context.getLayoutInflater().inflate(R.layout.adapter_screens_user_item, parent, false));
        vh.itemView.setTag(vh);
        return vh;
    }

    /**
     * Loads an avatar, with the default head while it comes.
     */
    static void loadAvatar(Activity context, String url, ImageView into) {
        RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(context).load(url).apply(options).into(into);
    }

    /**
     * Shows a friend: avatar, the remark when the user gave one, else the nickname, and the account number.
     */
    void bindFriend(Activity context, ContXBean.DataBean bean) {
        loadAvatar(context, bean.getPortrait(), avatar);
        name.setText(!TextUtils.isEmpty(bean.getFriend_self_name()) ? bean.getFriend_self_name()
                : bean.getTarget_user_nickname());
        setNum(bean.getIdcard());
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
