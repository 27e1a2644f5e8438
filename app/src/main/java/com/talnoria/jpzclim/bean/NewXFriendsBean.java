package com.talnoria.jpzclim.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of requestInviteList: the friend requests sent to the user.
 */
public class NewXFriendsBean implements Serializable {

  private int code;
  private String message;
  private List<DataBean> data;

  public List<DataBean> getData() {
    return data;
  }

  public static class DataBean implements Serializable {
    private String user_id = "";
    private String user_name = "";
    private String portrait = "";
    private String id_card = "";
    /** The text sent with the request. */
    private String remark = "";

    public String getUser_id() {
      return user_id;
    }

    public String getUser_name() {
      return user_name;
    }

    public String getPortrait() {
      return portrait;
    }

    public String getId_card() {
      return id_card;
    }

    /**
     * Display form with the label; "" when there is no account number.
     */
    public String getIdcard() {
      return !TextUtils.isEmpty(id_card) ? "畅撩号:" + id_card : "";
    }

    public String getRemark() {
      return remark;
    }
  }
}
