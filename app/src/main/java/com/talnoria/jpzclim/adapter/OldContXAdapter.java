/*
 * Backs the alphabetical contact list and its side index bar. setUserList copies the caller's
 * non-null beans, then walks them once to build sections (each run of equal letters) and
 * sectionStarts (the position where each run begins). getView, getPositionForSection and
 * getSectionForPosition all read from these, so both must be rebuilt together whenever the list
 * changes.
 */
package com.talnoria.jpzclim.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.ContXBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact list, already sorted by the caller (starred first under "☆", then by initial
 * letter). The first row of each letter carries the letter as a header ("☆" reads 星标朋友).
 * As a SectionIndexer it lets the side index bar jump to a letter.
 */
public class OldContXAdapter extends BaseAdapter implements SectionIndexer {

    private Activity mContext;
    private List<ContXBean.DataBean> list = new ArrayList<>();
    private String[] sections = new String[0];
    private List<Integer> sectionStarts = new ArrayList<>();

    public OldContXAdapter(Activity context, List<ContXBean.DataBean> list) {
        this.mContext = context;
        setUserList(list);
    }

    /**
     * Shows a copy of the given list, so the caller may refill its own list later.
     */
    public void setUserList(List<ContXBean.DataBean> list) {
        this.list = new ArrayList<>();
        if (list != null) {
            for (ContXBean.DataBean bean : list) {
                if (bean != null) {
                    this.list.add(bean);
                }
            }
        }
        List<String> letters = new ArrayList<>();
        sectionStarts = new ArrayList<>();
        for (int i = 0; i < this.list.size(); i++) {
            String letter = letterOf(this.list.get(i));
            // A new section starts whenever the letter differs from the previous one, so letters
            // ☆,☆,A,A,B give sections [☆,A,B] with starts [0,2,4]. An unsorted list such as A,B,A
            // yields A twice.
            if (letters.isEmpty() || !letters.get(letters.size() - 1).equals(letter)) {
                letters.add(letter);
                sectionStarts.add(i);
            }
        }
        sections = letters.toArray(new String[letters.size()]);
        notifyDataSetChanged();
    }

    private static String letterOf(ContXBean.DataBean bean) {
        String letter = bean.getInitialLetter();
        // Empty or null initials go under "#", and case is folded so "a" and "A" share one
        // section.
        return TextUtils.isEmpty(letter) ? "#" : letter.toUpperCase();
    }

    @Override
    public int getCount() {
        return list.size();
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
        String letter = letterOf(bean);
        // Uses the same letter-change rule as setUserList, so headers appear exactly at the
        // positions stored in sectionStarts.
        if (position == 0 || !letter.equals(letterOf(getItem(position - 1)))) {
            vh.letter.setVisibility(View.VISIBLE);
            vh.letter.setText("☆".equals(letter) ? "星标朋友" : letter);
        } else {
            vh.letter.setVisibility(View.GONE);
        }
        vh.bindFriend(mContext, bean);
        return vh.itemView;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionStarts.isEmpty()) {
            return 0;
        }
        // Out-of-range indexes are clamped: with starts [0,2,4], -1 gives 0 and 5 gives 4.
        if (sectionIndex < 0) {
            sectionIndex = 0;
        }
        if (sectionIndex >= sectionStarts.size()) {
            sectionIndex = sectionStarts.size() - 1;
        }
        return sectionStarts.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Keeps the last section whose start is at or before the position: with starts [0,2,4],
        // position 3 gives 1. An empty list gives 0.
        int section = 0;
        for (int i = 0; i < sectionStarts.size(); i++) {
            if (sectionStarts.get(i) <= position) {
                section = i;
            }
        }
        return section;
    }
}
