package com.talnoria.jpzclim.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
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
        ScreensUserVH vh;
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.adapter_screens_user_item, parent, false);
            vh = new ScreensUserVH(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ScreensUserVH) convertView.getTag();
        }
        GroupUserListBean.DataBean bean = getItem(position);
        RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(mContext).load(bean.getPortrait()).apply(options).into(vh.avatar);
        vh.name.setText(bean.getGroupnickname());
        vh.setNum(showNum ? bean.getIdcard() : "");
        return convertView;
    }
}
