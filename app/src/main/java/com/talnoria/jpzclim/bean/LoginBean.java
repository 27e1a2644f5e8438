package com.talnoria.jpzclim.bean;

import java.io.Serializable;

/**
 * Answer of the login and register requests: the app token and the IM credentials.
 */
public class LoginBean implements Serializable {

  private int code;
  private String message;
  private DataBean data;

  public DataBean getData() {
    return data;
  }

  public static class DataBean implements Serializable {
    private String token;
    /** IM user name, which is the user id. */
    private String username;
    /** IM password. */
    private String password;

    public String getToken() {
      return token;
    }

    public String getUsername() {
      return username;
    }

    public String getPassword() {
      return password;
    }
  }
}
