/*
 * Wraps one video path and asks MediaMetadataRetriever for the duration; a missing key or any read
 * failure becomes "0", so the method never returns null.
 */
package com.talnoria.jpzclim.utils;

import android.media.MediaMetadataRetriever;

/**
 * Reads a video file's metadata.
 */
public class ExtractVideoInfoUtil {
    private final String videoPath;

    public ExtractVideoInfoUtil(String videoPath) {
        this.videoPath = videoPath;
    }

    /** The duration in milliseconds, as text ("0" when it cannot be read). */
    public String getVideoLength() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? "0" : ms;
        } catch (Exception e) {
            LogUtils.e("ExtractVideoInfoUtil", "cannot read " + videoPath + ": " + e);
            return "0";
        } finally {
            // Release sits in finally so the retriever is freed on both the success and the
            // failure path; its own exceptions are swallowed so they cannot replace the returned
            // value.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
