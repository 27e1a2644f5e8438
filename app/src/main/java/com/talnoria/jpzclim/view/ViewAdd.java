/*
 * Inflates menu-style rows, fills in an icon, a name and sometimes a content text, and sends
 * clicks on each row's line_view_bg container to the caller's argument-free OnClickListener. The
 * only shared state is the Context given at construction, which every method uses to get a
 * LayoutInflater. Each method catches any exception, prints it and returns whatever it had built
 * by then, so callers must handle a null result. Methods returning the content TextView let the
 * caller change that text later without holding the whole row. Rows are appended with addView, so
 * they appear in the order the methods are called.
 */
package com.talnoria.jpzclim.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnoria.jpzclim.R;

/**
 * Builds rows from layout resources and appends each one to the given LinearLayout. Every call
 * inflates a new row.
 */
public class ViewAdd {
    /**
     * Every row is inflated through LayoutInflater.from(context), so the rows are built with this
     * context and its theme.
     */
    private Context context;

    public ViewAdd(Context context) {
        this.context = context;
    }

    /**
     * The icon is set from rid with no check, unlike addSetOneView and addUserView, which test rid
     * > 0 first.
     */
    public  View addMineView(LinearLayout layout,@DrawableRes int rid, String name, OnClickListener onClickListener) {
        View views = null;
        try {
            // With a null root, the layout params of the XML root are dropped. addView then
            // applies the LinearLayout defaults: full width and wrap-content height in a vertical
            // layout.
            views = LayoutInflater.from(context).inflate(R.layout.view_mine_item, null);
            // If view_mine_item lacks any of these ids, findViewById returns null and the next
            // call on it throws into the catch below.
            LinearLayout line_view_bg = views.findViewById(R.id.line_view_bg);
            TextView tv_view_name = views.findViewById(R.id.tv_view_name);
            ImageView iv_view_img = views.findViewById(R.id.iv_view_img);
            iv_view_img.setImageResource(rid);
            tv_view_name.setText(name);
            // Only line_view_bg takes clicks, not the whole inflated view. Setting a listener
            // makes the row clickable even when onClickListener is null.
            line_view_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener gives a row that accepts the click and does nothing.
                    if(onClickListener != null){
                        onClickListener.onClick();
                    }
                }
            });
            // The row is added last, so a failure in any earlier step leaves layout unchanged.
            layout.addView(views);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null if inflation failed. If a later step threw, the inflated view is returned without
        // having been added to layout.
        return views;
    }

    /**
     * Uses the same view_mine_item layout as the overload above but also fills tv_view_content, so
     * rows from the shorter overload keep whatever content text the layout defines.
     */
    @SuppressLint("ResourceType")
    public  View addMineView(LinearLayout layout, @DrawableRes int rid, String name, String content, OnClickListener onClickListener){
        View views = null;
        try {
            views = LayoutInflater.from(context).inflate(R.layout.view_mine_item, null);
            LinearLayout line_view_bg = views.findViewById(R.id.line_view_bg);
            TextView tv_view_name = views.findViewById(R.id.tv_view_name);
            ImageView iv_view_img = views.findViewById(R.id.iv_view_img);
            iv_view_img.setImageResource(rid);
            tv_view_name.setText(name);
            line_view_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onClickListener != null){
                        onClickListener.onClick();
                    }
                }
            });
            // This lookup comes after the listener is wired, so if it fails the returned row
            // already handles clicks but is not in layout.
            TextView tv_view_content = views.findViewById(R.id.tv_view_content);
            // Set without a check, so a null content shows an empty field.
            tv_view_content.setText(content);
            layout.addView(views);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return views;
    }

    /**
     * Returns the content TextView, not the row, so the caller can update the value shown later.
     * The result is null if anything threw before the content view was found.
     */
    @SuppressLint("ResourceType")
    public TextView addSetOneView(LinearLayout layout, @DrawableRes int rid, String name, String content, OnClickListener onClickListener) {
        TextView tv_view_content = null;
        try {
            // Only the returned TextView escapes this method, so the row itself can be reached
            // later only through the TextView's parent chain or through layout.
            View views = LayoutInflater.from(context).inflate(R.layout.view_setone_item, null);
            LinearLayout line_view_bg = views.findViewById(R.id.line_view_bg);
            TextView tv_view_name = views.findViewById(R.id.tv_view_name);
            ImageView iv_view_img = views.findViewById(R.id.iv_view_img);
            // 0 is never a valid resource id, so rid <= 0 means no icon. GONE frees the icon's
            // space in the row.
            if (rid>0) {
                iv_view_img.setVisibility(View.VISIBLE);
                iv_view_img.setImageResource(rid);
            }else {
                iv_view_img.setVisibility(View.GONE);
            }
            tv_view_name.setText(name);
            line_view_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onClickListener != null){
                        onClickListener.onClick();
                    }
                }
            });
            // Assigned before setText and addView, so a later exception returns a TextView whose
            // row was never added to layout.
            tv_view_content = views.findViewById(R.id.tv_view_content);
            // Empty or null content leaves the text defined in the layout.
            if(!TextUtils.isEmpty(content)) {
                tv_view_content.setText(content);
            }
            // The returned TextView stays bound to this added row, so a later setText on it
            // changes the visible text.
            layout.addView(views);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tv_view_content;
    }


    /**
     * Same flow as the first addMineView but on view_userprofilex_item, whose name and image use
     * the tv_user_item_name and iv_user_item_img ids.
     */
    @SuppressLint("ResourceType")
    public View addUserView(LinearLayout layout, @DrawableRes int rid, String name, OnClickListener onClickListener) {
        View views = null;
        try {
            views = LayoutInflater.from(context).inflate(R.layout.view_userprofilex_item, null);
            LinearLayout line_view_bg = views.findViewById(R.id.line_view_bg);
            TextView tv_user_item_name = views.findViewById(R.id.tv_user_item_name);
            ImageView iv_user_item_img = views.findViewById(R.id.iv_user_item_img);
            // Unlike addSetOneView, rid <= 0 keeps the layout's own image visible instead of
            // hiding it.
            if (rid>0)
                iv_user_item_img.setImageResource(rid);
            tv_user_item_name.setText(name);
            line_view_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onClickListener != null){
                        onClickListener.onClick();
                    }
                }
            });

            // Returns the whole row, which still holds any image the layout supplied when rid <=
            // 0.
            layout.addView(views);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return views;
    }

    /**
     * Group rows have no icon argument, and their name and content live under the
     * tv_groupview_name and tv_groupview_content ids.
     */
    @SuppressLint("ResourceType")
    public TextView addGroupView(LinearLayout layout, String name, String content, OnClickListener onClickListener) {
        TextView tv_view_content = null;
        try {
            View views = LayoutInflater.from(context).inflate(R.layout.view_groupdetails_item, null);
            LinearLayout line_view_bg = views.findViewById(R.id.line_view_bg);
             TextView tv_view_name = views.findViewById(R.id.tv_groupview_name);
             tv_view_content = views.findViewById(R.id.tv_groupview_content);
             tv_view_name.setText(name);
             // As in addSetOneView, null or empty content keeps the layout's text, so the caller
             // can fill the returned TextView later.
             if(!TextUtils.isEmpty(content)) {
                 tv_view_content.setText(content);
             }
            line_view_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onClickListener != null){
                        onClickListener.onClick();
                    }
                }
            });
            layout.addView(views);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tv_view_content;
    }

    /**
     * Identical to addGroupView except for the view_groupus_item layout it inflates.
     */
    @SuppressLint("ResourceType")
    public TextView addGroupUsView(LinearLayout layout, String name, String content, OnClickListener onClickListener) {
        // Stays null if inflation or the content lookup throws.
        TextView tv_view_content = null;
        try {
            View views = LayoutInflater.from(context).inflate(R.layout.view_groupus_item, null);
            LinearLayout line_view_bg = views.findViewById(R.id.line_view_bg);
            TextView tv_view_name = views.findViewById(R.id.tv_groupview_name);
            tv_view_content = views.findViewById(R.id.tv_groupview_content);
            tv_view_name.setText(name);
            if(!TextUtils.isEmpty(content)) {
                tv_view_content.setText(content);
            }
            line_view_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onClickListener != null){
                        onClickListener.onClick();
                    }
                }
            });
            layout.addView(views);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tv_view_content;
    }
    /**
     * Sets no click listener, so clickability comes only from the layout.
     */
    public TextView addGroupUsViewNo(LinearLayout layout, String name, String content) {
        TextView tv_view_content = null;
        try {
            // Uses its own view_groupusn_item layout with the same name and content ids as the
            // other group rows.
            View views = LayoutInflater.from(context).inflate(R.layout.view_groupusn_item, null);
            LinearLayout line_view_bg = views.findViewById(R.id.line_view_bg);
            TextView tv_view_name = views.findViewById(R.id.tv_groupview_name);
            tv_view_content = views.findViewById(R.id.tv_groupview_content);
            // Null or empty content leaves the layout's text in place.
            tv_view_name.setText(name);
            if(!TextUtils.isEmpty(content)) {
                tv_view_content.setText(content);
            }
            layout.addView(views);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tv_view_content;
    }

    /**
     * Same steps as addUserView, with rid <= 0 keeping the layout's image, but it inflates
     * view_groupustwo_item.
     */
    @SuppressLint("ResourceType")
    public View addGroupUsTwoView(LinearLayout layout, @DrawableRes int rid, String name, OnClickListener onClickListener) {
        View views = null;
        try {
            views = LayoutInflater.from(context).inflate(R.layout.view_groupustwo_item, null);
            LinearLayout line_view_bg = views.findViewById(R.id.line_view_bg);
            TextView tv_user_item_name = views.findViewById(R.id.tv_user_item_name);
            ImageView iv_user_item_img = views.findViewById(R.id.iv_user_item_img);
            if (rid>0)
                iv_user_item_img.setImageResource(rid);
            tv_user_item_name.setText(name);
            line_view_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onClickListener != null){
                        onClickListener.onClick();
                    }
                }
            });

            // The row returned here is the inflated root, and a caller can find other child views
            // in it by id.
            layout.addView(views);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return views;
    }

    /**
     * The callback has no arguments, so each row needs its own listener instance to tell rows
     * apart.
     */
    public interface OnClickListener{
        /**
         * Called from View.OnClickListener.onClick, so it runs on the UI thread and must not
         * block.
         */
        public void onClick();
    }
}
