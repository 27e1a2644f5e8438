// Stand-in for the chat SDK's com.hyphenate.EMContactListener: contact list changes and friend
// requests seen by the chat server.
package com.hyphenate;

public interface EMContactListener {
    void onContactAdded(String username);

    void onContactDeleted(String username);

    void onContactInvited(String username, String reason);

    void onFriendRequestAccepted(String username);

    void onFriendRequestDeclined(String username);
}
