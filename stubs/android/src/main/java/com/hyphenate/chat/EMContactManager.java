// Stand-in for the chat SDK's com.hyphenate.chat.EMContactManager: the logged-in user's contacts and
// pending friend requests as the stub chat server reports them (the friendships are the app
// backend's), friend requests and answers to them, deleting and blacklisting, and the contact listeners.
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMContactManager {
    private final EMClient client;
    final CopyOnWriteArrayList<EMContactListener> listeners = new CopyOnWriteArrayList<EMContactListener>();
    private final Set<String> contacts = new LinkedHashSet<String>();
    private final Map<String, String> requests = new LinkedHashMap<String, String>();

    EMContactManager(EMClient client) {
        this.client = client;
    }

    public void setContactListener(EMContactListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    /** Sends username a friend request with reason; username hears of it (onContactInvited). */
    public void addContact(String username, String reason) throws HyphenateException {
        client.call("/im/contact/add", EMJson.of("username", username, "reason", reason));
    }

    /** Accepts username's friend request; both become contacts. */
    public void acceptInvitation(String username) throws HyphenateException {
        client.call("/im/contact/accept", EMJson.of("username", username));
        synchronized (this) {
            requests.remove(username);
        }
    }

    public void declineInvitation(String username) throws HyphenateException {
        client.call("/im/contact/decline", EMJson.of("username", username));
        synchronized (this) {
            requests.remove(username);
        }
    }

    /** Ends the friendship on the server and drops the conversation with username. */
    public void deleteContact(String username) throws HyphenateException {
        client.call("/im/contact/delete", EMJson.of("username", username));
        synchronized (this) {
            contacts.remove(username);
        }
        client.chatManager().deleteConversation(username, true);
    }

    /** Stops messages from username reaching this user (both: also this user's to username). */
    public void addUserToBlackList(String username, boolean both) throws HyphenateException {
        client.call("/im/contact/block", EMJson.of("username", username, "both", both));
    }

    // ------------------------------------------------------------------ state from the server

    synchronized void clear() {
        contacts.clear();
        requests.clear();
    }

    /**
     * Takes the server's lists. Returns the listener calls the change implies (added, deleted,
     * invited) as {kind, username, reason}; when "quiet" (the first load after login), only the
     * requests from the users in invites (those the server had not yet handed to this user).
     */
    synchronized List<String[]> replace(JSONArray contactList, JSONArray requestList, boolean quiet, JSONArray invites) {
        List<String[]> events = new ArrayList<String[]>();
        Set<String> now = new LinkedHashSet<String>();
        if (contactList != null) for (int i = 0; i < contactList.length(); i++) now.add(contactList.optString(i));
        for (String u : now) if (!contacts.contains(u)) events.add(new String[]{"added", u, null});
        for (String u : contacts) if (!now.contains(u)) events.add(new String[]{"deleted", u, null});
        contacts.clear();
        contacts.addAll(now);
        Map<String, String> req = new LinkedHashMap<String, String>();
        if (requestList != null) {
            for (int i = 0; i < requestList.length(); i++) {
                JSONObject r = requestList.optJSONObject(i);
                if (r != null) req.put(r.optString("from"), r.optString("reason"));
            }
        }
        for (Map.Entry<String, String> e : req.entrySet()) {
            if (!requests.containsKey(e.getKey())) events.add(new String[]{"invited", e.getKey(), e.getValue()});
        }
        requests.clear();
        requests.putAll(req);
        if (quiet) {
            Set<String> unseen = new HashSet<String>();
            for (int i = 0; invites != null && i < invites.length(); i++) unseen.add(invites.optString(i));
            for (Iterator<String[]> it = events.iterator(); it.hasNext(); ) {
                String[] e = it.next();
                if (!"invited".equals(e[0]) || !unseen.contains(e[1])) it.remove();
            }
        }
        return events;
    }
}
