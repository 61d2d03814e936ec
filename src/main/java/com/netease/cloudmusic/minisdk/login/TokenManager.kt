/*
 * Refreshes the user token with the refresh token stored under key_refresh_token, either through a
 * suspend call or through a blocking Retrofit Call. Both paths return early when LoginUtils
 * reports no user login, and both pass returned data to saveSpByLogin. The suspend path also skips
 * tokens that are not expired and only logs failures. The sync path refreshes without an expiry
 * check and falls back to LoginManager.anonymousLogin with scene 1001 on any failure.
 */
package com.netease.cloudmusic.minisdk.login

import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.minisdk.AuthApi
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import com.netease.cloudmusic.minisdkbase.utils.TokenCheckUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TokenManager {

    const val TAG = "TokenManager"

    /**
     * 异步刷新 token
     */
    fun refreshTokenAsync() {
        // Fire-and-forget on sdkScope's IO dispatcher: the caller cannot wait for completion, and
        // refreshToken catches request errors itself.
        MiniPlayerSDK.sdkScope.launch(Dispatchers.IO) {
            refreshToken()
        }
    }

    /**
     * 刷新 token
     */
    suspend fun refreshToken() {
        if (!LoginUtils.isUserLogin()) {
            MiniSDKLogUtils.i(TAG, "refreshToken no user login")
            return
        }
        // Only this suspend path checks expiry; refreshTokenSync does not.
        if (!TokenCheckUtils.isTokenExpire()) {
            return
        }
        val authApi = CMRetrofit.retrofit.create(AuthApi::class.java)
        runCatching {
            authApi.refreshToken(
                MiniPlayerSDK.appId,
                MiniPlayerSDK.appSecret,
                CMSharedPreferences.getString(KEY_REFRESH_TOKEN)
            )
        }.onFailure {
            MiniSDKLogUtils.e(TAG, "refreshToken error: ${it.message}")
            it.printStackTrace()
        }.getOrNull()?.also { response ->
            if (response.isSuccess) {
                MiniSDKLogUtils.i(TAG, "refreshToken success")
                val apiBean = response.data
                if (apiBean != null) {
                    // Uses the fixed scene 1002, unlike refreshTokenSync, which takes its scene
                    // from the caller.
                    saveSpByLogin(apiBean, 1002)
                }
            }
        }
    }

    /**
     * 同步刷新 token
     * @param scene 触发场景
     */
    fun refreshTokenSync(scene: Int) {
        if (!LoginUtils.isUserLogin()) {
            MiniSDKLogUtils.i(TAG, "refreshTokenSync no user login")
            return
        }
        MiniSDKLogUtils.i(TAG, "refreshTokenSync")
        val authApi = CMRetrofit.retrofit.create(AuthApi::class.java)
        runCatching {
            // execute() blocks the calling thread until the HTTP exchange finishes.
            val response =
                authApi.refreshTokenCall(
                    MiniPlayerSDK.appId,
                    MiniPlayerSDK.appSecret,
                    CMSharedPreferences.getString(KEY_REFRESH_TOKEN)
                ).execute().body()
            // A null body, which Retrofit returns for a non-2xx status, and an unsuccessful API
            // response both take the fallback branch; a successful response with null data does
            // nothing.
            if (response != null && response.isSuccess) {
                val apiBean = response.data
                if (apiBean != null) {
                    MiniSDKLogUtils.i(TAG, "refreshTokenSync success")
                    saveSpByLogin(apiBean, scene)
                }
            } else {
                MiniSDKLogUtils.i(TAG, "refreshTokenSync error, code : ${response?.code}")
                // refresh token 失败，降级匿名登录
                LoginManager.anonymousLogin(scene = 1001)
            }
        }.onFailure {
            // Exceptions thrown by execute() or saveSpByLogin land here and also trigger the
            // anonymous login fallback.
            MiniSDKLogUtils.e(TAG, "refreshTokenSync error: ${it.message}")
            it.printStackTrace()
            // refresh token 失败，降级匿名登录
            LoginManager.anonymousLogin(scene = 1001)
        }
    }

}
