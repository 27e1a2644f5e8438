package com.talnoria.jpzclim.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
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
        ScreensUserVH vh;
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.adapter_screens_user_item, parent, false);
            vh = new ScreensUserVH(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ScreensUserVH) convertView.getTag();
        }
        ContXBean.DataBean bean = getItem(position);
        RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_set_head)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(mContext).load(bean.getPortrait()).apply(options).into(vh.avatar);
        vh.name.setText(!TextUtils.isEmpty(bean.getFriend_self_name()) ? bean.getFriend_self_name()
                : bean.getTarget_user_nickname());
        vh.setNum(bean.getIdcard());
        return convertView;
    }
}
