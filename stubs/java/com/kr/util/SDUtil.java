// Stand-in for the maker's library class com.kr.util.SDUtil: a temp folder in the app's cache.
package com.kr.util;

import java.io.File;

public class SDUtil {

    public static File getTempDir() {
        File dir = new File(AppUtil.getContext().getCacheDir(), "temp");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static void clearTempDir() {
        delete(getTempDir(), false);
    }

    private static void delete(File dir, boolean self) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f, true);
            }
        }
        if (self) {
            dir.delete();
        }
    }
}
