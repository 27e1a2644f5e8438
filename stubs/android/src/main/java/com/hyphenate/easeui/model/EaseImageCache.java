// Stand-in for the chat UI kit's EaseImageCache: an in-memory cache of decoded thumbnails, keyed by local path.
package com.hyphenate.easeui.model;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps decoded bitmaps (image and video thumbnails) in memory, keyed by their local path, so the
 * chat rows need not decode a file again. Its size is an eighth of the VM's memory, in KB.
 */
public class EaseImageCache {
    private static EaseImageCache instance;

    private final LruCache<String, Bitmap> cache;

    private EaseImageCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized EaseImageCache getInstance() {
        if (instance == null) {
            instance = new EaseImageCache();
        }
        return instance;
    }

    /** Stores the bitmap under the key; a null key or bitmap is ignored. Returns the bitmap it replaced. */
    public Bitmap put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return null;
        }
        return cache.put(key, bitmap);
    }

    /** The bitmap stored under the key, or null. */
    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }
}
