/*
 * Lists group members for choosing whom to mention and keeps the caller's list itself. Each row
 * reuses a ScreensUserVH, loads the portrait and shows the member's group nickname. It shows the
 * id card only after setNum(true) was called; setUserList and setNum both redraw.
 */
package com.talnoria.jpzclim.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.GroupUserListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Members to mention with "@". Owners and managers (setNum(true)) also see each member's id card.
 */
public class PickAtXAdapter extends BaseAdapter {

    private Activity mContext;
    private List<GroupUserListBean.DataBean> list = new ArrayList<>();
    /**
     * Starts false, so id cards are hidden until setNum(true).
     */
    private boolean showNum = false;

    public PickAtXAdapter(Activity context, List<GroupUserListBean.DataBean> list) {
        this.mContext = context;
        if (list != null) {
            this.list = list;
        }
    }

    public void setUserList(List<GroupUserListBean.DataBean> list) {
        this.list = list == null ? new ArrayList<GroupUserListBean.DataBean>() : list;
        notifyDataSetChanged();
    }

    public void setNum(boolean showNum) {
        this.showNum = showNum;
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
        ScreensUserVH vh = ScreensUserVH.of(mContext, convertView, parent);
        GroupUserListBean.DataBean bean = getItem(position);
        ScreensUserVH.loadAvatar(mContext, bean.getPortrait(), vh.avatar);
        vh.name.setText(bean.getGroupnickname());
        // Always passes a value, so an empty string hides the second line and a recycled row never
        // keeps another member's id card.
        vh.setNum(showNum ? bean.getIdcard() : "");
        return vh.itemView;
    }
}
