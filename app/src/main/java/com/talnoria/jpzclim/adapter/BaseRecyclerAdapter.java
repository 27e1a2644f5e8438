package com.talnoria.jpzclim.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters that show one kind of item. Subclasses create and bind the rows;
 * the items live in mItems. updateItems keeps the caller's list itself, so a caller that changes
 * that list in place and then calls notifyDataSetChanged() sees the change.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context mContext;
    protected List<T> mItems = new ArrayList<>();

    public BaseRecyclerAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Replaces the items and redraws the list. A null list shows an empty list.
     */
    public void updateItems(List<T> items) {
        if (items == null) {
            mItems = new ArrayList<>();
        } else {
            mItems = items;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }
}
