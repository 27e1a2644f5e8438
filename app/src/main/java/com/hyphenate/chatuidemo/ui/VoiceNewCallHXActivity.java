package com.hyphenate.chatuidemo.ui;

/**
 * Voice call with the user in "username" ("isComingCall" true when the peer called).
 */
public class VoiceNewCallHXActivity extends NewCallHXActivity {
    @Override
    protected boolean isVideo() {
        return false;
    }
}
