// Stand-in for the chat SDK's com.hyphenate.chat.EMGroup: a group the logged-in user belongs to, as
// the stub chat server reports it (the groups are the ones the app backend creates).
package com.hyphenate.chat;

import org.json.JSONObject;

public class EMGroup {
    private final String groupId;

    EMGroup(JSONObject j) {
        groupId = j.optString("id");
    }

    public String getGroupId() {
        return groupId;
    }
}
