/*
 * Stores the login state in CMSharedPreferences.
 */
package com.netease.cloudmusic.minisdk.login

import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences

const val KEY_ACCESS_TOKEN = "key_access_token"
const val KEY_REFRESH_TOKEN = "key_refresh_token"
const val KEY_EXPIRE_TIME = "key_expire_time"
const val KEY_IS_USER_LOGIN = "key_is_user_login"
const val KEY_LOGIN_SCENE = "key_login_scene"

/**
 * Anonymous login keeps only the access token. A null putString removes the refresh token, the
 * expiry is 0 and the user flag is false.
 */
fun saveSpByAnonymousLogin(accessToken: String, scene: Int) {
    CMSharedPreferences.putString(KEY_ACCESS_TOKEN, accessToken)
    CMSharedPreferences.putString(KEY_REFRESH_TOKEN, null)
    CMSharedPreferences.putLong(KEY_EXPIRE_TIME, 0)
    CMSharedPreferences.putBoolean(KEY_IS_USER_LOGIN, false)
    CMSharedPreferences.putInt(KEY_LOGIN_SCENE, scene)
}

/**
 * Used after a full login, so the user flag is true and the refresh token is stored as the bean
 * gives it, even null.
 */
fun saveSpByLogin(bean: LoginBean, scene: Int) {
    CMSharedPreferences.putString(KEY_ACCESS_TOKEN, bean.accessToken)
    CMSharedPreferences.putString(KEY_REFRESH_TOKEN, bean.refreshToken)
    // Stores an absolute time in milliseconds: expiresIn 7200 at time T gives T + 7,200,000.
    CMSharedPreferences.putLong(KEY_EXPIRE_TIME, System.currentTimeMillis() + bean.expiresIn * 1000)
    CMSharedPreferences.putBoolean(KEY_IS_USER_LOGIN, true)
    CMSharedPreferences.putInt(KEY_LOGIN_SCENE, scene)
}
