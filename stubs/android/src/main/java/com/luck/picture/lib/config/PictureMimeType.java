// Stand-in for com.luck.picture.lib.config.PictureMimeType (PictureSelector): the kind of media
// a gallery shows.
package com.luck.picture.lib.config;

public final class PictureMimeType {

    static final int TYPE_IMAGE = 1;

    private PictureMimeType() {
    }

    /** Images only. */
    public static int ofImage() {
        return TYPE_IMAGE;
    }
}
