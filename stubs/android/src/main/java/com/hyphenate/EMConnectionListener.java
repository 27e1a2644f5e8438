// Stand-in for the chat SDK's com.hyphenate.EMConnectionListener: told when the client reaches
// the chat server and when it loses it (error is an EMError code).
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
