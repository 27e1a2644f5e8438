/*
 * Holds the logged-in user's profile reply as nested plain objects: the user record sits at
 * data.db, and every string field of that record starts as "" rather than null, so its getters
 * give "" for anything never filled in.
 */
package com.talnoria.jpzclim.bean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Answer of requestUserInfo: the logged-in user's own profile in data.db.
 */
public class UserBean implements Serializable {

  private int code;
  private String message;
  private DataBean data;

  public DataBean getData() {
    return data;
  }

  public static class DataBean implements Serializable {
    private DbBean db;

    public DbBean getDb() {
      return db;
    }
  }

  public static class DbBean implements Serializable {
    private String user_id = "";
    private String user_name = "";
    private String portrait = "";
    private String id_card = "";
    private String mobile = "";

    public String getUser_id() {
      return user_id;
    }

    public String getUser_name() {
      return user_name;
    }

    public String getPortrait() {
      return portrait;
    }

    /**
     * Display form with the label; "" when there is no account number.
     */
    public String getIdcard() {
      // For id_card "123" this returns the label followed by "123"; null and "" both give "",
      // since TextUtils.isEmpty treats them alike.
      return !TextUtils.isEmpty(id_card) ? "畅撩号:" + id_card : "";
    }

    public String getId_card() {
      return id_card;
    }

    public String getMobile() {
      return mobile;
    }
  }
}
