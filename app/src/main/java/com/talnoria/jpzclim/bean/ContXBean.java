/*
 * Models a response that carries a status code, a message and a list of contact entries, plus a
 * second list, dataBeans, that the class itself never fills. Each DataBean stores a friend's ids,
 * names, star and shield values and portrait. It derives an id-card display string with a fixed
 * prefix, and an initial letter that is computed lazily through ToolsUtils.
 */
package com.talnoria.jpzclim.bean;

import com.talnoria.jpzclim.utils.ToolsUtils;

import java.io.Serializable;
import java.util.List;

public class ContXBean implements Serializable {

  private int code;
  private String message;
  private List<DataBean> data;
  /**
   * Starts null and is set only through setDataBeans. It is independent of data, so filling one
   * list leaves the other unchanged.
   */
  private List<DataBean> dataBeans=null;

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

  public List<DataBean> getData() {
    return data;
  }

  public void setData(List<DataBean> data) {
    this.data = data;
  }

  public List<DataBean> getDataBeans() {
    return dataBeans;
  }

  public void setDataBeans(List<DataBean> dataBeans) {
    this.dataBeans = dataBeans;
  }

  public static class DataBean implements Serializable {
    private String user_id="";
    private String target_user_nickname="";
    private String friend_self_name="";
    private int is_star=0;
    private int is_shield=0;
    private String portrait="";
    private String uigroup_type="";
    private String id_card="";
    private String uitype="1";
    public boolean uichtype=false;
    protected String initialLetter="";

    public String getUigroup_type() {
      return uigroup_type;
    }

    public void setUigroup_type(String uigroup_type) {
      this.uigroup_type = uigroup_type;
    }

    public String getFriend_self_name() {
      return friend_self_name;
    }

    public void setFriend_self_name(String friend_self_name) {
      this.friend_self_name = friend_self_name;
    }

    /**
     * Always prepends the fixed prefix, even when id_card is empty or null. An empty id yields the
     * bare prefix, and a null id yields the prefix followed by "null".
     */
    public String getIdcard() {
      return "畅撩号:"+id_card;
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

    /**
     * Computes the letter only when initialLetter is null, by delegating to
     * ToolsUtils.setUserInitialLetter. The field starts as an empty string, so that path runs only
     * after setInitialLetter(null); otherwise the stored value is returned as is.
     */
    public String getInitialLetter() {
      if (initialLetter == null){
        ToolsUtils.setUserInitialLetter(this);
      }
      return initialLetter;
    }

    public void setInitialLetter(String initialLetter) {
      this.initialLetter = initialLetter;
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
  }
}
