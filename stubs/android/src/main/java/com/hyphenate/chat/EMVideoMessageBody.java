// Stand-in for the chat SDK's com.hyphenate.chat.EMVideoMessageBody: a video file, its thumbnail
// image and its length in seconds.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class EMVideoMessageBody extends EMFileMessageBody {
    String localThumb;
    String thumbnailUrl;
    int duration;

    EMVideoMessageBody() {
    }

    public EMVideoMessageBody(String videoFilePath, String thumbPath, int duration, long videoFileLength) {
        super(new File(videoFilePath));
        this.localThumb = thumbPath;
        this.duration = duration;
        if (videoFileLength > 0) fileSize = videoFileLength;
    }

    public String getLocalThumb() {
        return localThumb;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject j = fileJson().put("duration", duration);
        if (thumbnailUrl != null) j.put("thumbUrl", thumbnailUrl);
        if (localThumb != null) j.put("thumbLocal", localThumb);
        return j;
    }

    @Override
    public String toString() {
        return "video:" + fileName + "," + duration + "s";
    }
}
