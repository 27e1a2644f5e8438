/*
 * Holds one server reply about a group: a status code, a message and a DataBean with the group's
 * fields, with FocusBean entries nested in that data. Flags in DataBean are kept in their raw form
 * and paired with boolean getters. Those getters read a value of 1, or the string "1", as true and
 * everything else as false. Numeric flags start at -1 and text fields at an empty string until a
 * setter runs, so an unset flag reads as false. GroupListManager reads the group id, name,
 * portrait and type from DataBean to refresh its cache.
 */
package com.hyphenate.chatuidemo.cache;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class GroupWebBean implements Serializable {

    private int code;
    private String message;
    /**
     * Stays null until setData is called, so readers must check getData for null.
     */
    private DataBean data = null;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Holds one group's details; each raw flag has a boolean view next to it.
     */
    public static class DataBean implements Serializable {

        private String create_time = "";
        private String group_id = "";
        private String group_name = "";
        /**
         * Kept as an int here, while GroupListManager stores it as text through String.valueOf.
         */
        private int group_type = -1;
        private String group_portrait = "";
        private String administrator_id = "";
        private int is_all_banned = -1;
        private int is_pingbi = -1;
        private String is_manager = "";
        private String is_admin = "";
        /**
         * Null by default, unlike the string fields, so getFocusList can return null.
         */
        private List<FocusBean> focusList = null;
        private String groupUserSum = "";
        private String myName = "";
        private int is_top = -1;//1置顶/0不置顶

        /**
         * Only 1 counts as pinned; 0 and the unset default -1 both give false.
         */
        public boolean getIstop() {
            boolean istop = false;
            if (this.is_top == 1) {
                istop = true;
            }
            return istop;
        }

        public int getIs_top() {
            return is_top;
        }

        public void setIs_top(int is_top) {
            this.is_top = is_top;
        }

        /**
         * True only for a group_type of 1; the -1 default and any other value give false.
         */
        public boolean getGrouptype() {
            boolean grouptype = false;
            if (this.group_type == 1) {
                grouptype = true;
            }
            return grouptype;
        }

        /**
         * True only when is_all_banned is exactly 1; the -1 default gives false.
         */
        public boolean getIsallbanned() {
            boolean isallbanned = false;
            if (this.is_all_banned == 1) {
                isallbanned = true;
            }
            return isallbanned;
        }

        /**
         * True only when is_pingbi is exactly 1; the -1 default gives false.
         */
        public boolean getIspingbi() {
            boolean ispingbi = false;
            if (this.is_pingbi == 1) {
                ispingbi = true;
            }
            return ispingbi;
        }

        public int getGroup_type() {
            return group_type;
        }

        public void setGroup_type(int group_type) {
            this.group_type = group_type;
        }

        public int getIs_all_banned() {
            return is_all_banned;
        }

        public void setIs_all_banned(int is_all_banned) {
            this.is_all_banned = is_all_banned;
        }

        public int getIs_pingbi() {
            return is_pingbi;
        }

        public void setIs_pingbi(int is_pingbi) {
            this.is_pingbi = is_pingbi;
        }

        public String getIs_manager() {
            return is_manager;
        }

        /**
         * Unlike the int flags, is_manager is text and must equal "1" exactly. "0", "" or null all
         * give false, and the TextUtils check stops early on empty or null.
         */
        public boolean getIsmanager() {
            boolean ismanager = false;
            if (!TextUtils.isEmpty(is_manager) && "1".equals(is_manager)) {
                ismanager = true;
            }
            return ismanager;
        }

        public void setIs_manager(String is_manager) {
            this.is_manager = is_manager;
        }

        /**
         * Uses the same string test as getIsmanager, applied to is_admin.
         */
        public boolean getIsadmin() {
            boolean isadmin = false;
            if (!TextUtils.isEmpty(is_admin) && "1".equals(is_admin)) {
                isadmin = true;
            }
            return isadmin;
        }

        public String getIs_admin() {
            return is_admin;
        }

        public void setIs_admin(String is_admin) {
            this.is_admin = is_admin;
        }

        public String getAdministrator_id() {
            return administrator_id;
        }

        public void setAdministrator_id(String administrator_id) {
            this.administrator_id = administrator_id;
        }

        public String getGroup_portrait() {
            return group_portrait;
        }

        public void setGroup_portrait(String group_portrait) {
            this.group_portrait = group_portrait;
        }

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public String getGroup_name() {
            return group_name;
        }

        public void setGroup_name(String group_name) {
            this.group_name = group_name;
        }

        public String getGroup_id() {
            return group_id;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public List<FocusBean> getFocusList() {
            return focusList;
        }

        public void setFocusList(List<FocusBean> focusList) {
            this.focusList = focusList;
        }

        public String getGroupUserSum() {
            return groupUserSum;
        }

        public void setGroupUserSum(String groupUserSum) {
            this.groupUserSum = groupUserSum;
        }

        public String getMyName() {
            return myName;
        }

        public void setMyName(String myName) {
            this.myName = myName;
        }
    }

    /**
     * One entry of focusList; every field is text and starts as an empty string.
     */
    public static class FocusBean implements Serializable {

        private String create_time = "";
        private String group_id = "";
        private String user_id = "";
        private String target_user_id = "";
        private String groupuserfocus_id = "";

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public String getGroup_id() {
            return group_id;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getTarget_user_id() {
            return target_user_id;
        }

        public void setTarget_user_id(String target_user_id) {
            this.target_user_id = target_user_id;
        }

        public String getGroupuserfocus_id() {
            return groupuserfocus_id;
        }

        public void setGroupuserfocus_id(String groupuserfocus_id) {
            this.groupuserfocus_id = groupuserfocus_id;
        }
    }

}
