/*
 * Holds one friend row's views for WholeAdapter: avatar, name, number text, background layout and
 * selection checkbox. They are looked up once in the constructor so binding reuses them.
 */
package com.talnoria.jpzclim.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;

public class WholeVH extends RecyclerView.ViewHolder {

    EaseImageView avatar;
    TextView name;
    TextView tv_num;
    LinearLayout line_whole_bg;
    CheckBox checkbox_whole;

    WholeVH(View itemView) {
        super(itemView);

        avatar = itemView.findViewById(R.id.iv_whole_avatar);
        name = itemView.findViewById(R.id.tv_whole_name);
        tv_num = itemView.findViewById(R.id.tv_whole_num);

        line_whole_bg = itemView.findViewById(R.id.line_whole_bg);

        checkbox_whole = itemView.findViewById(R.id.checkbox_whole);

    }

}
