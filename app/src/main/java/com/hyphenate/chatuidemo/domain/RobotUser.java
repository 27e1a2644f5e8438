package com.hyphenate.chatuidemo.domain;

/**
 * A robot account of the chat service (a row of the local "robots" table, see UserDao). The chat
 * screen treats chats with robots differently (DemoHelper.getRobotList()).
 */
public class RobotUser {
    private final String username;

    public RobotUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
