/*
 * Describes one entry of a conversation list. It keeps the peer or group id, the conversation
 * type, unread and total message counts, and references to a conversation and a message object
 * from the chat SDK. isGroup derives group status from the stored type, apart from the public
 * grouptype flag, which this class never reads.
 */
package com.talnoria.jpzclim.bean;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.io.Serializable;

public class ChatListBean implements Serializable {
  private String userid= "";
  private EMConversation.EMConversationType type;
  private int unmsgcount= 0;
  private int allmsgcount= 0;
  public boolean target=false;
  public boolean grouptype=false;
  private EMMessage emMessage=null;
  private EMConversation emConversation=null;

  public EMConversation getEmConversation() {
    return emConversation;
  }

  public void setEmConversation(EMConversation emConversation) {
    this.emConversation = emConversation;
  }


  /**
   * True for both GroupChat and ChatRoom types. False for any other type, and also when no type
   * has been set, since the field is then null.
   */
  public boolean isGroup(){
    EMConversation.EMConversationType ty=getType();
    return ty==EMConversation.EMConversationType.GroupChat||ty==EMConversation.EMConversationType.ChatRoom;
  }

  public String getUserid() {
    return userid;
  }

  public void setUserid(String userid) {
    this.userid = userid;
  }

  public EMConversation.EMConversationType getType() {
    return type;
  }

  public void setType(EMConversation.EMConversationType type) {
    this.type = type;
  }

  public int getUnmsgcount() {
    return unmsgcount;
  }

  public void setUnmsgcount(int unmsgcount) {
    this.unmsgcount = unmsgcount;
  }

  public int getAllmsgcount() {
    return allmsgcount;
  }

  public void setAllmsgcount(int allmsgcount) {
    this.allmsgcount = allmsgcount;
  }


  public EMMessage getEmMessage() {
    return emMessage;
  }

  public void setEmMessage(EMMessage emMessage) {
    this.emMessage = emMessage;
  }


}
