// Stand-in for com.luck.picture.lib.PictureSelector (PictureSelector library). The served
// io.github.lucksiege:pictureselector v2.7.3-rc10 is built on AndroidX: its
// GridSpacingItemDecoration extends androidx RecyclerView.ItemDecoration, which this app's
// support-library RecyclerView cannot take, and its screens are AndroidX AppCompat activities
// whose resources clash with the support library's in one aapt run. So this stand-in hands the
// picking to the system: forResult starts the system image picker (with the camera offered too
// when isCamera is on) and obtainMultipleResult turns the picker's answer into local files,
// compressing large images when asked.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {

    /** Settings of the last started pick, read back when its answer comes. */
    static Context appContext;
    static boolean compress;
    static int minimumCompressSizeKb;
    static Uri cameraOutput;

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /** A gallery of the given kind (PictureMimeType.ofImage()). */
    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(activity, mimeType);
    }

    /**
     * The picked files of a pick's result: each copied to the app's cache (content the picker
     * shared) and, when compress was on and the image is above the minimum size, a compressed
     * JPEG copy (an empty file is listed as it is: the caller judges it). Empty when nothing was picked.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (appContext == null) return result;
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty() && cameraOutput != null) uris.add(cameraOutput);
        cameraOutput = null;
        File dir = new File(appContext.getCacheDir(), "picture_selector");
        if (!dir.exists() && !dir.mkdirs()) return result;
        for (int i = 0; i < uris.size(); i++) {
            try {
                File file = toFile(uris.get(i), dir, i);
                if (file == null) continue;
                result.add(new LocalMedia(file.getAbsolutePath(), compressed(file, dir)));
            } catch (IOException e) {
                // an item that cannot be read is left out
            }
        }
        return result;
    }

    private static File toFile(Uri uri, File dir, int index) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return new File(uri.getPath());
        ContentResolver cr = appContext.getContentResolver();
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
        File out = new File(dir, "pick_" + System.currentTimeMillis() + "_" + index + "."
                + (TextUtils.isEmpty(ext) ? "jpg" : ext));
        InputStream in = cr.openInputStream(uri);
        if (in == null) return null;
        try (InputStream is = in; OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
        }
        return out;
    }

    /** Path of a smaller JPEG copy, or null when none is wanted or it would not be smaller. */
    private static String compressed(File file, File dir) throws IOException {
        if (!compress || file.length() <= minimumCompressSizeKb * 1024L
                || file.getName().toLowerCase().endsWith(".gif")) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) return null;
        File out = new File(dir, "compress_" + file.getName().replaceAll("\\.[^.]*$", "") + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
        } finally {
            bitmap.recycle();
        }
        if (out.length() == 0 || out.length() >= file.length()) {
            out.delete();
            return null;
        }
        return out.getAbsolutePath();
    }
}
