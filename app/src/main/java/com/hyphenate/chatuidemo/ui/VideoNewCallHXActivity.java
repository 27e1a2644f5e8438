package com.hyphenate.chatuidemo.ui;

/**
 * Video call with the user in "username" ("isComingCall" true when the peer called).
 */
public class VideoNewCallHXActivity extends NewCallHXActivity {
    @Override
    protected boolean isVideo() {
        return true;
    }
}
