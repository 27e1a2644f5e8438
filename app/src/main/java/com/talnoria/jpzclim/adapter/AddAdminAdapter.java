/*
 * Shows group members under letter headers. PyAdapter arranges the list and calls back here to
 * create and bind the letter rows and the member rows. Member rows reuse ScreensUserVH with its
 * action button made visible, and the button's label depends on the member's is_manager value.
 * Both the button and the whole row pass the member to a single listener, and the screen makes the
 * role change.
 */
package com.talnoria.jpzclim.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.MemberBean;
import com.xheng.country.LetterHolder;
import com.xheng.country.PyAdapter;
import com.xheng.country.PyEntity;

import java.util.ArrayList;

/**
 * Group members by initial letter, each with a button that makes the member a manager or removes
 * the role (is_manager "1" is a manager). The row and the button both report type 0, which the
 * screen turns into the toggle.
 */
public class AddAdminAdapter extends PyAdapter<RecyclerView.ViewHolder> {

    /**
     * An Activity rather than a plain Context, because its layout inflater creates every row.
     */
    protected Activity mContext;
    private OnItemListener listener = null;

    public interface OnItemListener {
        void onClick(MemberBean member, int type);
    }

    public AddAdminAdapter(Activity context, ArrayList<MemberBean> list) {
        super(list);
        this.mContext = context;
    }

    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateLetterHolder(ViewGroup parent, int viewType) {
        return new LetterHolder(mContext.getLayoutInflater().inflate(R.layout.item_letter, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new ScreensUserVH(mContext.getLayoutInflater().inflate(R.layout.adapter_screens_user_item, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeadHolder(ViewGroup parent, int viewType) {
        // Returns null; this adapter supplies no header holder.
        return null;
    }

    @Override
    public void onBindHolder(RecyclerView.ViewHolder holder, PyEntity entity, int position) {
        try {
            ScreensUserVH vh = (ScreensUserVH) holder;
            // Every non-letter entity is cast to MemberBean; any other type throws inside the try,
            // and the error is only printed.
            final MemberBean member = (MemberBean) entity;
            RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(member.portrait).apply(options).into(vh.avatar);
            vh.name.setText(member.getGroupnickname());
            vh.setNum(member.getIdcard());
            vh.action.setVisibility(View.VISIBLE);
            // Only the exact value "1" counts as a manager; null or any other value shows the add
            // label.
            if ("1".equals(member.is_manager)) {
                vh.action.setText(R.string.screens_admin_remove);
            } else {
                vh.action.setText(R.string.screens_admin_add);
            }
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(member, 0);
                    }
                }
            };
            // The button and the row share one listener, so a tap anywhere on the row reports the
            // member with type 0.
            vh.action.setOnClickListener(click);
            vh.itemView.setOnClickListener(click);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Header rows show the entity's letter in upper case, so "a" appears as "A".
     */
    @Override
    public void onBindLetterHolder(RecyclerView.ViewHolder holder, LetterEntity entity, int position) {
        ((LetterHolder) holder).textView.setText(entity.letter.toUpperCase());
    }
}
