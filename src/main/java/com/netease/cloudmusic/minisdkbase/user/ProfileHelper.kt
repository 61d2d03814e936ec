/*
 * Fetches the signed-in user's profile over CMRetrofit and keeps the reply's data object as JSON
 * text in CMSharedPreferences, so the last successful fetch stays readable after later failures.
 */
package com.netease.cloudmusic.minisdkbase.user

import com.google.gson.JsonObject
import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.mini.net.api.ApiResult
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import retrofit2.http.GET

object ProfileHelper {

    const val SP_KEY_USER_PROFILE = "sp_key_user_profile"

    interface UserApi {
        @GET("openapi/user/profile")
        suspend fun getUserProfile(): ApiResult<JsonObject>
    }

    /**
     * Fetches the signed-in user's profile and stores it as JSON; without a user login it does
     * nothing. Failures are only logged.
     */
    suspend fun refreshUserData() {
        if (!LoginUtils.isUserLogin()) return
        runCatching {
            // The service is made anew on each call, so a changed apiBaseUrl is used, and the
            // stored bearer token is added by CMRetrofit's interceptor.
            CMRetrofit.retrofit.create(UserApi::class.java).getUserProfile()
        }.onFailure {
            MiniSDKLogUtils.e("ProfileHelper", "refreshUserData error: ${it.message}")
        }.getOrNull()?.also { response ->
            val profile = response.data
            // A non-success reply, or one with null data, writes nothing.
            if (response.isSuccess && profile != null) {
                CMSharedPreferences.putString(SP_KEY_USER_PROFILE, profile.toString())
            }
        }
    }
}
