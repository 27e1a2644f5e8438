// Stand-in for the chat SDK's com.hyphenate.chat.EMGroup: a group the user belongs to, as the stub
// chat server reports it (the groups are the ones the app backend creates).
package com.hyphenate.chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMGroup {
    private final String groupId;
    private final String groupName;
    private final String owner;
    private final List<String> admins;
    private final List<String> allMembers;
    private final boolean allMuted;
    private final List<String> muted;

    EMGroup(JSONObject j) {
        groupId = j.optString("id");
        groupName = j.optString("name");
        owner = j.optString("owner");
        admins = strings(j.optJSONArray("admins"));
        allMembers = strings(j.optJSONArray("members"));
        allMuted = j.optBoolean("muteAll", false);
        muted = strings(j.optJSONArray("muted"));
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<String>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return Collections.unmodifiableList(out);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getAdminList() {
        return admins;
    }

    /** Members other than the owner and the admins. */
    public List<String> getMembers() {
        List<String> out = new ArrayList<String>();
        for (String m : allMembers) if (!m.equals(owner) && !admins.contains(m)) out.add(m);
        return out;
    }

    /** Everyone in the group, owner and admins included. */
    public int getMemberCount() {
        return allMembers.size();
    }

    public boolean isAllMemberMuted() {
        return allMuted;
    }

    public List<String> getMuteList() {
        return muted;
    }

    boolean hasMember(String user) {
        return allMembers.contains(user);
    }

    @Override
    public String toString() {
        return groupName;
    }
}
