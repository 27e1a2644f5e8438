/*
 * Models a response that lists items, where each DataBean holds an id, an image url and a size.
 * The accessors named id and imghttp are aliases that read and write phiz_id and phiz_url. As a
 * result, the private id and imghttp fields are never touched through them.
 */
package com.talnoria.jpzclim.bean;

import java.io.Serializable;
import java.util.List;

public class ExprBean implements Serializable {

  private int code;
  private String message;
  private List<DataBean> data;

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

  public static class DataBean implements Serializable {

    public boolean uitype=false;

    private int icon= 0;
    private String id="";
    private String imghttp="";
    private String phiz_id;
    private String phiz_url;
    private String phiz_size;

    /**
     * Public UI flags with no accessors; they are false by default and set directly by callers.
     */
    public boolean isVisibility=false;
    public boolean isCb=false;

    public String getPhiz_size() {
      return phiz_size;
    }

    public void setPhiz_size(String phiz_size) {
      this.phiz_size = phiz_size;
    }

    public String getPhiz_id() {
      return phiz_id;
    }

    public void setPhiz_id(String phiz_id) {
      this.phiz_id = phiz_id;
    }

    public String getPhiz_url() {
      return phiz_url;
    }

    public void setPhiz_url(String phiz_url) {
      this.phiz_url = phiz_url;
    }

    /**
     * Reads phiz_id rather than the id field, and setId likewise writes phiz_id. So setId("5")
     * followed by getPhiz_id() returns "5".
     */
    public String getId() {
      return phiz_id;
    }

    public void setId(String id) {
      this.phiz_id = id;
    }

    public String getImghttp() {
      return phiz_url;
    }

    public void setImghttp(String imghttp) {
      this.phiz_url = imghttp;
    }

    public int getIcon() {
      return icon;
    }

    public void setIcon(int icon) {
      this.icon = icon;
    }

  }
}
