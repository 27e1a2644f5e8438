package com.talnoria.jpzclim.bean;

/**
 * What a QR code carries, as JSON: type 1 a user, type 2 a group, and its id.
 */
public class QrCodeBean {

  private int type;
  private String id;

  public QrCodeBean(int type, String id) {
    this.type = type;
    this.id = id;
  }

  public int getType() {
    return type;
  }

  public String getId() {
    return id;
  }
}
