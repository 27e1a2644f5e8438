// Stand-in for the chat SDK's com.hyphenate.chat.EMMessage: one chat message (type, chat type,
// direction, status, body, typed attributes, times, unread flag). It is Parcelable (its JSON form is
// what is parcelled) and is sent to the stub chat server as the same JSON.
package com.hyphenate.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage implements Parcelable {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 1000);

    String msgId;
    String from;
    String to;
    Type type;
    ChatType chatType = ChatType.Chat;
    Direct direct = Direct.SEND;
    Status status = Status.CREATE;
    EMMessageBody body;
    final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    long msgTime;
    long localTime;
    boolean unread;
    transient EMCallBack messageStatusCallback;

    EMMessage(Type type) {
        this.type = type;
        this.msgId = String.valueOf(SEQ.incrementAndGet());
        this.msgTime = System.currentTimeMillis();
        this.localTime = msgTime;
    }

    // ------------------------------------------------------------------ factories

    public static EMMessage createSendMessage(Type type) {
        EMMessage m = new EMMessage(type);
        m.from = EMClient.getInstance().getCurrentUser();
        return m;
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        EMMessage m = createSendMessage(Type.TXT);
        m.addBody(new EMTextMessageBody(content));
        m.setTo(to);
        return m;
    }

    /**
     * sendOriginalImage is ignored in this stub, unlike the SDK, which compresses a large image
     * before sending when it is false.
     */
    public static EMMessage createImageSendMessage(String imagePath, boolean sendOriginalImage, String to) {
        EMMessage m = createSendMessage(Type.IMAGE);
        // the stub server keeps every image as sent, so the original is always what goes out
        m.addBody(new EMImageMessageBody(new File(imagePath)));
        m.setTo(to);
        return m;
    }

    public static EMMessage createVideoSendMessage(String videoPath, String thumbPath, int timeLength, String to) {
        EMMessage m = createSendMessage(Type.VIDEO);
        m.addBody(new EMVideoMessageBody(videoPath, thumbPath, timeLength, new File(videoPath).length()));
        m.setTo(to);
        return m;
    }

    public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String to) {
        EMMessage m = createSendMessage(Type.VOICE);
        m.addBody(new EMVoiceMessageBody(new File(filePath), timeLength));
        m.setTo(to);
        return m;
    }

    public static EMMessage createFileSendMessage(String filePath, String to) {
        EMMessage m = createSendMessage(Type.FILE);
        m.addBody(new EMNormalFileMessageBody(new File(filePath)));
        m.setTo(to);
        return m;
    }

    public static EMMessage createLocationSendMessage(double latitude, double longitude, String address, String to) {
        EMMessage m = createSendMessage(Type.LOCATION);
        m.addBody(new EMLocationMessageBody(address, latitude, longitude));
        m.setTo(to);
        return m;
    }

    // ------------------------------------------------------------------ plain fields

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Direct direct() {
        return direct;
    }

    public void setDirection(Direct direct) {
        this.direct = direct;
    }

    public synchronized Status status() {
        return status;
    }

    public synchronized void setStatus(Status status) {
        this.status = status;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public long localTime() {
        return localTime;
    }

    public void setLocalTime(long localTime) {
        this.localTime = localTime;
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        this.messageStatusCallback = callback;
    }

    /** The conversation this message belongs to: the peer for one-to-one chats, else the group / room. */
    public String conversationId() {
        if (chatType != ChatType.Chat) return to;
        return direct == Direct.RECEIVE ? from : to;
    }

    // ------------------------------------------------------------------ attributes

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, boolean value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, int value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, JSONObject value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, JSONArray value) {
        attributes.put(key, value);
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object v = attributes.get(key);
        return v == null ? defaultValue : String.valueOf(v);
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object v = attributes.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) {
            if ("true".equalsIgnoreCase((String) v)) return true;
            if ("false".equalsIgnoreCase((String) v)) return false;
        }
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return defaultValue;
    }

    public int getIntAttribute(String key, int defaultValue) {
        Object v = attributes.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public JSONArray getJSONArrayAttribute(String key) throws HyphenateException {
        Object v = attributes.get(key);
        try {
            if (v instanceof JSONArray) return (JSONArray) v;
            if (v instanceof String) return new JSONArray((String) v);
        } catch (JSONException e) {
            throw new HyphenateException(EMError.MESSAGE_INVALID, "attribute " + key + " is not a JSON array");
        }
        throw new HyphenateException(EMError.MESSAGE_INVALID, "attribute " + key + " not found");
    }

    // ------------------------------------------------------------------ JSON form

    JSONObject toJson() {
        try {
            JSONObject j = new JSONObject();
            j.put("id", msgId);
            j.put("from", from == null ? "" : from);
            j.put("to", to == null ? "" : to);
            j.put("type", type.name());
            j.put("chatType", chatType.name());
            j.put("time", msgTime);
            j.put("localTime", localTime);
            j.put("direct", direct.name());
            j.put("status", status.name());
            j.put("unread", unread);
            j.put("body", body == null ? new JSONObject() : body.toJson());
            JSONObject attrs = new JSONObject();
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                attrs.put(e.getKey(), e.getValue());
            }
            j.put("attrs", attrs);
            return j;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a message; "me" decides the direction when the JSON came from the server. */
    static EMMessage fromJson(JSONObject j, String me) {
        EMMessage m = new EMMessage(Type.valueOf(j.optString("type", "TXT")));
        m.msgId = j.optString("id", m.msgId);
        m.from = j.optString("from", "");
        m.to = j.optString("to", "");
        m.chatType = ChatType.valueOf(j.optString("chatType", "Chat"));
        m.msgTime = j.optLong("time", m.msgTime);
        m.localTime = j.optLong("localTime", m.msgTime);
        if (me != null) {
            m.direct = me.equals(m.from) ? Direct.SEND : Direct.RECEIVE;
        } else {
            m.direct = Direct.valueOf(j.optString("direct", "SEND"));
        }
        m.status = Status.valueOf(j.optString("status", "SUCCESS"));
        m.unread = j.optBoolean("unread", false);
        JSONObject b = j.optJSONObject("body");
        m.body = EMMessageBody.fromJson(m.type, b == null ? new JSONObject() : b);
        JSONObject attrs = j.optJSONObject("attrs");
        if (attrs != null) {
            Iterator<String> keys = attrs.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                m.attributes.put(k, attrs.opt(k));
            }
        }
        return m;
    }

    @Override
    public String toString() {
        return "msg{from:" + from + ", to:" + to + ", type:" + type + ", chatType:" + chatType
                + ", id:" + msgId + ", body:" + body + "}";
    }

    // ------------------------------------------------------------------ Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel source) {
            try {
                return fromJson(new JSONObject(source.readString()), null);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
