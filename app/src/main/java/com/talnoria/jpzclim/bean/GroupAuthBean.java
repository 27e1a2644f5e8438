package com.talnoria.jpzclim.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of requestForward: per group of the user, whether they manage it and whether they are
 * muted there.
 */
public class GroupAuthBean implements Serializable {

  private int code;
  private String message;
  private List<DataBean> data;

  public List<DataBean> getData() {
    return data;
  }

  public static class DataBean implements Serializable {
    private String group_id = "";
    /** Owner or manager. */
    private boolean admin;
    /** True when the user is muted in the group. */
    private boolean isSpeak;

    public String getGroup_id() {
      return group_id;
    }

    public boolean getAdmin() {
      return admin;
    }

    public boolean getIsSpeak() {
      return isSpeak;
    }
  }
}
