// Stand-in for com.cjt2325.cameralibrary.listener.JCameraListener (CameraView library): a photo
// was taken, or a video recorded (its file and first frame).
package com.cjt2325.cameralibrary.listener;

import android.graphics.Bitmap;

public interface JCameraListener {
    void captureSuccess(Bitmap bitmap);

    void recordSuccess(String url, Bitmap firstFrame);
}
