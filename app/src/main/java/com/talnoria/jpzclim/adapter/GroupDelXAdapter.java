/*
 * Binds a list of group users into rows that each show a checkbox, an avatar, a group nickname and
 * an ID-card field. The caller supplies items through the base adapter's mItems and registers one
 * OnItemListener. Clicking either the checkbox or the row background reports the same user with
 * type 0. Whether the box is ticked is read from each user's uitype flag on every bind, so the
 * listener has to update that flag and refresh the list for a selection to survive scrolling.
 */
package com.talnoria.jpzclim.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.GroupUserListBean;

public class GroupDelXAdapter extends BaseRecyclerAdapter<GroupUserListBean.DataBean> {
    /**
     * Stays null until setListener is called, and clicks are ignored while it is null.
     */
    private OnItemListener listener = null;

    public interface OnItemListener {
        /**
         * type is always 0 in this adapter, whether the checkbox or the row was tapped.
         */
        void onClick(GroupUserListBean.DataBean data, int type);
    }

    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }

    public GroupDelXAdapter(Context context) {
        super(context);
    }

    /**
     * Ids equal the position, so an item's id changes when items are inserted or removed before
     * it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Attaches to parent only for layout parameters (false), which RecyclerView requires
        // because it adds the view itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_grouppick_item, parent, false);
        return new MyViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MyViewHolder myholder = (MyViewHolder) holder;
        // Row height is forced to wrap its content on every bind, whatever height the inflated
        // layout declares.
        myholder.line_group_bg.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        final GroupUserListBean.DataBean user = mItems.get(position);

        // For a null entry nothing is bound, so a recycled row keeps the views and listeners of
        // the item it showed before.
        if (user != null) {
            myholder.checkBox.setButtonDrawable(R.drawable.em_checkbox_bg_selector);
            // Both click paths send type 0, so the listener cannot tell a checkbox tap from a row
            // tap.
            myholder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(user, 0);
                    }
                }
            });

            // The checked state is set from uitype on every bind because holders are reused: a row
            // recycled from a ticked user would otherwise stay ticked.
            if (user.uitype == true) {
                myholder.checkBox.setChecked(true);
            } else {
                myholder.checkBox.setChecked(false);
            }

            myholder.line_group_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(user, 0);
                    }
                }
            });

            // Global EaseUI avatar settings; each value is applied only when non-zero, so a zero
            // leaves the view's own default in place.
            EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
            // 修改默认头像形状
            if (avatarOptions != null && myholder.avatar instanceof EaseImageView) {
                EaseImageView avatarView = ((EaseImageView) myholder.avatar);
                if (avatarOptions.getAvatarShape() != 0)
                    avatarView.setShapeType(avatarOptions.getAvatarShape());
                if (avatarOptions.getAvatarBorderWidth() != 0)
                    avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
                if (avatarOptions.getAvatarBorderColor() != 0)
                    avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
                if (avatarOptions.getAvatarRadius() != 0)
                    avatarView.setRadius(avatarOptions.getAvatarRadius());
            }
            myholder.nameView.setText(user.getGroupnickname());
            // The second text line shows the user's ID-card value.
            myholder.tv_num.setText(user.getIdcard());
            // The default avatar is shown while the portrait is loading.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.ease_default_avatar);
            Glide.with(mContext).load(user.getPortrait()).apply(options).into(myholder.avatar);
        }
    }

    /**
     * Looks up the row's views once when the holder is created, so binding does not search the
     * layout again.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public ImageView avatar;
        public TextView nameView;
        public TextView tv_num;
        private LinearLayout line_group_bg;

        public MyViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkbox);
            avatar = view.findViewById(R.id.avatar);
            nameView = view.findViewById(R.id.name);
            tv_num = view.findViewById(R.id.tv_num);
            line_group_bg = view.findViewById(R.id.line_group_bg);
        }
    }

}
