/*
 * The SDK's key-value store, backed by the app's SharedPreferences.
 */
package com.netease.cloudmusic.minisdkbase.mmkv

import android.content.Context
import android.content.SharedPreferences
import com.netease.cloudmusic.mini.common.MiniSDKContext

object CMSharedPreferences {

    /**
     * The preferences are looked up on each access, so MiniPlayerSDK.init must set MiniSDKContext
     * first; otherwise reading the lateinit context throws.
     */
    private val sp: SharedPreferences
        get() = MiniSDKContext.getAppContext().getSharedPreferences("mini_sdk", Context.MODE_PRIVATE)

    /**
     * Missing keys read as null here and as 0, 0 or false in the other getters.
     */
    fun getString(key: String): String? = sp.getString(key, null)

    /**
     * apply updates memory at once and writes to disk in the background, so a crash right after
     * can lose the change. A null value removes the key.
     */
    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()

    fun getInt(key: String): Int = sp.getInt(key, 0)

    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun getLong(key: String): Long = sp.getLong(key, 0)

    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    fun getBoolean(key: String): Boolean = sp.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
}
