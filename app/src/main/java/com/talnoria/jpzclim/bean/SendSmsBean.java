package com.talnoria.jpzclim.bean;

import java.io.Serializable;

/**
 * Answer of requestsendSms. data is the SMS session id that requestVerifySms takes; mobile is set
 * by the caller to the number the code was sent to.
 */
public class SendSmsBean implements Serializable {

  private int code;
  private String message;
  private String data;
  private String mobile = "";

  public String getData() {
    return data;
  }

  public String getMobile() {
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }
}
