// Stand-in for com.vondear.rxtools.RxFileTool (RxTools library): file sizes.
package com.vondear.rxtools;

import java.io.File;

public class RxFileTool {

    /** Bytes in the file, or in everything under the directory; -1 when the path does not exist. */
    public static long getFileAllSize(String filePath) {
        if (filePath == null) return -1;
        File file = new File(filePath);
        if (!file.exists()) return -1;
        return size(file);
    }

    private static long size(File file) {
        if (!file.isDirectory()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) total += size(c);
        }
        return total;
    }
}
