/*
 * Turns a picked or captured image Uri into a local file path, and reads image dimensions.
 * getRealPathFromUri first tries to find an existing file. It reads the path of a file Uri
 * directly, maps document Uris by provider authority, and queries other content Uris for the
 * MediaStore DATA column through dataColumn. A candidate path is kept only if it names an existing
 * regular file; otherwise copyToCache streams the content into a new cache file. The result is
 * therefore a file path or null. getImageWidthHeight works on its own.
 */
package com.talnoria.jpzclim.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File paths for picked or captured images.
 */
public class RealPathFromUriUtils {

    /**
     * The file behind a file://, media or document Uri. A content Uri that has no file path (a
     * FileProvider or cloud document) is copied into the app's cache folder and that copy is
     * returned.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A null Uri returns before any scheme check or copy is tried.
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                String[] split = docId.split(":");
                // Only the primary volume maps to external storage. For example,
                // "primary:DCIM/a.jpg" gives the external storage root plus "/DCIM/a.jpg", while
                // any other volume leaves path null and falls through to the copy.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = docId.split(":");
                if (split.length > 1) {
                    // A media document id such as "image:42" supplies 42 as the _id looked up in
                    // the external images table.
                    path = dataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{split[1]});
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                try {
                    // The download document id must parse as a number; otherwise parseLong throws,
                    // path stays null and the content is copied instead.
                    path = dataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.parseLong(docId)), null, null);
                } catch (NumberFormatException e) {
                    path = null;
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = dataColumn(context, uri, null, null);
        }
        // A DATA path can point at a file that is gone or not a regular file, so it is used only
        // when the file is there; otherwise the Uri's content is copied.
        if (path != null && new File(path).isFile()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String dataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            // Only the DATA column is requested. A provider that rejects the query throws; the
            // exception is logged and the method returns null, which leads to the copy.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        // The millisecond timestamp keeps successive copies apart, and the suffix is ".jpg"
        // whatever the content actually is.
        File out = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buf = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read reports no more bytes.
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            } finally {
                // Both streams are closed in finally even when a write fails; that exception still
                // reaches the outer catch, which returns null.
                os.close();
                in.close();
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** {width, height} of an image file, read from its header only; -1 when it is no image. */
    public static int[] getImageWidthHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels; its null return value is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }
}
