/*
 * Carries one mention target, compared by value with null-safe fields; equals and hashCode agree
 * with each other.
 */
package com.talnoria.jpzclim.bean;

/**
 * A group member who can be mentioned with "@": equal when group, user and name are equal.
 */
public class GroupAtBean {

  private String groupid;
  private String userid;
  private String username;

  public GroupAtBean(String groupid, String userid, String username) {
    this.groupid = groupid;
    this.userid = userid;
    this.username = username;
  }

  public String getUserid() {
    return userid;
  }

  public String getUsername() {
    return username;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof GroupAtBean)) return false;
    GroupAtBean other = (GroupAtBean) o;
    return same(groupid, other.groupid) && same(userid, other.userid) && same(username, other.username);
  }

  @Override
  public int hashCode() {
    // Combines the three hashes with the usual 31 multiplier, counting a null field as 0, so any
    // two beans that equals accepts, nulls included, get the same hash.
    int h = groupid == null ? 0 : groupid.hashCode();
    h = 31 * h + (userid == null ? 0 : userid.hashCode());
    return 31 * h + (username == null ? 0 : username.hashCode());
  }

  private static boolean same(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }
}
