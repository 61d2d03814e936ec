package com.netease.cloudmusic.minisdkbase.utils

import com.netease.cloudmusic.minisdk.login.KEY_ACCESS_TOKEN
import com.netease.cloudmusic.minisdk.login.KEY_IS_USER_LOGIN
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences

object LoginUtils {

    /**
     * An access token, anonymous or a user's, is stored.
     */
    fun isLogin(): Boolean = !CMSharedPreferences.getString(KEY_ACCESS_TOKEN).isNullOrEmpty()

    /**
     * The stored login is a user's.
     */
    fun isUserLogin(): Boolean = isLogin() && CMSharedPreferences.getBoolean(KEY_IS_USER_LOGIN)
}
