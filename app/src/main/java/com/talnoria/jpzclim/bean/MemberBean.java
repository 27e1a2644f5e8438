package com.talnoria.jpzclim.bean;

import android.text.TextUtils;

import com.xheng.country.Cn2Spell;
import com.xheng.country.PyEntity;

/**
 * A group member row of the pinyin-indexed member lists, sorted by its display name.
 */
public class MemberBean implements PyEntity {

  /** "1" = owner. */
  public String is_administrator;
  public String portrait;
  public String groupuser_id;
  public String group_user_nickname;
  public String user_id;
  public String group_id;
  /** "1" = manager, "2" = not. */
  public String is_manager;
  public String user_name;
  /** The viewer's remark for this member. */
  public String friend_name;
  public String id_card;
  public String pinyin;

  public MemberBean(String is_administrator, String portrait, String groupuser_id, String group_user_nickname,
                    String user_id, String group_id, String is_manager, String user_name, String friend_name,
                    String id_card) {
    this.is_administrator = is_administrator;
    this.portrait = portrait;
    this.groupuser_id = groupuser_id;
    this.group_user_nickname = group_user_nickname;
    this.user_id = user_id;
    this.group_id = group_id;
    this.is_manager = is_manager;
    this.user_name = user_name;
    this.friend_name = friend_name;
    this.id_card = id_card;
  }

  /**
   * friend_name, then group_user_nickname, then user_name: the first that is not empty.
   */
  public String getGroupnickname() {
    return !TextUtils.isEmpty(friend_name) ? friend_name :
        !TextUtils.isEmpty(group_user_nickname) ? group_user_nickname :
            !TextUtils.isEmpty(user_name) ? user_name : group_user_nickname;
  }

  /**
   * Display form with the label; "" when there is no account number.
   */
  public String getIdcard() {
    return !TextUtils.isEmpty(id_card) ? "畅撩号:" + id_card : "";
  }

  @Override
  public String getPinyin() {
    if (pinyin == null) {
      String name = getGroupnickname();
      pinyin = Cn2Spell.getInstance().getSelling(name == null ? "" : name);
    }
    return pinyin;
  }
}
