/*
 * Binds a letter-grouped list of PickForwadBean entries for a RecyclerView on top of PyAdapter.
 * Letter rows show an upper-cased letter or a fixed label for the star. Entry rows show a
 * Glide-loaded portrait styled by EaseUI's avatar options, a nickname and the idcard text. A tap
 * on an entry row sends the bean and its bound position to the listener set by setListener; with
 * no listener set, taps do nothing.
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
import com.talnoria.jpzclim.bean.PickForwadBean;
import com.xheng.country.LetterHolder;
import com.xheng.country.PyAdapter;
import com.xheng.country.PyEntity;

import java.util.List;

public class ForwardXAdapter extends PyAdapter<RecyclerView.ViewHolder> {

    /**
     * Inflates rows and scopes Glide requests; set once by the constructor.
     */
    protected Activity mContext;

    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }
    /**
     * Null until setListener is called; taps on entry rows are ignored until then.
     */
    private OnItemListener listener = null;

    public interface OnItemListener {
        void onClick(PickForwadBean data, int position);
    }

    /**
     * The list is passed on to PyAdapter; each entry bound as a normal row must be a
     * PickForwadBean.
     */
    public ForwardXAdapter(Activity context, List<? extends PyEntity> data) {
        super(data);
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateLetterHolder(ViewGroup parent, int viewType) {
        return new LetterHolder(mContext.getLayoutInflater().inflate(R.layout.item_xletter, parent, false));
    }


    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new ForwardXVH(mContext.getLayoutInflater().inflate(R.layout.adapter_forwardx_item, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeadHolder(ViewGroup parent, int viewType) {
        return null;
    }

    /**
     * The entity cast sits inside the try, so an entity of another type only prints a stack trace
     * and leaves the row's previous content.
     */
    @Override
    public void onBindHolder(final RecyclerView.ViewHolder holder, PyEntity entity, final int position) {
        ForwardXVH vh = (ForwardXVH) holder;
        try {
            final PickForwadBean friend = (PickForwadBean) entity;

            // Height goes back to wrap content on every bind, so the row sizes to its content.
            vh.line_whole_bg.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // set user's avatar
            EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
            // Options apply only when nonzero, so with a radius of 0 the view keeps its layout
            // radius; a null avatar view fails the instanceof test and skips styling.
            if (avatarOptions != null && vh.avatar instanceof EaseImageView) {
                EaseImageView avatarView = ((EaseImageView) vh.avatar);
                if(avatarOptions.getAvatarShape() != 0)
                    avatarView.setShapeType(avatarOptions.getAvatarShape());
                if (avatarOptions.getAvatarBorderWidth() != 0)
                    avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
                if (avatarOptions.getAvatarBorderColor() != 0)
                    avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
                if (avatarOptions.getAvatarRadius() != 0)
                    avatarView.setRadius(avatarOptions.getAvatarRadius());
            }

            // The placeholder shows until the portrait arrives; ALL keeps source and resized
            // copies in the disk cache.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.mipmap.ic_set_head).diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(friend.getPortrait()).apply(options).into(vh.avatar);
            vh.name.setText(friend.getTarget_user_nickname());
            vh.tv_num.setVisibility(View.VISIBLE);
            vh.tv_num.setText(friend.getIdcard());
            // position is fixed when the row is bound; the listener is read when tapped, so one
            // set later still receives taps.
            holder.itemView.setOnClickListener((view) -> {
                if (listener != null) {
                    listener.onClick(friend, position);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBindLetterHolder(RecyclerView.ViewHolder holder, LetterEntity entity, int position) {

        // "a" shows as "A"; the star, unchanged by toUpperCase, is shown as a fixed label for
        // starred friends instead.
        if (entity.letter.toUpperCase().equals("☆")) {
            ((LetterHolder) holder).textView.setText("星标朋友");
        } else {
            ((LetterHolder) holder).textView.setText(entity.letter.toUpperCase());
        }

    }
}
