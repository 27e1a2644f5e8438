/*
 * Binds a letter-grouped contact list for a RecyclerView by supplying PyAdapter with holders and
 * bind logic for three row kinds: letter rows, contact rows and one header block with two entries.
 * Contact rows load the portrait with Glide, styled by EaseUI's global avatar options, and show
 * the nickname and the idcard text. Taps go to listeners the caller sets. Each listener field is
 * read when the tap happens, so a listener set after rows are bound still works, and a null
 * listener makes taps do nothing. HeadVH also stores its application entry in the public
 * contactItemView field for outside code.
 */
package com.talnoria.jpzclim.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.chatuidemo.widget.ContactItemView;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.ContactXBean;
import com.xheng.country.LetterHolder;
import com.xheng.country.PyAdapter;
import com.xheng.country.PyEntity;

import java.util.List;

public class ContactXAdapter extends PyAdapter<RecyclerView.ViewHolder> {

    /**
     * Activity whose layout inflater builds every row and which scopes Glide loads; set once in
     * the constructor.
     */
    protected Activity mContext;

    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }
    /**
     * Receives taps on contact rows; null until setListener is called.
     */
    private OnItemListener listener = null;

    public interface OnItemListener {
        void onClick(ContactXBean data, int position);
    }

    public OnLongItemListener getLongItemListener() {
        return longItemListener;
    }

    public void setLongItemListener(OnLongItemListener longItemListener) {
        this.longItemListener = longItemListener;
    }

    /**
     * Receives long presses on contact rows; while null, long presses are still consumed but do
     * nothing.
     */
    private OnLongItemListener longItemListener = null;

    /**
     * Unlike OnItemListener, this callback also gets the pressed view.
     */
    public interface OnLongItemListener {
        void onClick(ContactXBean data, View v, int position);
    }

    /**
     * The list is passed on to PyAdapter; each entry later bound as a contact row must be a
     * ContactXBean.
     */
    public ContactXAdapter(Activity context, List<? extends PyEntity> data) {
        super(data);
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateLetterHolder(ViewGroup parent, int viewType) {
        return new LetterHolder(mContext.getLayoutInflater().inflate(R.layout.item_xletter, parent, false));
    }


    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new ContactXVH(mContext.getLayoutInflater().inflate(R.layout.adapter_contactx_item, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeadHolder(ViewGroup parent, int viewType) {

        return new HeadVH(mContext.getLayoutInflater().inflate(R.layout.contactsx_header, parent, false));
    }

    /**
     * The entity cast sits inside the try, so an entity of another type only prints a stack trace
     * and leaves the recycled row showing its old content.
     */
    @Override
    public void onBindHolder(final RecyclerView.ViewHolder holder, PyEntity entity, final int position) {
        ContactXVH vh = (ContactXVH) holder;
        try {
            final ContactXBean friend = (ContactXBean) entity;

            // Height goes back to wrap content on each bind, so the row sizes to its own avatar
            // and text.
            vh.line_contact_bg.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // set user's avatar
            EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
            // The instanceof test also skips styling when the avatar view is null. Each option is
            // applied only when nonzero, so zero keeps the view's own setting; for example, a
            // border width of 0 keeps the border the layout gave.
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

            // The placeholder shows until the portrait loads; ALL keeps both the source image and
            // the resized result in the disk cache.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.mipmap.ic_set_head).diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(friend.getPortrait()).apply(options).into(vh.avatar);
            vh.name.setText(friend.getTarget_user_nickname());
            vh.tv_num.setVisibility(View.VISIBLE);
            vh.tv_num.setText(friend.getIdcard());
            // position is captured at bind time, while the listener field is read at tap time.
            holder.itemView.setOnClickListener((view) -> {
                if (listener != null) {
                    listener.onClick(friend, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longItemListener != null) {
                        longItemListener.onClick(friend, v, position);
                    }
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also fire for it.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBindLetterHolder(RecyclerView.ViewHolder holder, LetterEntity entity, int position) {

        // Letters are shown upper-cased, e.g. "b" shows as "B"; the star has no case and is
        // replaced by a fixed label for starred friends.
        if (entity.letter.toUpperCase().equals("☆")) {
            ((LetterHolder) holder).textView.setText("星标朋友");
        } else {
            ((LetterHolder) holder).textView.setText(entity.letter.toUpperCase());
        }

    }

    /**
     * Both header entries report to onHeadItemListener with fixed codes, 0 for the application
     * item and 1 for the group item, not adapter positions.
     */
    @Override
    public void onBindHeadHolder(RecyclerView.ViewHolder holder, int position) {
        HeadVH headVH = (HeadVH) holder;
        headVH.line_contact_head.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        headVH.applicationItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onHeadItemListener != null) {
                    onHeadItemListener.onClick(v, 0);
                }
            }
        });

        headVH.groupitem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onHeadItemListener != null) {
                    onHeadItemListener.onClick(v, 1);
                }
            }
        });
    }


    /**
     * Points at the application entry of the most recently created header holder; null until a
     * header holder is created.
     */
    public ContactItemView contactItemView;

    public class HeadVH extends RecyclerView.ViewHolder{

        private ContactItemView applicationItem;
        private ContactItemView groupitem;
        private LinearLayout line_contact_head;

        HeadVH(View itemView) {
            super(itemView);
            applicationItem = itemView.findViewById(R.id.application_item);
            // Each new header holder overwrites this adapter-wide field, so it tracks only the
            // latest header.
            contactItemView = applicationItem;
            groupitem = itemView.findViewById(R.id.group_item);
            line_contact_head = itemView.findViewById(R.id.line_contact_head);
        }
    }

    /**
     * Receives taps on the two header entries; while null, those taps do nothing.
     */
    private OnHeadItemListener onHeadItemListener = null;

    public void setOnHeadItemListener(OnHeadItemListener onHeadItemListener) {
        this.onHeadItemListener = onHeadItemListener;
    }

    public interface OnHeadItemListener {
        void onClick(View v, int position);
    }
}
