/*
 * Binds search results into rows of one layout, ScreensUserVH, reading items from the base
 * adapter's mItems and reporting taps through an optional listener. The uitype value decides both
 * the placeholder avatar and what the name line and the second line show.
 */
package com.talnoria.jpzclim.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.ContXBean;

/**
 * Search results: friends (uitype "1") and groups (any other uitype). A tap reports action 0,
 * which the search screen turns into opening the chat.
 */
public class ActiWorksAdapter extends BaseRecyclerAdapter<ContXBean.DataBean> {

    private OnItemListener listener = null;

    public interface OnItemListener {
        void onClick(ContXBean.DataBean itemLis, int position);
    }

    public ActiWorksAdapter(Context context) {
        super(context);
    }

    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_screens_user_item, parent, false);
        return new ScreensUserVH(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            ScreensUserVH vh = (ScreensUserVH) holder;
            final ContXBean.DataBean data = mItems.get(position);
            // A null item returns early, so a recycled row keeps what it showed before.
            if (data == null) {
                return;
            }
            // uitype "1" marks a friend; any other value, null included, is treated as a group.
            boolean isFriend = "1".equals(data.getUitype());
            RequestOptions options = new RequestOptions()
                    .placeholder(isFriend ? R.mipmap.ic_set_head : R.mipmap.ic_group_head)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(data.getPortrait()).apply(options).into(vh.avatar);
            // A friend shows the remark when there is one, with the nickname below it.
            if (isFriend && !TextUtils.isEmpty(data.getFriend_self_name())) {
                vh.name.setText(data.getFriend_self_name());
                vh.setNum("昵称:" + data.getTarget_user_nickname());
            } else {
                vh.name.setText(data.getTarget_user_nickname());
                vh.setNum(isFriend ? data.getIdcard() : "群聊");
            }
            // The listener gets the bound item and always 0 as its second argument, never the row
            // position; with no listener set a tap does nothing.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(data, 0);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
