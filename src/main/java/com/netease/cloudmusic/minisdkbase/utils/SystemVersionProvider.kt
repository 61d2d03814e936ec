/*
 * Supplies the Android OS release string, passed through DeviceUtils.validateAndEncode, as a
 * no-argument function object.
 */
package com.netease.cloudmusic.minisdkbase.utils

import android.os.Build

internal object SystemVersionProvider : () -> String {

    override fun invoke(): String {
        return getSystemVersion()
    }

    private fun getSystemVersion(): String {
        return DeviceUtils.validateAndEncode(Build.VERSION.RELEASE)
    }

}
