/*
 * Binds ContXBean.DataBean items into pick rows whose checkbox mirrors each item's uichtype flag.
 * A tap on the checkbox or on the row background goes to the one OnItemListener with that item.
 * Nothing here changes uichtype, so the drawn check follows the item only when the row is bound
 * again. Until then, a tap on the checkbox toggles its drawn state on its own.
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
import com.talnoria.jpzclim.bean.ContXBean;

/**
 * Pick list of ContXBean.DataBean items, each row with a checkbox, avatar, nickname and number.
 */
public class GroupAddXAdapter extends BaseRecyclerAdapter<ContXBean.DataBean> {
    /**
     * The field is read when a click happens, so a listener set after rows are bound still gets
     * their clicks, and null makes every tap do nothing.
     */
    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }
    private OnItemListener listener = null;
    public GroupAddXAdapter(Context context) {
        super(context);

    }

    public interface OnItemListener {
        /**
         * This adapter always passes 0 as the position, so a receiver must find the item from the
         * data argument.
         */
        void onClick(ContXBean.DataBean message, int position);
    }
    /**
     * The position is used as the id, so ids shift when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, and the parent is
        // passed only so the layout's own params are resolved.
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.adapter_grouppick_item, parent, false);
        return new MyViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unlike the other adapters, this binding has no try block, so a wrong holder type or a
        // missing view throws to the caller.
        MyViewHolder myholder = (MyViewHolder) holder;
        // Reset on every bind, so a recycled row gets wrap_content height whatever height it was
        // given before.
        myholder.line_group_bg.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        final ContXBean.DataBean user = mItems.get(position);
        // A null item skips the rest, so the recycled row keeps the check state, texts, image and
        // listeners of the item it showed before.
        if (user != null) {
            // 选择框样式
            myholder.checkBox.setButtonDrawable(R.drawable.em_checkbox_bg_selector);
            // 选择框点击事件
            myholder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onClick(user,0);
                    }
                }
            });
            // 判断选择框是否选中
            if (user.uichtype) {
                // setChecked does not fire the OnClickListener set above, so binding never reports
                // a click; for example, an item with uichtype true shows checked without calling
                // the listener.
                myholder.checkBox.setChecked(true);
            } else {
                myholder.checkBox.setChecked(false);
            }
            // 点击事件
            myholder.line_group_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onClick(user,0);
                    }
                }
            });
            // Each option is applied only when non-zero, so zero keeps the view's own default.
            EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
            if(avatarOptions != null && myholder.avatar instanceof  EaseImageView){
                EaseImageView avatarView = ((EaseImageView) myholder.avatar);
                if(avatarOptions.getAvatarShape() != 0)
                    avatarView.setShapeType(avatarOptions.getAvatarShape());
                if(avatarOptions.getAvatarBorderWidth() != 0)
                    avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
                if(avatarOptions.getAvatarBorderColor() != 0)
                    avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
                if(avatarOptions.getAvatarRadius() != 0)
                    avatarView.setRadius(avatarOptions.getAvatarRadius());
            }
            myholder.nameView.setText(user.getTarget_user_nickname());

            myholder.tv_num.setText(user.getIdcard());
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.ease_default_avatar);
            // No disk cache strategy is set here, so Glide's default caching applies to these
            // avatars.
            Glide.with(mContext).load(user.getPortrait()).apply(options).into(myholder.avatar);
        }
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public ImageView avatar;
        public TextView nameView;
        public TextView tv_num;
        private LinearLayout line_group_bg;

        /**
         * Each field is null when the layout lacks its id, and onBindViewHolder then throws
         * NullPointerException on that field.
         */
        public MyViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkbox);
            avatar = view.findViewById(R.id.avatar);
            nameView = view.findViewById(R.id.name);
            tv_num = view.findViewById(R.id.tv_num);
            line_group_bg=view.findViewById(R.id.line_group_bg);
        }
    }
}
