/*
 * Library logging that stays quiet while CrashHunterCore's lib log switch is off.
 */
package com.netease.androidcrashhandler.util;

import android.util.Log;

import com.netease.androidcrashhandler.CrashHunterCore;

public class LogUtils {
    public static void i(String tag, String msg) {
        if (CrashHunterCore.getInstance().isEnableLibLog()) {
            Log.i(tag, msg);
        }
    }
}
