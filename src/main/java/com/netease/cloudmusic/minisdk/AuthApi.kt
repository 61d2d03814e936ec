/*
 * Retrofit calls for anonymous login and token refresh. Each posts form fields and is answered
 * with an ApiResult wrapping a LoginBean.
 */
package com.netease.cloudmusic.minisdk

import com.netease.cloudmusic.mini.net.api.ApiResult
import com.netease.cloudmusic.minisdk.login.LoginBean
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AuthApi {

    @FormUrlEncoded
    @POST("openapi/login/anonymous")
    suspend fun anonymousLogin(@Field("appId") appId: String): ApiResult<LoginBean>

    @FormUrlEncoded
    @POST("openapi/token/refresh")
    suspend fun refreshToken(
        @Field("appId") appId: String,
        @Field("appSecret") appSecret: String,
        @Field("refreshToken") refreshToken: String?,
    ): ApiResult<LoginBean>

    /**
     * Sends the same refresh request as refreshToken, but returns a Call for code outside
     * coroutines to run with execute or enqueue.
     */
    @FormUrlEncoded
    @POST("openapi/token/refresh")
    fun refreshTokenCall(
        @Field("appId") appId: String,
        @Field("appSecret") appSecret: String,
        @Field("refreshToken") refreshToken: String?,
    ): Call<ApiResult<LoginBean>>
}
