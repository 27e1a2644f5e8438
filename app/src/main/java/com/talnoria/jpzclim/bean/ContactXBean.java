/*
 * Represents a contact that a pinyin-indexed list can sort through the PyEntity interface.
 * getPinyin supplies the sort key and getIdcard a display string with a fixed prefix. The key is
 * computed once and cached in the public pinyin field. Later changes to the nickname or star value
 * therefore do not move the contact unless pinyin is reset to null.
 */
package com.talnoria.jpzclim.bean;

import android.text.TextUtils;

import com.xheng.country.Cn2Spell;
import com.xheng.country.PyEntity;

import java.util.ArrayList;

public class ContactXBean implements PyEntity {

  private final static String TAG = ContactXBean.class.getSimpleName();

  public String id_card = "";
  private String user_id = "";
  private String target_user_nickname = "";
  private String friend_self_name = "";
  private int is_star = 0;
  private int is_shield = 0;
  private String portrait = "";
  /**
   * Optional list of other contacts attached to this one; it stays null until setWholeBeans is
   * called.
   */
  private ArrayList<ContactXBean> wholeBeans = null;

  public ArrayList<ContactXBean> getWholeBeans() {
    return wholeBeans;
  }

  public void setWholeBeans(ArrayList<ContactXBean> wholeBeans) {
    this.wholeBeans = wholeBeans;
  }

  public ContactXBean() {
  }

  public ContactXBean(String id_card, String user_id, String target_user_nickname, String friend_self_name, int is_star, int is_shield, String portrait) {
    this.id_card = id_card;
    this.user_id = user_id;
    this.target_user_nickname = target_user_nickname;
    this.friend_self_name = friend_self_name;
    this.is_star = is_star;
    this.is_shield = is_shield;
    this.portrait = portrait;
    // Clears the cached key so that the first getPinyin call computes it from the values passed
    // here.
    this.pinyin = null;
  }

  public String getIdcard() {
    // Returns an empty string, not the bare prefix, when id_card is null or empty. For example,
    // "123" gives the prefix followed by "123".
    return !TextUtils.isEmpty(id_card)?"畅撩号:"+id_card:"";
  }

  public String getId_card() {
    return id_card;
  }

  public void setId_card(String id_card) {
    this.id_card = id_card;
  }

  public String getUser_id() {
    return user_id;
  }

  public void setUser_id(String user_id) {
    this.user_id = user_id;
  }

  public String getTarget_user_nickname() {
    return target_user_nickname;
  }

  public void setTarget_user_nickname(String target_user_nickname) {
    this.target_user_nickname = target_user_nickname;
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

  public String pinyin;

  // Starred contacts are grouped under "☆", others by the spelling of their nickname
  @Override
  public String getPinyin() {
    if (pinyin == null) {
      if (getIs_star() == 1) {
        pinyin = "☆";
      } else {
        pinyin = Cn2Spell.getInstance().getSelling(target_user_nickname);
      }
    }
    return pinyin;
  }



  /**
   * Public check flag, false by default, kept apart from the server fields and the cached key.
   */
  public boolean ischeckBox = false;

}
