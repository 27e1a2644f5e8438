// Stand-in for the chat SDK's com.hyphenate.chat.EMMessageBody: the common type of message bodies
// (EMMessage.getBody() / addBody()). Bodies travel to the stub chat server as JSON.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EMMessageBody {

    abstract JSONObject toJson() throws JSONException;

    static EMMessageBody fromJson(EMMessage.Type type, JSONObject j) {
        switch (type) {
            case TXT:
                return new EMTextMessageBody(j.optString("text", ""));
            case CMD:
                return new EMCmdMessageBody(j.optString("action", ""));
            case LOCATION:
                return new EMLocationMessageBody(j.optString("address", ""), j.optDouble("lat", 0), j.optDouble("lng", 0));
            case IMAGE: {
                EMImageMessageBody b = new EMImageMessageBody();
                b.readFile(j);
                b.thumbnailUrl = j.optString("thumbUrl", null);
                b.thumbnailLocalPath = j.optString("thumbLocal", null);
                return b;
            }
            case VIDEO: {
                EMVideoMessageBody b = new EMVideoMessageBody();
                b.readFile(j);
                b.thumbnailUrl = j.optString("thumbUrl", null);
                b.localThumb = j.optString("thumbLocal", null);
                b.duration = j.optInt("duration", 0);
                return b;
            }
            case VOICE: {
                EMVoiceMessageBody b = new EMVoiceMessageBody();
                b.readFile(j);
                b.length = j.optInt("duration", 0);
                return b;
            }
            case FILE:
            default: {
                EMNormalFileMessageBody b = new EMNormalFileMessageBody();
                b.readFile(j);
                return b;
            }
        }
    }
}
