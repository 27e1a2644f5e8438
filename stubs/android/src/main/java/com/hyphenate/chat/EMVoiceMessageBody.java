// Stand-in for the chat SDK's com.hyphenate.chat.EMVoiceMessageBody: a recorded voice file and its
// length in seconds.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class EMVoiceMessageBody extends EMFileMessageBody {
    int length;

    EMVoiceMessageBody() {
    }

    public EMVoiceMessageBody(File voiceFile, int duration) {
        super(voiceFile);
        this.length = duration;
    }

    public int getLength() {
        return length;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return fileJson().put("duration", length);
    }

    @Override
    public String toString() {
        return "voice:" + fileName + "," + length + "s";
    }
}
