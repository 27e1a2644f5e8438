/*
 * Models a response that lists group members. Each DataBean has the same member fields as the
 * single-member response, but with empty-string defaults, so most getters return "" rather than
 * null when a field is absent; create_time is the exception. The bean derives several display
 * strings: a prefixed id card or "", a display name chosen by priority, a mention name that skips
 * friend_name, and a lazily computed initial letter via ToolsUtils. String flags become true only
 * when they equal "1".
 */
package com.talnoria.jpzclim.bean;

import android.text.TextUtils;

import com.talnoria.jpzclim.utils.ToolsUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupUserListBean implements Serializable {

  private int code;
  private String message;
  /**
   * Null until set, so callers iterating the list must handle a response that has no list.
   */
  private ArrayList<DataBean> data=null;

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public ArrayList<DataBean> getData() {
    return data;
  }

  public void setData(ArrayList<DataBean> data) {
    this.data = data;
  }

  public static class DataBean implements Serializable {

    private String create_time;
    private String group_id="";
    private String user_id="";
    private String is_administrator="";
    private String is_manager="";
    private String portrait="";
    private String groupuser_id="";
    private String group_user_nickname="";
    private String id_card="";
    /**
     * Public UI flag, false by default, with no accessors.
     */
    public boolean uitype=false;

    private String user_name="";
    private String friend_name="";

    private String is_shield="";

    /**
     * An empty id_card gives "" rather than the bare prefix; for example, "42" gives the prefix
     * followed by "42".
     */
    public String getIdcard() {
      return !TextUtils.isEmpty(id_card)?"畅撩号:"+id_card:"";
    }

    public String getId_card() {
      return id_card;
    }

    public void setId_card(String id_card) {
      this.id_card = id_card;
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
     * Only the exact string "1" yields true; the empty default and any other value give false.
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
    public String getIs_shield() {
      return is_shield;
    }

    public void setIs_shield(String is_shield) {
      this.is_shield = is_shield;
    }

    public String getIs_manager() {
      return is_manager;
    }

    public void setIs_manager(String is_manager) {
      this.is_manager = is_manager;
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

    public boolean getIs_admin(){
      boolean isadmin=false;
      if (!TextUtils.isEmpty(is_administrator)){
        if ("1".equals(is_administrator)){
          isadmin=true;
        }
      }
      return isadmin;
    }
    public boolean getIsmanager(){
      boolean ismanager=false;
      if (!TextUtils.isEmpty(is_manager)){
        if ("1".equals(is_manager)){
          ismanager=true;
        }
      }
      return ismanager;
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

    public String getGroupuser_id() {
      return groupuser_id;
    }

    public void setGroupuser_id(String groupuser_id) {
      this.groupuser_id = groupuser_id;
    }

    public String getGroup_user_nickname() {
      return group_user_nickname;
    }

    /**
     * Tries friend_name, then group_user_nickname, then user_name. With all three empty the result
     * is group_user_nickname, which is "" by default.
     */
    public String getGroupnickname(){
      return !TextUtils.isEmpty(friend_name)?friend_name:
          !TextUtils.isEmpty(group_user_nickname)?group_user_nickname:
              !TextUtils.isEmpty(user_name)?user_name:group_user_nickname;
    }
    /**
     * Works like getGroupnickname but ignores friend_name, so a mention shows the member's group
     * or user name. Example: friend_name "Bob", group_user_nickname "" and user_name "Ann" gives
     * "Ann" here, while getGroupnickname gives "Bob".
     */
    public String getGroupAtname(){
      return !TextUtils.isEmpty(group_user_nickname)?group_user_nickname:
              !TextUtils.isEmpty(user_name)?user_name:group_user_nickname;
    }

    public void setGroup_user_nickname(String group_user_nickname) {
      this.group_user_nickname = group_user_nickname;
    }


    protected String initialLetter="";

    /**
     * Calls ToolsUtils.setGroupInitialLetter only when initialLetter is null. Because the field
     * starts as "", that happens only after setInitialLetter(null); otherwise the stored value is
     * returned unchanged.
     */
    public String getInitialLetter() {
      if (initialLetter == null){
        ToolsUtils.setGroupInitialLetter(this);
      }
      return initialLetter;
    }

    public void setInitialLetter(String initialLetter) {
      this.initialLetter = initialLetter;
    }
  }
}
