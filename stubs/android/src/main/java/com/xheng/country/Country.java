// Stand-in for com.xheng.country.Country (private xheng library): a country or region with its
// international dialling code, as PickActivity hands it back in JSON form
// ({"code":86,"name":"China","locale":"CN","flag":<drawable id>}).
package com.xheng.country;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Country implements PyEntity {

    /** Dialling code, e.g. 86. */
    public final int code;
    /** Name in the user's language. */
    public final String name;
    /** ISO 3166 region code, e.g. "CN". */
    public final String locale;
    /** Drawable shown for the country: the app's "flag_<iso>" drawable if it has one, else a globe. */
    public final int flag;

    private String pinyin;

    public Country(int code, String name, String locale, int flag) {
        this.code = code;
        this.name = name;
        this.locale = locale;
        this.flag = flag;
    }

    @Override
    public String getPinyin() {
        if (pinyin == null) pinyin = Cn2Spell.getInstance().getSelling(name);
        return pinyin;
    }

    String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("code", code);
            o.put("name", name);
            o.put("locale", locale);
            o.put("flag", flag);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the JSON form that PickActivity returns in its "country" extra. */
    public static Country fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new Country(o.getInt("code"), o.getString("name"), o.optString("locale"),
                    o.optInt("flag"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a country: " + json, e);
        }
    }

    /** Every country of the shipped list (countries.txt), named in the current language. */
    static List<Country> loadAll(Context context) {
        List<Country> all = new ArrayList<>();
        Locale language = context.getResources().getConfiguration().locale;
        int globe = android.R.drawable.ic_menu_mapmode;
        try (InputStream in = Country.class.getResourceAsStream("countries.txt")) {
            if (in == null) throw new IllegalStateException("countries.txt is missing");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split(",");
                String iso = parts[0].trim();
                int code = Integer.parseInt(parts[1].trim());
                String name = new Locale("", iso).getDisplayCountry(language);
                int flag = context.getResources().getIdentifier("flag_" + iso.toLowerCase(Locale.ROOT),
                        "drawable", context.getPackageName());
                all.add(new Country(code, name, iso, flag != 0 ? flag : globe));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read countries.txt", e);
        }
        return all;
    }
}
