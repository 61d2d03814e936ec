/*
 * Forwards debug, info and error messages unchanged to Android's Log under the given tag.
 */
package com.netease.cloudmusic.mini.common

import android.util.Log

object MiniSDKLogUtils {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
