/*
 * Wraps a response of code, message and a list of pictures; only the list is exposed, and each
 * picture's URL starts as an empty string.
 */
package com.talnoria.jpzclim.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of requestAdvert: the guide page's pictures.
 */
public class AdvertBean implements Serializable {

  private int code;
  private String message;
  private List<DataBean> data;

  public List<DataBean> getData() {
    return data;
  }

  public static class DataBean implements Serializable {
    private String picture_url = "";

    public String getPicture_url() {
      return picture_url;
    }
  }
}
