/*
 * Models a response about a single group member, with a string status code and one DataBean. The
 * member fields arrive as strings. Boolean accessors turn the "1" flags for administrator, manager
 * and shield into true, and treat anything else, including null or empty, as false.
 * getGroupnickname picks a display name by priority, and getIsfriend maps the integer friend value
 * to a boolean.
 */
package com.talnoria.jpzclim.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class GroupUserBean implements Serializable {

  /**
   * The status code is a string here, defaulting to empty, whereas the member-list response uses
   * an int.
   */
  private String code= "";
  private String message;
  private DataBean data=null;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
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

  public static class DataBean implements Serializable {
    private String create_time;
    private String group_id;
    private String user_id;
    private String is_administrator;
    private String is_manager;
    private String portrait;
    private String groupuser_id;
    private String group_user_nickname;
    private String is_shield;
    private String user_name="";
    private String friend_name="";
    private String inv_name="";
    private String id_card;

    /**
     * Defaults to -1, so an absent value reads as not a friend. getIsfriend is true only for
     * exactly 1; 0, -1 or 2 all give false.
     */
    private int is_friend=-1;
    public boolean getIsfriend(){
      boolean isfriend=false;
      if (is_friend==1){
        isfriend=true;
      }
      return isfriend;
    }

    /**
     * Prefers friend_name, then group_user_nickname, then user_name. If all three are empty it
     * falls back to group_user_nickname, so the result can be "" or null. Example: friend_name ""
     * and group_user_nickname "Ann" gives "Ann".
     */
    public String getGroupnickname(){
      return !TextUtils.isEmpty(friend_name)?friend_name:
          !TextUtils.isEmpty(group_user_nickname)?group_user_nickname:
              !TextUtils.isEmpty(user_name)?user_name:group_user_nickname;
    }
    public String getInv_name() {
      return inv_name;
    }

    public void setInv_name(String inv_name) {
      this.inv_name = inv_name;
    }

    public String getUser_name() {
      return user_name;
    }

    public void setUser_name(String user_name) {
      this.user_name = user_name;
    }

    public String getFriend_name() {
      return friend_name;
    }

    public void setFriend_name(String friend_name) {
      this.friend_name = friend_name;
    }

    /**
     * Adds the fixed prefix only when id_card has text; otherwise it returns id_card unchanged.
     * That value may be null, because this field has no default.
     */
    public String getIdcard() {
      if (!TextUtils.isEmpty(id_card)){
        return "畅撩号:"+id_card;
      }
      return id_card;
    }

    public String getId_card() {
      return id_card;
    }

    public void setId_card(String id_card) {
      this.id_card = id_card;
    }


    public int getIs_friend() {
      return is_friend;
    }

    public void setIs_friend(int is_friend) {
      this.is_friend = is_friend;
    }


    /**
     * True only for the exact string "1". Null, empty, "0", "true" or " 1" all give false.
     */
    public boolean getIsshield(){
      boolean isshield=false;
      if (!TextUtils.isEmpty(is_shield)){
        if ("1".equals(is_shield)){
          isshield=true;
        }
      }
      return isshield;
    }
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

    public String getIs_administrator() {
      return is_administrator;
    }

    public void setIs_administrator(String is_administrator) {
      this.is_administrator = is_administrator;
    }

    public String getPortrait() {
      return portrait;
    }

    public void setPortrait(String portrait) {
      this.portrait = portrait;
    }

    public String getIs_manager() {
      return is_manager;
    }

    public void setIs_manager(String is_manager) {
      this.is_manager = is_manager;
    }

    public String getGroupuser_id() {
      return groupuser_id;
    }

    public void setGroupuser_id(String groupuser_id) {
      this.groupuser_id = groupuser_id;
    }

    public String getGroup_user_nickname() {
      return group_user_nickname;
    }

    public void setGroup_user_nickname(String group_user_nickname) {
      this.group_user_nickname = group_user_nickname;
    }

    public String getIs_shield() {
      return is_shield;
    }

    public void setIs_shield(String is_shield) {
      this.is_shield = is_shield;
    }
    /**
     * Applies the same rule to is_administrator: only "1" counts as admin.
     */
    public boolean getIs_admin(){
      boolean isadmin=false;
      if (!TextUtils.isEmpty(is_administrator)){
        if ("1".equals(is_administrator)){
          isadmin=true;
        }
      }
      return isadmin;
    }


    /**
     * Applies the same rule to is_manager. Admin and manager are read independently, so both can
     * be true at once.
     */
    public boolean getIsmanager(){
      boolean ismanager=false;
      if (!TextUtils.isEmpty(is_manager)){
        if ("1".equals(is_manager)){
          ismanager=true;
        }
      }
      return ismanager;
    }

  }
}
