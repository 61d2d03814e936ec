/*
 * Packs a snapshot directory into <uploadPath>/<folderName>.zip and removes the directory. When
 * ConfigCore has an upload URL the zip is then posted on one background thread and deleted once
 * the server answers 2xx; with no URL, or when the post fails, the zip stays in the upload folder.
 */
package com.netease.androidcrashhandler.zip;

import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipProxy {
    private static final String TAG = "ZipProxy";
    /**
     * Used for both the connect and the read timeout, 15 s each.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final ZipProxy sInstance = new ZipProxy();
    /**
     * One daemon thread posts zips one after another in submit order. It does not keep the process
     * alive, and zips it has not sent stay on disk.
     */
    private final ExecutorService mUploadExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CrashHunter-Upload");
        t.setDaemon(true);
        return t;
    });

    private ZipProxy() {

    }

    public static ZipProxy getInstance() {
        return sInstance;
    }

    /**
     * Zips the files directly inside dir. If zipping fails the partial zip is removed and dir is
     * kept, so nothing is lost.
     */
    public void zipAndUploadTypeFile(String type, String dir, String uploadPath) {
        File folder = new File(dir);
        File[] files = folder.listFiles();
        // listFiles returns null when dir is missing or is not a directory; then nothing is zipped
        // or uploaded.
        if (files == null) {
            LogUtils.i(TAG, "zipAndUploadTypeFile no folder: " + dir);
            return;
        }
        // The zip is named after the folder, so dir .../snap_1 with uploadPath P gives
        // P/snap_1.zip, and an older zip of that name is overwritten.
        File zip = new File(uploadPath, folder.getName() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : files) {
                // Subfolders are skipped; only files at the top level are packed, each under its
                // bare name.
                if (!f.isFile()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    CUtil.pipe(in, out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            LogUtils.i(TAG, "zipAndUploadTypeFile zip fail: " + e);
            CUtil.deleteFile(zip);
            return;
        }
        // Reached only when every entry was written and the stream closed without error.
        CUtil.deleteFile(folder);

        // The URL is read now, not when the upload runs, so a later setUploadUrl does not change
        // where this zip goes.
        final String url = ConfigCore.getInstance().getUploadUrl();
        if (url != null && !url.isEmpty()) {
            // The post runs on the upload thread, so this method returns before it starts.
            mUploadExecutor.execute(() -> upload(type, zip, url));
        }
    }

    private void upload(String type, File zip, String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/zip");
            // These headers tell the server the snapshot type and the zip's file name.
            conn.setRequestProperty("X-Crash-Type", type);
            conn.setRequestProperty("X-Crash-File", zip.getName());
            // Fixed-length streaming sends the file size as Content-Length instead of buffering
            // the whole body in memory.
            conn.setFixedLengthStreamingMode((int) zip.length());
            try (InputStream in = new FileInputStream(zip); OutputStream out = conn.getOutputStream()) {
                CUtil.pipe(in, out);
            }
            // getResponseCode waits for the answer. Only a 2xx answer deletes the zip; other codes
            // and any exception leave it in the upload folder.
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                CUtil.deleteFile(zip);
                LogUtils.i(TAG, "upload ok: " + zip.getName());
            } else {
                LogUtils.i(TAG, "upload fail, code " + code + ": " + zip.getName());
            }
        } catch (Throwable e) {
            // Any Throwable is only logged, so the upload thread goes on to serve later zips.
            LogUtils.i(TAG, "upload fail: " + e);
        } finally {
            if (conn != null) {
                // Releases the connection whether the post succeeded or not.
                conn.disconnect();
            }
        }
    }
}
