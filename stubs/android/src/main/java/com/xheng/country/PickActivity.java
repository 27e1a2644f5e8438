// Stand-in for com.xheng.country.PickActivity (private xheng library): a screen that lists the
// countries with their dialling codes, grouped by letter, with a search box and a SideBar.
// Picking one ends the screen with RESULT_OK and the country's JSON form in the extra "country"
// (read with Country.fromJson). The screen is built in code.
package com.xheng.country;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PickActivity extends Activity {

    private final List<Country> allCountries = new ArrayList<>();
    private final List<Country> shownCountries = new ArrayList<>();
    private CountryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allCountries.addAll(Country.loadAll(this));
        shownCountries.addAll(allCountries);
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this);
        back.setText("<");
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        back.setPadding((int) (16 * dp), 0, (int) (16 * dp), 0);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView title = new TextView(this);
        title.setText("选择国家和地区");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(Color.BLACK);
        bar.addView(title);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * dp)));

        final EditText search = new EditText(this);
        search.setHint("搜索");
        search.setSingleLine(true);
        root.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout body = new FrameLayout(this);
        final RecyclerView list = new RecyclerView(this);
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        list.setLayoutManager(manager);
        adapter = new CountryAdapter(shownCountries);
        list.setAdapter(adapter);
        body.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        final TextView bigLetter = new TextView(this);
        bigLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        bigLetter.setTextColor(Color.WHITE);
        bigLetter.setBackgroundColor(0x99000000);
        bigLetter.setGravity(Gravity.CENTER);
        bigLetter.setVisibility(View.GONE);
        body.addView(bigLetter, new FrameLayout.LayoutParams((int) (80 * dp), (int) (80 * dp), Gravity.CENTER));

        SideBar side = new SideBar(this);
        side.addIndex("#", side.indexes.size());
        side.setOnLetterChangeListener(new SideBar.OnLetterChangeListener() {
            @Override
            public void onLetterChange(String letter) {
                bigLetter.setVisibility(View.VISIBLE);
                bigLetter.setText(letter);
                int position = adapter.getLetterPosition(letter);
                if (position != -1) manager.scrollToPositionWithOffset(position, 0);
            }

            @Override
            public void onReset() {
                bigLetter.setVisibility(View.GONE);
            }
        });
        body.addView(side, new FrameLayout.LayoutParams((int) (24 * dp), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END));
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String q = s.toString().trim().toLowerCase(Locale.ROOT);
                shownCountries.clear();
                for (Country country : allCountries) {
                    if (q.isEmpty() || country.name.toLowerCase(Locale.ROOT).contains(q)
                            || country.getPinyin().contains(q) || String.valueOf(country.code).startsWith(q.replace("+", ""))) {
                        shownCountries.add(country);
                    }
                }
                adapter.update(shownCountries);
            }
        });
        setContentView(root);
    }

    private void pick(Country country) {
        setResult(RESULT_OK, new Intent().putExtra("country", country.toJson()));
        finish();
    }

    private class CountryAdapter extends PyAdapter<RecyclerView.ViewHolder> {

        CountryAdapter(List<? extends PyEntity> entities) {
            super(entities);
        }

        @Override
        public RecyclerView.ViewHolder onCreateLetterHolder(ViewGroup parent, int viewType) {
            float dp = getResources().getDisplayMetrics().density;
            TextView t = new TextView(PickActivity.this);
            t.setBackgroundColor(0xFFEEEEEE);
            t.setPadding((int) (16 * dp), (int) (4 * dp), 0, (int) (4 * dp));
            t.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new LetterHolder(t);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            return new CountryHolder();
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeadHolder(ViewGroup parent, int viewType) {
            throw new IllegalStateException("the country list has no head row");
        }

        @Override
        public void onBindHolder(RecyclerView.ViewHolder holder, PyEntity entity, int position) {
            final Country country = (Country) entity;
            CountryHolder h = (CountryHolder) holder;
            h.flag.setImageResource(country.flag);
            h.name.setText(country.name);
            h.code.setText("+" + country.code);
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pick(country);
                }
            });
        }

        @Override
        public void onBindLetterHolder(RecyclerView.ViewHolder holder, LetterEntity entity, int position) {
            ((LetterHolder) holder).textView.setText(entity.letter.toUpperCase());
        }
    }

    private class CountryHolder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView name;
        final TextView code;

        CountryHolder() {
            super(new LinearLayout(PickActivity.this));
            float dp = getResources().getDisplayMetrics().density;
            LinearLayout row = (LinearLayout) itemView;
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding((int) (16 * dp), (int) (10 * dp), (int) (32 * dp), (int) (10 * dp));
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            flag = new ImageView(PickActivity.this);
            row.addView(flag, new LinearLayout.LayoutParams((int) (28 * dp), (int) (20 * dp)));
            name = new TextView(PickActivity.this);
            name.setTextColor(Color.BLACK);
            name.setPadding((int) (12 * dp), 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            code = new TextView(PickActivity.this);
            row.addView(code);
        }
    }
}
