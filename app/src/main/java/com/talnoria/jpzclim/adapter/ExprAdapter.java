/*
 * Shows expression images from ExprBean.DataBean items, each either a bundled drawable or a
 * network image, with an optional checkbox marking items for deletion. Three flags on the bean
 * drive each row: uitype picks the image source, isVisibility shows the checkbox and isCb sets its
 * tick. Both the checkbox and the row background report the tapped bean to one listener, and
 * updateItems stores a copy of the list it receives.
 */
package com.talnoria.jpzclim.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.ExprBean;

import java.util.ArrayList;
import java.util.List;

public class ExprAdapter extends BaseRecyclerAdapter<ExprBean.DataBean> {
    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }
    /**
     * Gets the tapped bean from both the checkbox and the row; null until setListener is called,
     * and taps are ignored meanwhile.
     */
    private OnItemListener listener = null;
    public ExprAdapter(Context context) {
        super(context);

    }

    public interface OnItemListener {
        void onClick(ExprBean.DataBean data);
    }

    /**
     * Shows a copy of the list, so the rows change only when a list is handed over here.
     */
    @Override
    public void updateItems(List<ExprBean.DataBean> items) {
        // A null list is passed to the base class as null rather than copied.
        super.updateItems(items == null ? null : new ArrayList<>(items));
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item gets a new id whenever it moves in the list.
        return position;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.adapter_expr_item, parent, false);
        return new MyViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            MyViewHolder myholder = (MyViewHolder) holder;
            // The height is reset to wrap content, and the checkbox is hidden before the flags are
            // read, so a recycled row that showed it does not keep it when isVisibility is false;
            // its tick is left as it was, only hidden.
            myholder.rela_expr_item_bg.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // 选中框为隐藏
            myholder.cb_expr_item.setVisibility(View.GONE);

            // A null bean skips image loading and listener wiring for this row.
            final ExprBean.DataBean data = mItems.get(position);
            if (data != null) {
                // 是否为自定义图表，是则加载自定义，否则网络加载
                if(data.uitype){
                    RequestOptions options = new RequestOptions()
                            .placeholder(R.drawable.ease_default_expression);
                    // With uitype set, getIcon must hold a number, which Glide loads as a resource
                    // id; a non-numeric value throws NumberFormatException, caught below, so the
                    // image is not updated.
                    Glide.with(mContext).load(Integer.valueOf(data.getIcon())).apply(options).into(myholder.iv_expr_item);
                }else{
                    RequestOptions options = new RequestOptions()
                            .placeholder(R.drawable.ease_default_expression);
                    // Otherwise the image comes from the getImghttp address, with the same
                    // placeholder while it loads.
                    Glide.with(mContext).load(data.getImghttp()).apply(options).into(myholder.iv_expr_item);
                }
                // 是否可删除、删除选择框是否显示
                if(data.isVisibility){
                    myholder.cb_expr_item.setVisibility(View.VISIBLE);
                    if (data.isCb) {
                        // 选中
                        myholder.cb_expr_item.setChecked(true);
                    } else {
                        // 未选中
                        myholder.cb_expr_item.setChecked(false);
                    }
                }

                // 单选
                myholder.cb_expr_item.setOnClickListener(new View.OnClickListener() {
                    // A CheckBox toggles its own tick before this runs, so the shown state can
                    // differ from isCb until the row is bound again.
                    @Override
                    public void onClick(View view) {
                        if(listener!=null){
                            listener.onClick(data);
                        }
                    }
                });
                // A tap on the row background gives the same callback as the checkbox, with the
                // same bean.
                myholder.rela_expr_item_bg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener!=null){
                            listener.onClick(data);
                        }
                    }
                });
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Holds the row background, image and checkbox, found once per inflated view.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rela_expr_item_bg=null;
        public ImageView iv_expr_item;
        public CheckBox cb_expr_item;


        public MyViewHolder(View view) {
            super(view);
            rela_expr_item_bg=view.findViewById(R.id.rela_expr_item_bg);
            iv_expr_item=view.findViewById(R.id.iv_expr_item);
            cb_expr_item=view.findViewById(R.id.cb_expr_item);
        }
    }
}
