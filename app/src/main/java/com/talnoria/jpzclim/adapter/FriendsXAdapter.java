/*
 * Shows NewXFriendsBean.DataBean entries, each with a Glide-loaded portrait, the user name, the
 * remark text and an action image. Only a tap on that image reaches the listener, carrying the
 * row's bean; the row itself gets no click handler here. Any exception while binding is printed,
 * and the row keeps whatever it showed before.
 */
package com.talnoria.jpzclim.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.NewXFriendsBean;

public class FriendsXAdapter extends BaseRecyclerAdapter<NewXFriendsBean.DataBean> {
    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }
    /**
     * Set through setListener; while null, taps on the action image do nothing.
     */
    private OnItemListener listener = null;
    public FriendsXAdapter(Context context) {
        super(context);

    }

    public interface OnItemListener {
        void onClick(NewXFriendsBean.DataBean message, int position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.adapter_invitexmsg_item, parent, false);
        return new MyViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            MyViewHolder myholder = (MyViewHolder) holder;
            // The height is reset to wrap content on each bind, so the row fits its text.
            myholder.line_invite_msg_bg.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            final NewXFriendsBean.DataBean data = mItems.get(position);
            // A null bean skips all binding for this row.
            if (data != null) {
                myholder.message.setText(data.getRemark());
                myholder.name.setText(data.getUser_name());
                RequestOptions options = new RequestOptions()
                        .placeholder(R.mipmap.ic_set_head).diskCacheStrategy(DiskCacheStrategy.ALL);
                // ic_set_head shows while the portrait loads; ALL caches source and resized images
                // on disk.
                Glide.with(mContext).load(data.getPortrait()).apply(options).into(myholder.avatar);
                // 加入按钮
                myholder.ivInviteMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener!=null){
                            // The position is passed as 0 for every row, so callers must identify
                            // the entry by the bean, not by this number.
                            listener.onClick(data,0);
                        }
                    }
                });
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Finds each row's views once when the holder is created, so binds reuse them.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView message;
        ImageView ivInviteMsg;
        private LinearLayout line_invite_msg_bg;

        public MyViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            name = view.findViewById(R.id.name);
            message = view.findViewById(R.id.message);
            ivInviteMsg=view.findViewById(R.id.iv_invitexmsg_item);
            line_invite_msg_bg=view.findViewById(R.id.line_invite_msg_bg);
        }
    }
}
