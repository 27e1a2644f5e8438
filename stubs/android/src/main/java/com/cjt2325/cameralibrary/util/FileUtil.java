// Stand-in for com.cjt2325.cameralibrary.util.FileUtil (CameraView library): saves a picture.
package com.cjt2325.cameralibrary.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /** Writes bitmap as JPEG to <external storage>/<dir>/picture_<time>.jpg; "" when it fails. */
    public static String saveBitmap(String dir, Bitmap bitmap) {
        if (bitmap == null) return "";
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        if (!folder.exists() && !folder.mkdirs()) return "";
        File file = new File(folder, "picture_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }
}
