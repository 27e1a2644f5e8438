// Stand-in for the chat SDK's com.hyphenate.util.PathUtil: the folders where the chat client keeps
// images, voice, video and files, under the app's files dir, one set per logged-in user.
package com.hyphenate.util;

import android.content.Context;

import java.io.File;

public class PathUtil {
    private static final PathUtil INSTANCE = new PathUtil();
    private volatile File base;

    private PathUtil() {
    }

    public static PathUtil getInstance() {
        return INSTANCE;
    }

    /** Called by EMClient at init and at login: files go to files/hyphenate/<user>/... */
    public void initDirs(Context context, String user) {
        File root = new File(context.getFilesDir(), "hyphenate");
        base = new File(root, user == null || user.isEmpty() ? "common" : user);
    }

    private File dir(String name) {
        File b = base;
        if (b == null) b = new File(System.getProperty("java.io.tmpdir"), "hyphenate");
        File d = new File(b, name);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public File getImagePath() {
        return dir("image");
    }

    public File getVoicePath() {
        return dir("voice");
    }

    public File getVideoPath() {
        return dir("video");
    }

    public File getFilePath() {
        return dir("file");
    }
}
