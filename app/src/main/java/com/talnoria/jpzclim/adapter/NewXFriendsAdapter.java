/*
 * Lists incoming friend requests, each row showing the requester's avatar, name and remark with
 * agree and refuse buttons. Items come from the base adapter's mItems. The caller registers one
 * OnItemListener, which receives the request with type 0 for agree and 1 for refuse. Other
 * actions, such as handling the request or removing the row, are left to that listener.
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
import com.vondear.rxtools.RxImageTool;

public class NewXFriendsAdapter extends BaseRecyclerAdapter<NewXFriendsBean.DataBean> {
    private OnItemListener listener = null;
    /**
     * Stored by setWidth; the binding code here does not read it.
     */
    private int swidth;
    /**
     * 42 dp converted to pixels once, when the adapter is constructed.
     */
    private int frame = RxImageTool.dp2px(42F);

    public interface OnItemListener {
        /**
         * type is 0 when agree is tapped and 1 when refuse is tapped.
         */
        void onClick(NewXFriendsBean.DataBean data, int type);
    }

    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }

    public void setWidth(int width) {
        this.swidth = width;
    }

    public NewXFriendsAdapter(Context context) {
        super(context);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal the position, so they do not follow an item that moves.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_invite_msg_item, parent, false);
        return new MyViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            MyViewHolder myholder = (MyViewHolder) holder;
            // Row height is forced to wrap content on every bind.
            myholder.line_invite_msg_bg.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

            final NewXFriendsBean.DataBean data = mItems.get(position);

            if (data != null) {
                // Both buttons are shown again on every bind, so a reused row never keeps them
                // hidden.
                myholder.agreeBtn.setVisibility(View.VISIBLE);
                myholder.refuseBtn.setVisibility(View.VISIBLE);
                myholder.message.setText(data.getRemark());
                myholder.name.setText(data.getUser_name());

                // DiskCacheStrategy.ALL keeps both the original and the resized portrait on disk;
                // the default head image is shown while loading.
                RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head).diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(mContext).load(data.getPortrait()).apply(options).into(myholder.avatar);

                myholder.agreeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onClick(data, 0);
                        }
                    }
                });

                // refuse reports type 1, which is the only way the listener can tell it apart from
                // agree.
                myholder.refuseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onClick(data, 1);
                        }
                    }
                });

            }

        } catch (Exception e) {
            // Binding errors are printed and swallowed, and the row keeps whatever was set before
            // the failure.
            e.printStackTrace();
        }
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView message;
        TextView agreeBtn;
        TextView refuseBtn;
        private LinearLayout line_invite_msg_bg;

        public MyViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            name = view.findViewById(R.id.name);
            message = view.findViewById(R.id.message);
            agreeBtn = view.findViewById(R.id.agree);
            refuseBtn = view.findViewById(R.id.refuse);
            line_invite_msg_bg = view.findViewById(R.id.line_invite_msg_bg);
        }
    }

}
