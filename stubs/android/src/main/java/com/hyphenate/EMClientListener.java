// Stand-in for the chat SDK's com.hyphenate.EMClientListener (local store migration notice).
package com.hyphenate;

public interface EMClientListener {
    void onMigrate2x(boolean success);
}
