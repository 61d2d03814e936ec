package com.netease.cloudmusic.mini.common

import android.content.pm.ApplicationInfo

/**
 * Whether the host app is debuggable.
 */
fun isAppDebug(): Boolean {
    return (MiniSDKContext.getAppContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
