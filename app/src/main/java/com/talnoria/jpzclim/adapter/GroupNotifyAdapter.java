/*
 * Lists group notifications, each row showing the group portrait, the group name and a message.
 * Items come from the base adapter's mItems. Each bind first clears the text fields, then fills
 * them from a non-null GroupNotifyBean. A tap on the row reports that notification with type 0 to
 * the registered listener.
 */
package com.talnoria.jpzclim.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.GroupNotifyBean;

public class GroupNotifyAdapter extends BaseRecyclerAdapter<GroupNotifyBean> {
    private OnItemListener listener = null;

    public interface OnItemListener {
        void onClick(GroupNotifyBean data, int type);
    }

    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }

    public GroupNotifyAdapter(Context context) {
        super(context);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal the position, so they change whenever earlier items are added or removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_groupnotify_item, parent, false);
        return new MyViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception during binding is printed and ignored, leaving the row partly bound.
        try {
            MyViewHolder myholder = (MyViewHolder) holder;
            // Texts are cleared and the message line hidden before the null check, so a null entry
            // shows a blank row, although the avatar and click listener from the row's earlier use
            // remain.
            myholder.tv_actiworks_name_item.setText("");
            myholder.tv_name_num.setText("");
            myholder.tv_name_num.setVisibility(View.GONE);
            myholder.ll_actiworks_item.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            final GroupNotifyBean data = mItems.get(position);

            if (data != null) {
                // The group placeholder image is shown while the portrait is loading.
                RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_group_head);
                Glide.with(mContext).load(data.getGroup_portrait()).apply(options).into(myholder.avatar);
                myholder.tv_actiworks_name_item.setText(data.getGroup_name());
                // The message line is made visible again here because the reset above hid it.
                myholder.tv_name_num.setVisibility(View.VISIBLE);
                myholder.tv_name_num.setText(data.getMsg());

                // Only non-zero global EaseUI avatar settings override the view's defaults.
                EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
                // 修改默认头像形状
                if (avatarOptions != null && myholder.avatar instanceof EaseImageView) {
                    EaseImageView avatarView = myholder.avatar;
                    if (avatarOptions.getAvatarShape() != 0)
                        avatarView.setShapeType(avatarOptions.getAvatarShape());
                    if (avatarOptions.getAvatarBorderWidth() != 0)
                        avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
                    if (avatarOptions.getAvatarBorderColor() != 0)
                        avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
                    if (avatarOptions.getAvatarRadius() != 0)
                        avatarView.setRadius(avatarOptions.getAvatarRadius());
                }
                myholder.ll_actiworks_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onClick(data, 0);
                        }
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Caches the row's views once per inflated layout so each bind reuses them.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        public EaseImageView avatar;
        public TextView tv_actiworks_name_item;
        public TextView tv_name_num;
        public LinearLayout ll_actiworks_item = null;

        public MyViewHolder(View view) {
            super(view);
            ll_actiworks_item = view.findViewById(R.id.ll_actiworks_item);
            avatar = view.findViewById(R.id.iv_actiworks_img_item);
            tv_actiworks_name_item = view.findViewById(R.id.tv_actiworks_name_item);
            tv_name_num = view.findViewById(R.id.tv_name_num);
        }
    }

}
