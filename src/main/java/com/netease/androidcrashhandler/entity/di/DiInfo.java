/*
 * Writes the device info file, a small JSON object with the brand, model and Android version,
 * which every snapshot directory gets a copy of.
 */
package com.netease.androidcrashhandler.entity.di;

import android.os.Build;

import com.netease.androidcrashhandler.util.CUtil;

import org.json.JSONObject;

public class DiInfo {
    public static String sCurFileName = "di_info.json";

    /**
     * Returns false when the JSON could not be built or the file could not be written.
     */
    public static boolean writeDiFile(String dir) {
        try {
            JSONObject info = new JSONObject();
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("sdk_int", Build.VERSION.SDK_INT);
            info.put("release", Build.VERSION.RELEASE);
            return CUtil.str2File(info.toString(), dir, sCurFileName);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
