// Stand-in for the chat SDK's com.hyphenate.chat.EMImageMessageBody: an image file plus its
// thumbnail (the stub server keeps the image once, so the thumbnail is the image itself).
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {
    String thumbnailUrl;
    String thumbnailLocalPath;

    EMImageMessageBody() {
    }

    public EMImageMessageBody(File imageFile) {
        super(imageFile);
        if (imageFile != null) {
            thumbnailLocalPath = imageFile.getAbsolutePath();
        }
    }

    public String thumbnailLocalPath() {
        return thumbnailLocalPath;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject j = fileJson();
        if (thumbnailUrl != null) j.put("thumbUrl", thumbnailUrl);
        if (thumbnailLocalPath != null) j.put("thumbLocal", thumbnailLocalPath);
        return j;
    }

    @Override
    public String toString() {
        return "image:" + fileName;
    }
}
