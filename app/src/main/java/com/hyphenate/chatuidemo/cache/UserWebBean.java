package com.hyphenate.chatuidemo.cache;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Answer of requestgetUserInfo / requestgetUserIdInfo: a user's public profile and how they stand
 * to the viewer.
 */
public class UserWebBean implements Serializable {

    private int code;
    private String message;
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private String user_id = "";
        private String user_name = "";
        private String portrait = "";
        private String id_card = "";
        /** 1 = a friend of the viewer. */
        private int is_friend;
        /** 1 = starred by the viewer. */
        private int is_star;

        public String getUser_id() {
            return user_id;
        }

        public String getUser_name() {
            return user_name;
        }

        public String getPortrait() {
            return portrait;
        }

        /**
         * Display form with the label; "" when there is no account number.
         */
        public String getIdcard() {
            return !TextUtils.isEmpty(id_card) ? "畅撩号:" + id_card : "";
        }

        public boolean IsFriend() {
            return is_friend == 1;
        }

        public boolean IsStar() {
            return is_star == 1;
        }
    }
}
