/*
 * Performs an anonymous login only when it is forced or LoginUtils reports no login, and reports
 * the outcome as a success flag paired with an optional ERROR. Unlike AnonymousLoginCoroutine,
 * exceptions from the request are not caught and propagate to the caller.
 */
package com.netease.cloudmusic.minisdk.login

import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.minisdk.AuthApi
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils

class AnonymousLoginJobCoroutine(private val forceLogin: Boolean, private val scene: Int) {

    suspend fun loginJob(): Pair<Boolean, ERROR?> {
        MiniSDKLogUtils.d("LoginUtils", "anonymousLoginJob")
        // With forceLogin false and isLogin() true, no request is made and the result is (true,
        // null).
        if (forceLogin || !LoginUtils.isLogin()) {
            val authApi = CMRetrofit.retrofit.create(AuthApi::class.java)
            val response = authApi.anonymousLogin(MiniPlayerSDK.appId)
            if (response.isSuccess) {
                MiniSDKLogUtils.d("LoginUtils", "anonymousLoginJob success")
                val apiBean = response.data
                if (apiBean != null) {
                    saveSpByAnonymousLogin(apiBean.accessToken, scene)
                    return true to null
                }
            }
            // Reached both when the response is unsuccessful and when a successful response has
            // null data; the ERROR takes its exception, code and message from the response.
            return false to ERROR(response.exception, response.code, response.message)
        } else {
            return true to null
        }
    }

}
