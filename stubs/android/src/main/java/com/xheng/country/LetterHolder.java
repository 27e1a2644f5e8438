// Stand-in for com.xheng.country.LetterHolder (private xheng library): the row holder of a
// letter heading in a PyAdapter list; textView is the row itself when it is a TextView, else the
// first TextView inside it.
package com.xheng.country;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LetterHolder extends RecyclerView.ViewHolder {

    public final TextView textView;

    public LetterHolder(View itemView) {
        super(itemView);
        textView = findText(itemView);
    }

    private static TextView findText(View v) {
        if (v instanceof TextView) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}
