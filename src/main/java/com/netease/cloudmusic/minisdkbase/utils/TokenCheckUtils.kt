package com.netease.cloudmusic.minisdkbase.utils

import com.netease.cloudmusic.minisdk.login.KEY_EXPIRE_TIME
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences

object TokenCheckUtils {

    /**
     * The stored token's expiry time has passed.
     */
    fun isTokenExpire(): Boolean = System.currentTimeMillis() >= CMSharedPreferences.getLong(KEY_EXPIRE_TIME)
}
