// Stand-in for com.cjt2325.cameralibrary.listener.ErrorListener (CameraView library): the camera
// cannot be used (onError), or recording lacks the microphone permission.
package com.cjt2325.cameralibrary.listener;

public interface ErrorListener {
    void onError();

    void AudioPermissionError();
}
