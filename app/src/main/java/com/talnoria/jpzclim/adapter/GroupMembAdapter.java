/*
 * Shows group members in a list split into letter sections through the pinyin-grouping base class
 * PyAdapter. The base class asks for a letter header holder or a member holder and passes each
 * entry to onBindLetterHolder or onBindHolder. Member rows show an avatar, a nickname and, only
 * when grouptype is 1, the member's ID-card value. A tap on a member row reports that MemberBean
 * with type 0 to the registered listener.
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
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.MemberBean;
import com.xheng.country.LetterHolder;
import com.xheng.country.PyAdapter;
import com.xheng.country.PyEntity;

import java.util.List;

public class GroupMembAdapter extends PyAdapter<RecyclerView.ViewHolder> {
    protected Activity mContext;
    /**
     * 1 shows the ID-card line on member rows; any other value hides it. It is read during
     * binding, so rows already on screen change only after they are bound again.
     */
    private int grouptype = 0;

    private OnItemListener listener = null;

    public void setGrouptype(int grouptype) {
        this.grouptype = grouptype;
    }

    public interface OnItemListener {
        void onClick(MemberBean data, int type);
    }

    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }

    /**
     * The list is passed to PyAdapter; its entries are expected to be MemberBean or letter
     * entries, because onBindHolder casts to MemberBean.
     */
    public GroupMembAdapter(Activity mContext, List<? extends PyEntity> list) {
        super(list);
        this.mContext = mContext;
    }


    @Override
    public RecyclerView.ViewHolder onCreateLetterHolder(ViewGroup parent, int viewType) {
        // Inflates through the Activity's inflater, which is why this adapter holds an Activity
        // rather than a plain Context.
        return new LetterHolder(mContext.getLayoutInflater().inflate(R.layout.item_letter, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new GroupMembVH(mContext.getLayoutInflater().inflate(R.layout.adapter_groupmemb_item, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeadHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindHolder(RecyclerView.ViewHolder holder, PyEntity data, int position) {
        GroupMembVH vh = (GroupMembVH) holder;
        // Any failure while binding, such as an entry that is not a MemberBean, is printed and
        // swallowed, and the row keeps whatever it showed before.
        try {
            final MemberBean member = (MemberBean) data;
            vh.line_groupmemb_bg.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

            EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
            // 修改默认头像形状
            if (avatarOptions != null && vh.avatar instanceof EaseImageView) {
                EaseImageView avatarView = ((EaseImageView) vh.avatar);
                if (avatarOptions.getAvatarShape() != 0)
                    avatarView.setShapeType(avatarOptions.getAvatarShape());
                if (avatarOptions.getAvatarBorderWidth() != 0)
                    avatarView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
                if (avatarOptions.getAvatarBorderColor() != 0)
                    avatarView.setBorderColor(avatarOptions.getAvatarBorderColor());
                if (avatarOptions.getAvatarRadius() != 0)
                    avatarView.setRadius(avatarOptions.getAvatarRadius());
            }
            // DiskCacheStrategy.ALL caches both the original download and the resized image, so
            // portraits scrolled back into view load from disk.
            RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head).diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(member.portrait).apply(options).into(vh.avatar);

            vh.name.setText(member.getGroupnickname());
            // Hidden first on every bind so a recycled row does not keep a visible ID-card line
            // when grouptype is not 1.
            vh.tv_num.setVisibility(View.GONE);
            if (grouptype == 1) {
                vh.tv_num.setVisibility(View.VISIBLE);
                vh.tv_num.setText(member.getIdcard());
            }

            // The lambda captures this row's member, and each bind replaces the previous listener.
            holder.itemView.setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onClick(member, 0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindLetterHolder(RecyclerView.ViewHolder holder, LetterEntity data, int position) {
        ((LetterHolder) holder).textView.setText(data.letter.toUpperCase());
    }
}
