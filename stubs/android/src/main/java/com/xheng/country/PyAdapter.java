// Stand-in for com.xheng.country.PyAdapter (private xheng library): a RecyclerView adapter that
// sorts its entities by spelling and puts a letter heading (LetterEntity) before each group.
// The group letter is the upper-cased first letter of getPinyin(); "☆" (starred) is its own group
// and comes first; anything else that does not start with a letter goes to "#", last.
// A subclass that overrides onBindHeadHolder gets one head row at the top (position 0), made by
// onCreateHeadHolder; the others get none.
// onBindHolder is given the entity's place in the list handed in (headings and head row not
// counted), which its callers use as an index into that list.
package com.xheng.country;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public abstract class PyAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final int TYPE_HEAD = 0;
    private static final int TYPE_LETTER = 1;
    private static final int TYPE_ENTITY = 2;
    private static final String STAR = "☆";
    private static final String OTHER = "#";

    /** Head row (if any), letter headings and entities, in display order. */
    private final List<PyEntity> rows = new ArrayList<>();
    /** For each row, the place of its entity in the list handed in; -1 for the head and headings. */
    private final List<Integer> places = new ArrayList<>();
    private final boolean hasHead;

    public PyAdapter(List<? extends PyEntity> entities) {
        boolean head;
        try {
            head = getClass().getMethod("onBindHeadHolder", RecyclerView.ViewHolder.class, int.class)
                    .getDeclaringClass() != PyAdapter.class;
        } catch (NoSuchMethodException e) {
            head = false;
        }
        hasHead = head;
        build(entities);
    }

    /** Replaces the list with the given entities, sorted and grouped again. */
    public void update(List<? extends PyEntity> entities) {
        build(entities);
        notifyDataSetChanged();
    }

    private void build(List<? extends PyEntity> entities) {
        rows.clear();
        places.clear();
        if (hasHead) add(null, -1);
        if (entities == null) return;
        List<Integer> sorted = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) sorted.add(i);
        Collections.sort(sorted, new Comparator<Integer>() {
            @Override
            public int compare(Integer i, Integer j) {
                PyEntity a = entities.get(i), b = entities.get(j);
                int byLetter = letterRank(letterOf(a)) - letterRank(letterOf(b));
                if (byLetter != 0) return byLetter;
                int byLetterText = letterOf(a).compareTo(letterOf(b));
                if (byLetterText != 0) return byLetterText;
                return spelling(a).compareTo(spelling(b));
            }
        });
        String current = null;
        for (int i : sorted) {
            PyEntity e = entities.get(i);
            String letter = letterOf(e);
            if (!letter.equals(current)) {
                add(new LetterEntity(letter), -1);
                current = letter;
            }
            add(e, i);
        }
    }

    private void add(PyEntity row, int place) {
        rows.add(row);
        places.add(place);
    }

    private static String spelling(PyEntity e) {
        String p = e == null ? null : e.getPinyin();
        return p == null ? "" : p.toLowerCase(Locale.ROOT);
    }

    private static String letterOf(PyEntity e) {
        String p = spelling(e);
        if (p.isEmpty()) return OTHER;
        if (p.startsWith(STAR)) return STAR;
        char c = p.charAt(0);
        if (c >= 'a' && c <= 'z') return String.valueOf(Character.toUpperCase(c));
        return OTHER;
    }

    private static int letterRank(String letter) {
        if (STAR.equals(letter)) return 0;
        if (OTHER.equals(letter)) return 2;
        return 1;
    }

    /** Adapter position of the heading for letter (any case), or -1 when no entity has it. */
    public int getLetterPosition(String letter) {
        if (letter == null) return -1;
        for (int i = 0; i < rows.size(); i++) {
            PyEntity row = rows.get(i);
            if (row instanceof LetterEntity && ((LetterEntity) row).letter.equalsIgnoreCase(letter)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        PyEntity row = rows.get(position);
        if (row == null) return TYPE_HEAD;
        if (row instanceof LetterEntity) return TYPE_LETTER;
        return TYPE_ENTITY;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEAD) return onCreateHeadHolder(parent, viewType);
        if (viewType == TYPE_LETTER) return onCreateLetterHolder(parent, viewType);
        return onCreateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        PyEntity row = rows.get(position);
        if (row == null) {
            onBindHeadHolder(holder, position);
        } else if (row instanceof LetterEntity) {
            onBindLetterHolder(holder, (LetterEntity) row, position);
        } else {
            onBindHolder(holder, row, places.get(position));
        }
    }

    public abstract VH onCreateLetterHolder(ViewGroup parent, int viewType);

    public abstract VH onCreateHolder(ViewGroup parent, int viewType);

    public abstract VH onCreateHeadHolder(ViewGroup parent, int viewType);

    public abstract void onBindHolder(VH holder, PyEntity entity, int position);

    public abstract void onBindLetterHolder(VH holder, LetterEntity entity, int position);

    /** Binds the head row; only called for subclasses that override it (they have a head row). */
    public void onBindHeadHolder(VH holder, int position) {
    }

    /** A letter heading row. */
    public static class LetterEntity implements PyEntity {
        public final String letter;

        public LetterEntity(String letter) {
            this.letter = letter;
        }

        @Override
        public String getPinyin() {
            return letter.toLowerCase(Locale.ROOT);
        }
    }
}
