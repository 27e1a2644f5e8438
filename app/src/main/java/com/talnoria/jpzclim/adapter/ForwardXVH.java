/*
 * Keeps the avatar, name, number text and background views of one ForwardXAdapter entry row, found
 * once by id on inflation so each bind reuses them; the fields are package-private for the
 * adapter's direct access.
 */
package com.talnoria.jpzclim.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;

public class ForwardXVH extends RecyclerView.ViewHolder {

    EaseImageView avatar;
    TextView name;
    TextView tv_num;

    LinearLayout line_whole_bg;

    ForwardXVH(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.iv_whole_avatar);
        name = itemView.findViewById(R.id.tv_whole_name);
        tv_num = itemView.findViewById(R.id.tv_whole_num);
        line_whole_bg = itemView.findViewById(R.id.line_whole_bg);

    }
}
