/*
 * Lists the friends chosen for a new group and draws each with ScreensUserVH.bindFriend. It keeps
 * the caller's list, not a copy, and never redraws by itself, so the caller must call
 * notifyDataSetChanged after changing that list.
 */
package com.talnoria.jpzclim.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.ContXBean;

import java.util.List;

/**
 * The friends picked for a new group, shown under the group name and avatar.
 */
public class GroupNameAdapter extends BaseAdapter {

    private Activity mContext;
    private List<ContXBean.DataBean> list;

    public GroupNameAdapter(Activity context, List<ContXBean.DataBean> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public ContXBean.DataBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScreensUserVH vh = ScreensUserVH.of(mContext, convertView, parent);
        ContXBean.DataBean bean = getItem(position);
        vh.bindFriend(mContext, bean);
        return vh.itemView;
    }
}
