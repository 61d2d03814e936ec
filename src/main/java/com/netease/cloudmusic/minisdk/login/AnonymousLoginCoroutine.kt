/*
 * Sends one anonymous login request for MiniPlayerSDK.appId and, when the response succeeds and
 * carries data, passes the returned access token and the constructor's scene to
 * saveSpByAnonymousLogin. Failures are only logged, so callers get neither a result nor an
 * exception.
 */
package com.netease.cloudmusic.minisdk.login

import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.minisdk.AuthApi
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit

class AnonymousLoginCoroutine(private val scene: Int) {

    suspend fun login() {
        val authApi = CMRetrofit.retrofit.create(AuthApi::class.java)
        // runCatching turns a thrown request error into a failure, and getOrNull then yields null
        // so the also block is skipped.
        runCatching {
            authApi.anonymousLogin(MiniPlayerSDK.appId)
        }.onFailure {
            MiniSDKLogUtils.d("LoginUtils", "anonymousLogin error ${it.message}")
            it.printStackTrace()
        }.getOrNull()?.also { response ->
            if (response.isSuccess) {
                MiniSDKLogUtils.d("LoginUtils", "anonymousLogin success")
                val apiBean = response.data
                if (apiBean != null) {
                    saveSpByAnonymousLogin(apiBean.accessToken, scene)
                }
            }
        }
    }

}
