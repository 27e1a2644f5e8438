/*
 * Represents a contact in a pinyin-indexed list through PyEntity, with the same fields as the
 * contact bean. Sorting is keyed by getPinyin, which computes its result on the first call and
 * caches it in the public pinyin field. A later change to is_star or the nickname leaves the key
 * as it was until pinyin is set back to null.
 */
package com.talnoria.jpzclim.bean;

import android.text.TextUtils;

import com.xheng.country.Cn2Spell;
import com.xheng.country.PyEntity;

import java.util.ArrayList;

public class PickForwadBean implements PyEntity {

  private final static String TAG = PickForwadBean.class.getSimpleName();

  public String id_card = "";
  private String user_id = "";
  private String target_user_nickname = "";
  private String friend_self_name = "";
  private int is_star = 0;
  private int is_shield = 0;
  private String portrait = "";
  private ArrayList<PickForwadBean> wholeBeans = null;

  public ArrayList<PickForwadBean> getWholeBeans() {
    return wholeBeans;
  }

  public void setWholeBeans(ArrayList<PickForwadBean> wholeBeans) {
    this.wholeBeans = wholeBeans;
  }

  public PickForwadBean() {
  }

  public PickForwadBean(String id_card, String user_id, String target_user_nickname, String friend_self_name, int is_star, int is_shield, String portrait) {
    this.id_card = id_card;
    this.user_id = user_id;
    this.target_user_nickname = target_user_nickname;
    this.friend_self_name = friend_self_name;
    this.is_star = is_star;
    this.is_shield = is_shield;
    // Unlike the matching contact-bean constructor, this one does not assign pinyin. The field is
    // already null on a fresh object, so the key is still computed on first use.
    this.portrait = portrait;
  }

  /**
   * Returns "" for a null or empty id_card, and otherwise the fixed prefix followed by the id.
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
    // is_star must be exactly 1 to get the star key; 0 or any other value falls through to the
    // nickname's spelling.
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
   * Public check flag, false by default and kept outside the cached key.
   */
  public boolean ischeckBox = false;


}
