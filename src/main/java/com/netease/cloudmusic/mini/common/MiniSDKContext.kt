/*
 * Holds the application Context that MiniPlayerSDK.init hands in, for code that has no Context of
 * its own.
 */
package com.netease.cloudmusic.mini.common

import android.content.Context

object MiniSDKContext {

    private lateinit var context: Context

    @JvmStatic
    fun getAppContext(): Context = context

    @JvmStatic
    fun setAppContext(appContext: Context) {
        context = appContext.applicationContext ?: appContext
    }
}
