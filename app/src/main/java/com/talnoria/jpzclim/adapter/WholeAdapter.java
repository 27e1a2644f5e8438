/*
 * Binds a letter-grouped friend list that has a selection checkbox on each row, built on
 * PyAdapter. Letter rows use item_xletter and show the upper-cased letter, or a starred-friends
 * label for "☆". Friend rows use adapter_whole_item through WholeVH and show the avatar, the
 * nickname and the id card text. Their checkbox state comes from WholeBean.ischeckBox. Taps on the
 * row or on its checkbox go to OnItemListener, and the adapter itself never changes a bean's
 * selection.
 */
package com.talnoria.jpzclim.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.WholeBean;
import com.xheng.country.LetterHolder;
import com.xheng.country.PyAdapter;
import com.xheng.country.PyEntity;

import java.util.List;

public class WholeAdapter extends PyAdapter<RecyclerView.ViewHolder> {
    private WholeAdapter.OnItemListener listener = null;

    public interface OnItemListener {
        /**
         * Receives the tapped bean and a type code; this adapter always passes 0.
         */
        void onClick(WholeBean bean, int type);
    }

    /**
     * An Activity is kept because the holders are inflated through its getLayoutInflater and Glide
     * loads are tied to it.
     */
    protected Activity mContext;

    public WholeAdapter(Activity context, List<? extends PyEntity> data) {
        super(data);
        // 上下文
        mContext = context;
    }

    public void setListener(WholeAdapter.OnItemListener li) {
        this.listener = li;
    }

    @Override
    public RecyclerView.ViewHolder onCreateLetterHolder(ViewGroup parent, int viewType) {
        return new LetterHolder(mContext.getLayoutInflater().inflate(R.layout.item_xletter, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new WholeVH(mContext.getLayoutInflater().inflate(R.layout.adapter_whole_item, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeadHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindHolder(RecyclerView.ViewHolder holder, PyEntity entity, int position) {
        WholeVH vh = (WholeVH) holder;
        try {

            // Friend rows must hold a WholeBean; another entity type throws here, and the catch
            // prints it and leaves the row unbound.
            final WholeBean friend = (WholeBean) entity;

            ViewGroup.LayoutParams layoutParams = vh.line_whole_bg.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;


            // set value for avatar
            EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
            if (avatarOptions != null && vh.avatar instanceof EaseImageView) {
                EaseImageView avatarView = ((EaseImageView) vh.avatar);
                if (avatarOptions.getAvatarShape() != 0)
                    avatarView.setShapeType(avatarOptions.getAvatarShape());
                if (avatarOptions.getAvatarBorderWidth() != 0)
                    avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
                if (avatarOptions.getAvatarBorderColor() != 0)
                    avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
                if (avatarOptions.getAvatarRadius() != 0) {
                    avatarView.setRadius(avatarOptions.getAvatarRadius());
                }
            }

            // ALL keeps both the source image and the resized result in Glide's disk cache;
            // ic_set_head shows while a portrait loads.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.mipmap.ic_set_head)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(friend.getPortrait()).apply(options).into(vh.avatar);
            vh.name.setText(friend.getTarget_user_nickname());

            vh.tv_num.setVisibility(View.VISIBLE);
            vh.tv_num.setText(friend.getIdcard());

            // Set from the bean on every bind, so a reused holder shows this friend's state rather
            // than the last one's.
            vh.checkbox_whole.setChecked(friend.ischeckBox);

            // Tapping the checkbox and tapping the row send the same callback. The bean is not
            // updated here, so the next bind shows ischeckBox as the listener left it, even though
            // the CheckBox toggled itself on tap.
            vh.checkbox_whole.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(friend, 0);
                }
            });

            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(friend, 0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onBindLetterHolder(RecyclerView.ViewHolder holder, PyAdapter.LetterEntity entity, int position) {
        // "☆" heads the starred-friends group and is shown as a label instead of a letter;
        // toUpperCase leaves that symbol unchanged.
        if (entity.letter.toUpperCase().equals("☆")) {
            ((LetterHolder) holder).textView.setText("星标朋友");
        } else {
            ((LetterHolder) holder).textView.setText(entity.letter.toUpperCase());
        }
    }

}
