// Stand-in for com.cjt2325.cameralibrary.listener.RecordStateListener (CameraView library):
// recording started, ended (after so many milliseconds), or was dropped as too short.
package com.cjt2325.cameralibrary.listener;

public interface RecordStateListener {
    void recordStart();

    void recordEnd(long time);

    void recordCancel();
}
