package com.talnoria.jpzclim.bean;

import java.io.Serializable;

/**
 * Answer of requestAddPhiz: the sticker just added to the user's collection.
 */
public class ExprBigBean implements Serializable {

  private int code;
  private String message;
  private DataBean data;

  public DataBean getData() {
    return data;
  }

  public static class DataBean implements Serializable {
    private String phiz_id = "";
    private String phiz_url = "";
    /** Appended to phiz_url for the small picture. */
    private String phiz_size = "";

    public String getPhiz_id() {
      return phiz_id;
    }

    public String getPhiz_url() {
      return phiz_url;
    }

    public String getPhiz_size() {
      return phiz_size;
    }
  }
}
