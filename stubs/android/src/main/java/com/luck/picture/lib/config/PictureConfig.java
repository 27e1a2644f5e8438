// Stand-in for com.luck.picture.lib.config.PictureConfig (PictureSelector): selection modes.
// (The served PictureSelector 2.7.3 is built on AndroidX; see PictureSelector for why this
// project uses a stand-in.)
package com.luck.picture.lib.config;

public final class PictureConfig {
    /** Pick one item. */
    public static final int SINGLE = 1;

    private PictureConfig() {
    }
}
