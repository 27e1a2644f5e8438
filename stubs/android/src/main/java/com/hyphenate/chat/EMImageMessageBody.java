// Stand-in for the chat SDK's com.hyphenate.chat.EMImageMessageBody: an image file plus its
// thumbnail (the stub server keeps the image once, so the thumbnail is the image itself).
package com.hyphenate.chat;

import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {
    String thumbnailUrl;
    String thumbnailLocalPath;
    int width;
    int height;
    boolean sendOriginalImage;

    EMImageMessageBody() {
    }

    public EMImageMessageBody(File imageFile) {
        super(imageFile);
        if (imageFile != null) {
            thumbnailLocalPath = imageFile.getAbsolutePath();
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), o);
            width = Math.max(o.outWidth, 0);
            height = Math.max(o.outHeight, 0);
        }
    }

    public String thumbnailLocalPath() {
        return thumbnailLocalPath;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSendOriginalImage(boolean sendOriginalImage) {
        this.sendOriginalImage = sendOriginalImage;
    }

    public boolean isSendOriginalImage() {
        return sendOriginalImage;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject j = fileJson().put("width", width).put("height", height).put("original", sendOriginalImage);
        if (thumbnailUrl != null) j.put("thumbUrl", thumbnailUrl);
        if (thumbnailLocalPath != null) j.put("thumbLocal", thumbnailLocalPath);
        return j;
    }

    @Override
    public String toString() {
        return "image:" + fileName;
    }
}
