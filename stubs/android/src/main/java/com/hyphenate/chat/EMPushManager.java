// Stand-in for the chat SDK's com.hyphenate.chat.EMPushManager: stores the nickname the chat server
// shows in push notices for the logged-in user.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;


public class EMPushManager {
    private final EMClient client;

    EMPushManager(EMClient client) {
        this.client = client;
    }

    /** Blocks on the chat server; true when it stored the nickname. */
    public boolean updatePushNickname(String nickname) {
        if (nickname == null || nickname.isEmpty()) return false;
        try {
            client.call("/im/nick", EMJson.of("nick", nickname));
            return true;
        } catch (HyphenateException e) {
            EMLog.e("EMPushManager", "updatePushNickname: " + e.getMessage());
            return false;
        }
    }
}
