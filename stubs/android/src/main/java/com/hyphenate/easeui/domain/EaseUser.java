// Stand-in for the chat UI kit's EaseUser: a chat user as the kit shows it (IM id, nickname, avatar).
package com.hyphenate.easeui.domain;

/**
 * A user of the chat service as the screens show him: the IM id, and the nickname and avatar
 * (URL or drawable resource id as text) that the app's user profile provider fills in.
 */
public class EaseUser {
    private final String username;
    private String nickname;
    private String avatar;

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /** The nickname as set; null while none is known. */
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public String toString() {
        return nickname != null && nickname.length() > 0 ? nickname : username;
    }
}
