/*
 * Shows the user's groups in a RecyclerView, using the shared adapter_screens_user_item row and
 * ScreensUserVH; items come from BaseRecyclerAdapter.updateItems. Each bind loads the group
 * portrait with Glide, sets the name and hides the second line. It also attaches a click handler
 * that passes the bound group to the listener.
 */
package com.talnoria.jpzclim.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.GroupXListBean;

/**
 * My groups: avatar and name. A tap reports the group.
 */
public class GroupListXAdapter extends BaseRecyclerAdapter<GroupXListBean.DataBean> {

    private OnItemListener listener = null;

    public interface OnItemListener {
        void onClick(View v, GroupXListBean.DataBean bean);
    }

    public GroupListXAdapter(Context context) {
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
            final GroupXListBean.DataBean data = mItems.get(position);
            if (data == null) {
                return;
            }
            // Group portraits use the group head as placeholder, which differs from the user head
            // that ScreensUserVH.loadAvatar uses.
            RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_group_head)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(data.getGroup_portrait()).apply(options).into(vh.avatar);
            vh.name.setText(data.getGroup_name());
            vh.setNum("");
            // The handler reads the listener field at tap time, so a listener set after binding
            // still gets the clicks; with none set, taps do nothing.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(v, data);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while binding, such as a holder of another type, is only printed, and
            // the row keeps whatever was already set on it.
            e.printStackTrace();
        }
    }
}
