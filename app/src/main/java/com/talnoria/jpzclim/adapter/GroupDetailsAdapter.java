/*
 * Lists a group's members for its details page and keeps the caller's list itself, not a copy.
 * getView inflates adapter_groupdetails_item only when there is no row to reuse and caches a
 * Holder in the view's tag. It then fills the avatar, name, id card and role from the member bean.
 * setGrouptype and setUserList both redraw, so the id card line and the members can change after
 * the adapter is attached.
 */
package com.talnoria.jpzclim.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.GroupUserListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Members shown on the group details page, with the owner and managers marked. Grouptype 1 (the
 * owner, or a type-1 group) also shows each member's id card; any other value hides it.
 */
public class GroupDetailsAdapter extends BaseAdapter {

    private Activity mContext;
    private List<GroupUserListBean.DataBean> list = new ArrayList<>();
    /**
     * Starts at 0, so id cards stay hidden until setGrouptype(1) is called.
     */
    private int grouptype = 0;

    public GroupDetailsAdapter(Activity context, List<GroupUserListBean.DataBean> list) {
        this.mContext = context;
        if (list != null) {
            this.list = list;
        }
    }

    public void setGrouptype(int grouptype) {
        this.grouptype = grouptype;
        notifyDataSetChanged();
    }

    public void setUserList(List<GroupUserListBean.DataBean> list) {
        // A null list becomes an empty one, so getCount never reads null.
        this.list = list == null ? new ArrayList<GroupUserListBean.DataBean>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public GroupUserListBean.DataBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder vh;
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.adapter_groupdetails_item, parent, false);
            vh = new Holder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (Holder) convertView.getTag();
        }
        GroupUserListBean.DataBean bean = getItem(position);
        ScreensUserVH.loadAvatar(mContext, bean.getPortrait(), vh.avatar);
        vh.name.setText(bean.getGroupnickname());
        // Both branches set visibility, so a recycled row drawn under grouptype 1 does not keep
        // its id card after grouptype changes.
        if (grouptype == 1) {
            vh.num.setVisibility(View.VISIBLE);
            vh.num.setText(bean.getIdcard());
        } else {
            vh.num.setVisibility(View.GONE);
        }
        // The owner check comes first, so a member flagged as both owner and manager is labelled
        // owner. Plain members get an empty label, so a reused row loses the previous one.
        if (bean.getIs_admin()) {
            vh.role.setText("群主");
        } else if (bean.getIsmanager()) {
            vh.role.setText("管理员");
        } else {
            vh.role.setText("");
        }
        return convertView;
    }

    private static class Holder {
        ImageView avatar;
        TextView name;
        TextView num;
        TextView role;

        Holder(View view) {
            avatar = view.findViewById(R.id.iv_groupdetails_avatar);
            // Only an EaseImageView takes the kit's avatar shape; any other ImageView keeps the
            // layout's look.
            if (avatar instanceof EaseImageView) {
                ScreensUserVH.applyAvatarOptions((EaseImageView) avatar);
            }
            name = view.findViewById(R.id.tv_groupdetails_name);
            num = view.findViewById(R.id.tv_groupdetails_num);
            role = view.findViewById(R.id.tv_groupdetails_role);
        }
    }
}
