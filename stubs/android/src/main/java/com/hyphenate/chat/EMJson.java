// Part of the chat SDK stand-in (no counterpart in the SDK's API): a JSONObject for building
// request bodies to the stub chat server without checked exceptions.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

class EMJson extends JSONObject {

    static EMJson of(Object... keysAndValues) {
        EMJson j = new EMJson();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) j.with((String) keysAndValues[i], keysAndValues[i + 1]);
        return j;
    }

    EMJson with(String key, Object value) {
        try {
            put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
