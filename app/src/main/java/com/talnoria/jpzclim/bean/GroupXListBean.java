/*
 * Wraps a response of code, message and data, where only data is exposed; each entry carries a
 * group's id, name, portrait, type and owner id.
 */
package com.talnoria.jpzclim.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of requestMyGroup: the groups the user is in.
 */
public class GroupXListBean implements Serializable {

  private int code;
  private String message;
  private List<DataBean> data;

  public List<DataBean> getData() {
    return data;
  }

  public static class DataBean implements Serializable {
    /**
     * Every field starts as an empty string, so a getter gives "" rather than null unless a null
     * is stored.
     */
    private String group_id = "";
    private String group_name = "";
    private String group_portrait = "";
    /** "1" public, "2" private. */
    private String group_type = "";
    /** The owner's user id. */
    private String administrator_id = "";

    public String getGroup_id() {
      return group_id;
    }

    public String getGroup_name() {
      return group_name;
    }

    public String getGroup_portrait() {
      return group_portrait;
    }

    public String getGroup_type() {
      return group_type;
    }

    public String getAdministrator_id() {
      return administrator_id;
    }
  }
}
