// Stand-in for com.luck.picture.lib.entity.LocalMedia (PictureSelector): one picked file: its
// local path and, when it was compressed, the path of the smaller copy.
package com.luck.picture.lib.entity;

public class LocalMedia {

    private final String path;
    private final String compressPath;

    public LocalMedia(String path, String compressPath) {
        this.path = path;
        this.compressPath = compressPath;
    }

    public String getPath() {
        return path;
    }

    /** Path of the compressed copy, or null when the file was not compressed. */
    public String getCompressPath() {
        return compressPath;
    }
}
