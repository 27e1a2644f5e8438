/*
 * Holds the views of one group-member row for GroupMembAdapter, which creates it and sets its
 * fields during binding. The fields and constructor are package-private, so only code in this
 * package can build or read it.
 */
package com.talnoria.jpzclim.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;

public class GroupMembVH extends RecyclerView.ViewHolder {
    /**
     * Declared as EaseImageView, so the adapter's instanceof check passes whenever the view was
     * found.
     */
    EaseImageView avatar;
    TextView name;
    TextView tv_num;
    LinearLayout line_groupmemb_bg;

    GroupMembVH(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.iv_groupmembavatar);
        name = itemView.findViewById(R.id.tv_groupmemb_name);
        tv_num = itemView.findViewById(R.id.tv_num);
        line_groupmemb_bg = itemView.findViewById(R.id.line_groupmemb_bg);
    }
}
