/*
 * Holds a pair of strings, a user id and a message id, that start empty rather than null and can
 * be filled through the two-argument constructor or the setters.
 */
package com.talnoria.jpzclim.bean;

public class AddMsgBean {
    private String userid = "";
    private String mesasageId = "";

    public AddMsgBean() {
    }

    public AddMsgBean(String userid, String mesasageId) {
        this.userid = userid;
        this.mesasageId = mesasageId;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getMesasageId() {
        return mesasageId;
    }

    public void setMesasageId(String mesasageId) {
        this.mesasageId = mesasageId;
    }
}
