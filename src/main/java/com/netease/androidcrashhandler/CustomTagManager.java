/*
 * Keeps the host's custom tags in one JSON object. Every change rewrites the param file in
 * InitProxy.sUploadFilePath, so each snapshot copies the tags set before it; before init the tags
 * are only kept in memory.
 */
package com.netease.androidcrashhandler;

import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.CUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomTagManager {
    public static final String PARAM_FILE_NAME = "crashhunter.param";
    private static final CustomTagManager sInstance = new CustomTagManager();
    private final JSONObject mTags = new JSONObject();

    private CustomTagManager() {

    }

    public static CustomTagManager getInstance() {
        return sInstance;
    }

    public synchronized void setCustomTag(String key, long value) {
        put(key, value);
    }

    /**
     * Follows org.json: a null value removes the tag.
     */
    public synchronized void setCustomTag(String key, String value) {
        put(key, value);
    }

    public synchronized void removeCustomTag(String key) {
        mTags.remove(key);
        save();
    }

    private void put(String key, Object value) {
        try {
            mTags.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        save();
    }

    private void save() {
        if (InitProxy.sUploadFilePath != null) {
            CUtil.str2File(mTags.toString(), InitProxy.sUploadFilePath, PARAM_FILE_NAME);
        }
    }
}
