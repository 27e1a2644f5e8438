/*
 * Holds the views of one contact row, found once by id when the row is inflated, so that
 * ContactXAdapter can fill them on each bind.
 */
package com.talnoria.jpzclim.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.easeui.widget.EaseImageView;
import com.talnoria.jpzclim.R;

public class ContactXVH  extends RecyclerView.ViewHolder {

    EaseImageView avatar;
    TextView name;
    TextView tv_num;

    LinearLayout line_contact_bg;

    /**
     * Fields stay package-private so the adapter reads them directly.
     */
    ContactXVH(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.iv_contact_avatar);
        name = itemView.findViewById(R.id.tv_contact_name);
        tv_num = itemView.findViewById(R.id.tv_contact_num);
        line_contact_bg = itemView.findViewById(R.id.line_contact_bg);

    }
}
