/*
 * Retrofit on the configured apiBaseUrl with a Gson converter. Every request carries the stored
 * access token, when there is one.
 */
package com.netease.cloudmusic.minisdkbase.network.retrofit

import com.netease.cloudmusic.minisdk.login.KEY_ACCESS_TOKEN
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object CMRetrofit {

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            val accessToken = CMSharedPreferences.getString(KEY_ACCESS_TOKEN)
            chain.proceed(
                if (accessToken.isNullOrEmpty()) request
                else request.newBuilder().header("Authorization", "Bearer $accessToken").build()
            )
        }
        .build()

    private var cached: Retrofit? = null

    /**
     * Built again only when the configured base URL changes.
     */
    val retrofit: Retrofit
        @Synchronized get() {
            val baseUrl = GlobalConfigsProvider.sdkConfig.apiBaseUrl
            return cached?.takeIf { it.baseUrl().toString() == baseUrl }
                ?: Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .also { cached = it }
        }
}
