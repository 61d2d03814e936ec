/*
 * File helpers for building snapshot directories: copying files (including the custom tag param
 * file), writing text to a file and deleting files or whole folders.
 */
package com.netease.androidcrashhandler.util;

import com.netease.androidcrashhandler.CustomTagManager;
import com.netease.androidcrashhandler.init.InitProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class CUtil {
    /**
     * Copies nothing and returns false when src is not an existing file.
     */
    public static boolean copyFile(String src, String dst) {
        File srcFile = new File(src);
        if (!srcFile.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(dst)) {
            pipe(in, out);
            return true;
        } catch (IOException e) {
            LogUtils.i("CUtil", "copyFile fail: " + e);
            return false;
        }
    }

    public static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Copies the custom tag param file from InitProxy.sUploadFilePath into destDir, if it exists.
     */
    public static boolean copyParamFile(String destDir) {
        if (InitProxy.sUploadFilePath == null) {
            return false;
        }
        return copyFile(InitProxy.sUploadFilePath + "/" + CustomTagManager.PARAM_FILE_NAME, destDir + "/" + CustomTagManager.PARAM_FILE_NAME);
    }

    /**
     * Writes text as UTF-8 to dir/name, replacing any old content; dir is made if missing and a
     * null text writes an empty file.
     */
    public static boolean str2File(String text, String dir, String name) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtils.i("CUtil", "str2File fail: " + e);
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it; returns true when nothing is left.
     */
    public static boolean deleteFile(File f) {
        if (f == null || !f.exists()) {
            return true;
        }
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return f.delete();
    }
}
