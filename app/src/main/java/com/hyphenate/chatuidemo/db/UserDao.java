/*
 * Turns the raw contact columns kept by DemoDBManager into EaseUser objects and back, and passes
 * robot lookups straight through. Each call goes to the database, so the returned maps are fresh
 * copies that are not kept in sync with later changes.
 */
package com.hyphenate.chatuidemo.db;

import android.content.Context;

import com.hyphenate.chatuidemo.domain.RobotUser;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Local contacts (and robots) of the current user, in the current user's database.
 */
public class UserDao {

    public UserDao(Context context) {
    }

    public Map<String, EaseUser> getContactList() {
        Map<String, EaseUser> users = new HashMap<>();
        // The username key becomes the EaseUser's name, value [0] becomes the nickname and value
        // [1] the avatar.
        for (Map.Entry<String, String[]> e : DemoDBManager.getInstance().getContactList().entrySet()) {
            EaseUser user = new EaseUser(e.getKey());
            user.setNickname(e.getValue()[0]);
            user.setAvatar(e.getValue()[1]);
            users.put(e.getKey(), user);
        }
        return users;
    }

    public void saveContact(EaseUser user) {
        // Saving a username that already exists replaces its nickname and avatar.
        DemoDBManager.getInstance().saveContact(user.getUsername(), user.getNickname(), user.getAvatar());
    }

    public void deleteContact(String username) {
        DemoDBManager.getInstance().deleteContact(username);
    }

    public Map<String, RobotUser> getRobotUser() {
        return DemoDBManager.getInstance().getRobotList();
    }
}
