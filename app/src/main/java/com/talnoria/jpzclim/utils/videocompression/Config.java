/*
 * Keeps a relative temporary-directory path, bounded by slashes, for video compression.
 */
package com.talnoria.jpzclim.utils.videocompression;

public class Config {
    public static final String VIDEO_COMPRESSOR_TEMP_DIR = "/Temp/";
}
