package com.talnoria.jpzclim.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of requestGroupSlist: per group of the user, whether they muted its notifications.
 */
public class GroupListBean implements Serializable {

  private int code;
  private String message;
  private List<DataBean> data;

  public List<DataBean> getData() {
    return data;
  }

  public static class DataBean implements Serializable {
    private String group_id = "";
    /** 1 = notifications muted. */
    private int is_pingbi;

    public String getGroup_id() {
      return group_id;
    }

    public int getIs_pingbi() {
      return is_pingbi;
    }
  }
}
