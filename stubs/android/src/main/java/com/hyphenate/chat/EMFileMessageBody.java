// Stand-in for the chat SDK's com.hyphenate.chat.EMFileMessageBody: the part common to image,
// video, voice and file bodies: the file's name, local path, server URL and size.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Holds a file's name, local path, server URL and size, taken from a File when constructed or from
 * JSON by readFile, and written back by fileJson.
 */
public abstract class EMFileMessageBody extends EMMessageBody {

    String fileName = "";
    String localUrl;
    String remoteUrl;
    long fileSize;

    EMFileMessageBody() {
    }

    EMFileMessageBody(File file) {
        if (file != null) {
            fileName = file.getName();
            localUrl = file.getAbsolutePath();
            fileSize = file.length();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    void readFile(JSONObject j) {
        fileName = j.optString("fileName", "");
        remoteUrl = j.optString("url", null);
        localUrl = j.optString("local", null);
        fileSize = j.optLong("size", 0);
    }

    JSONObject fileJson() throws JSONException {
        JSONObject j = new JSONObject().put("fileName", fileName).put("size", fileSize);
        if (remoteUrl != null) j.put("url", remoteUrl);
        if (localUrl != null) j.put("local", localUrl);
        return j;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return fileJson();
    }
}
