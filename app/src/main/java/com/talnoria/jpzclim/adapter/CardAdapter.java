/*
 * Backs a searchable friend picker. setUserList copies the friends into allFriends, and match
 * picks the rows whose remark, nickname or id card contains the search key. shownFriends holds the
 * rows that getCount, getItem and getView read. The Filter from getFilter computes matches with
 * match and, when it publishes, stores the constraint in lastFilter, so a later setUserList
 * applies the same search again at once. Rows are drawn by ScreensUserVH, which reuses a recycled
 * row's holder.
 */
package com.talnoria.jpzclim.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.ContXBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Friends to send a contact card to. The search box filters by remark, nickname or id card
 * (ignoring case); getItem returns the friend shown at that row.
 */
public class CardAdapter extends BaseAdapter implements Filterable {

    private Activity mContext;
    /** Every friend, as last given by setUserList. */
    private List<ContXBean.DataBean> allFriends = new ArrayList<>();
    /** The friends shown, after the last filter. */
    private List<ContXBean.DataBean> shownFriends = new ArrayList<>();
    /**
     * Starts empty, so before any search every non-null friend is shown.
     */
    private CharSequence lastFilter = "";
    private Filter filter = null;

    public CardAdapter(Activity context, List<ContXBean.DataBean> list) {
        this.mContext = context;
        setUserList(list);
    }

    /**
     * Replaces the friends and applies the current search text again.
     */
    public void setUserList(List<ContXBean.DataBean> list) {
        // A fresh copy, so later changes to the caller's list do not reach the rows until
        // setUserList is called again.
        allFriends = new ArrayList<>();
        if (list != null) {
            allFriends.addAll(list);
        }
        shownFriends = match(lastFilter);
        notifyDataSetChanged();
    }

    private List<ContXBean.DataBean> match(CharSequence constraint) {
        List<ContXBean.DataBean> result = new ArrayList<>();
        // The key is trimmed and lower-cased, and each field is lower-cased by lower, so "  AbC "
        // becomes "abc" and matches a nickname "xABCy". An empty key keeps every friend, and null
        // friends are always dropped.
        String key = constraint == null ? "" : constraint.toString().trim().toLowerCase();
        for (ContXBean.DataBean friend : allFriends) {
            if (friend == null) {
                continue;
            }
            if (TextUtils.isEmpty(key)
                    || lower(friend.getFriend_self_name()).contains(key)
                    || lower(friend.getTarget_user_nickname()).contains(key)
                    || lower(friend.getId_card()).contains(key)) {
                result.add(friend);
            }
        }
        return result;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    @Override
    public int getCount() {
        return shownFriends.size();
    }

    @Override
    public ContXBean.DataBean getItem(int position) {
        return shownFriends.get(position);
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

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Android runs performFiltering on a worker thread and publishResults on the
                    // main thread, so this step only computes the list and publishResults swaps it
                    // in.
                    FilterResults results = new FilterResults();
                    List<ContXBean.DataBean> list = match(constraint);
                    results.values = list;
                    results.count = list.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Kept so that setUserList can filter new data with the text last published.
                    lastFilter = constraint == null ? "" : constraint;
                    shownFriends = results.values == null ? new ArrayList<ContXBean.DataBean>()
                            : (List<ContXBean.DataBean>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
