/*
 * Holds the fields of one picker entry: a user id, nickname, group name, self-chosen name, star
 * and shield values as ints, a portrait, an id card and two UI type strings. Three boolean flags,
 * target, grouptype and uichtype, are public fields that also have accessors. A direct field write
 * and a setter call therefore change the same value. No field is interpreted or validated inside
 * the class.
 */
package com.talnoria.jpzclim.bean;

import java.io.Serializable;

public class PickContactXBean implements Serializable {

  /**
   * Every string field defaults to empty rather than null, so the getters return "" until a value
   * is set.
   */
  private String userid= "";
  public boolean target=false;
  public boolean grouptype=false;
  private String target_user_nickname= "";
  private String groupname= "";
  private String friend_self_name= "";
  /**
   * Stored as ints, unlike the string flags of the group member beans; the class applies no range
   * or meaning to them.
   */
  private int is_star= 0;
  private int is_shield= 0;
  private String portrait= "";
  private String uigroup_type="";
  private String id_card="";
  /**
   * Defaults to "1", while uigroup_type defaults to empty; neither value is interpreted within
   * this class.
   */
  private String uitype="1";
  public boolean uichtype=false;



  public String getUserid() {
    return userid;
  }

  public void setUserid(String userid) {
    this.userid = userid;
  }

  public boolean isTarget() {
    return target;
  }

  public void setTarget(boolean target) {
    this.target = target;
  }

  public boolean isGrouptype() {
    return grouptype;
  }

  public void setGrouptype(boolean grouptype) {
    this.grouptype = grouptype;
  }

  public String getTarget_user_nickname() {
    return target_user_nickname;
  }

  public void setTarget_user_nickname(String target_user_nickname) {
    this.target_user_nickname = target_user_nickname;
  }

  public String getGroupname() {
    return groupname;
  }

  public void setGroupname(String groupname) {
    this.groupname = groupname;
  }

  public String getFriend_self_name() {
    return friend_self_name;
  }

  public void setFriend_self_name(String friend_self_name) {
    this.friend_self_name = friend_self_name;
  }

  public int getIs_star() {
    return is_star;
  }

  public void setIs_star(int is_star) {
    this.is_star = is_star;
  }

  public int getIs_shield() {
    return is_shield;
  }

  public void setIs_shield(int is_shield) {
    this.is_shield = is_shield;
  }

  public String getPortrait() {
    return portrait;
  }

  public void setPortrait(String portrait) {
    this.portrait = portrait;
  }

  public String getUigroup_type() {
    return uigroup_type;
  }

  public void setUigroup_type(String uigroup_type) {
    this.uigroup_type = uigroup_type;
  }

  public String getId_card() {
    return id_card;
  }

  public void setId_card(String id_card) {
    this.id_card = id_card;
  }

  public String getUitype() {
    return uitype;
  }

  public void setUitype(String uitype) {
    this.uitype = uitype;
  }

  public boolean isUichtype() {
    return uichtype;
  }

  public void setUichtype(boolean uichtype) {
    this.uichtype = uichtype;
  }
}
