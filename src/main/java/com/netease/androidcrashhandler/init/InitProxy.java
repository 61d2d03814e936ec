/*
 * Sets up the crash-hunter working folder. init picks a folder under the app's files directory,
 * publishes it in sUploadFilePath for the snapshot, tag and zip code, and writes the device info
 * file into it. The hardened flag stays false unless the host sets it.
 */
package com.netease.androidcrashhandler.init;

import android.content.Context;

import com.netease.androidcrashhandler.entity.di.DiInfo;

import java.io.File;

public class InitProxy {
    public static String sUploadFilePath;
    private static final String UPLOAD_DIR_NAME = "crashhunter";
    private static final InitProxy sInstance = new InitProxy();
    private volatile boolean mIsHardened = false;

    private InitProxy() {

    }

    public static InitProxy getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        File dir = new File(context.getFilesDir(), UPLOAD_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        sUploadFilePath = dir.getAbsolutePath();
        DiInfo.writeDiFile(sUploadFilePath);
    }

    public boolean isIsHardened() {
        return mIsHardened;
    }

    public void setIsHardened(boolean isHardened) {
        mIsHardened = isHardened;
    }
}
