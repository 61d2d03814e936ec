package com.netease.cloudmusic.minisdkbase.utils

import java.net.URLEncoder

object DeviceUtils {

    /**
     * A value with any character outside printable ASCII is URL-encoded, so that it is safe in an
     * HTTP header; a plain value comes back unchanged.
     */
    fun validateAndEncode(value: String): String {
        return if (value.all { it in ' '..'~' }) value else URLEncoder.encode(value, "UTF-8")
    }
}
