// Stand-in for the chat SDK's com.hyphenate.chat.EMGroupManager: the groups of the logged-in user
// (kept in memory, loaded from the stub chat server at login and refreshed while polling), admin
// changes, and answers to group invitations and applications.
package com.hyphenate.chat;

import com.hyphenate.EMMultiDeviceListener;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMGroupManager {
    private final EMClient client;
    private final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    /** Makes sure the groups of the logged-in user are loaded (they come from the server at login). */
    public void loadAllGroups() {
        client.ensureLoaded();
    }

    public synchronized EMGroup getGroup(String groupId) {
        return groupId == null ? null : groups.get(groupId);
    }

    public void addGroupAdmin(String groupId, String admin) throws HyphenateException {
        changeAdmin(groupId, admin, true);
    }

    public void removeGroupAdmin(String groupId, String admin) throws HyphenateException {
        changeAdmin(groupId, admin, false);
    }

    private void changeAdmin(String groupId, String admin, boolean add) throws HyphenateException {
        put(client.call("/im/group/admin", json("groupId", groupId, "username", admin, "add", add)));
    }

    /** Lets username (who applied) into groupId; the caller must be the owner or an admin. */
    public void acceptApplication(String username, String groupId) throws HyphenateException {
        put(client.call("/im/group/application", json("groupId", groupId, "username", username, "accept", true)));
    }

    public void declineApplication(String username, String groupId, String reason) throws HyphenateException {
        client.call("/im/group/application", json("groupId", groupId, "username", username, "accept", false)
                .with("reason", reason));
    }

    /** Joins groupId on inviter's invitation. */
    public EMGroup acceptInvitation(String groupId, String inviter) throws HyphenateException {
        return put(client.call("/im/group/invitation", json("groupId", groupId, "inviter", inviter, "accept", true)));
    }

    public void declineInvitation(String groupId, String inviter, String reason) throws HyphenateException {
        client.call("/im/group/invitation", json("groupId", groupId, "inviter", inviter, "accept", false)
                .with("reason", reason));
    }

    private synchronized EMGroup put(Object data) {
        if (!(data instanceof JSONObject)) return null;
        EMGroup g = new EMGroup((JSONObject) data);
        groups.put(g.getGroupId(), g);
        return g;
    }

    // ------------------------------------------------------------------ state from the server

    synchronized void clear() {
        groups.clear();
    }

    /** Replaces the group list; returns {event, groupId} for each group the user is no longer in. */
    synchronized List<Object[]> replace(JSONArray list) {
        Map<String, EMGroup> old = new LinkedHashMap<String, EMGroup>(groups);
        groups.clear();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject j = list.optJSONObject(i);
                if (j == null) continue;
                EMGroup g = new EMGroup(j);
                groups.put(g.getGroupId(), g);
            }
        }
        List<Object[]> gone = new ArrayList<Object[]>();
        for (EMGroup g : old.values()) {
            if (!groups.containsKey(g.getGroupId())) {
                gone.add(new Object[]{EMMultiDeviceListener.GROUP_LEAVE, g.getGroupId()});
            }
        }
        return gone;
    }

    private static EMJson json(Object... kv) {
        return EMJson.of(kv);
    }
}
