/*
 * Holds crash-hunter settings: the most frames a thread snapshot keeps and the URL that zipped
 * snapshots are posted to. An empty URL means zips stay in the upload folder.
 */
package com.netease.androidcrashhandler.config;

public class ConfigCore {
    private static final ConfigCore sInstance = new ConfigCore();
    private volatile int mThreadSnapshotFrameMax = 64;
    private volatile String mUploadUrl = "";

    private ConfigCore() {

    }

    public static ConfigCore getInstance() {
        return sInstance;
    }

    public int getThreadSnapshotFrameMax() {
        return mThreadSnapshotFrameMax;
    }

    public String getUploadUrl() {
        return mUploadUrl;
    }

    /**
     * A null URL is stored as "", which turns uploading off.
     */
    public void setUploadUrl(String uploadUrl) {
        mUploadUrl = uploadUrl == null ? "" : uploadUrl;
    }
}
