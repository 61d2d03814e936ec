package com.netease.cloudmusic.minisdkbase.config

/**
 * The host app's settings for the SDK. apiBaseUrl is the SDK's API server and ends with '/';
 * loadUrl is the page that the player screen opens by default.
 */
data class SdkConfig(
    val appId: String = "",
    val appSecret: String = "",
    val clientType: String = "",
    val rsaPriKey: String = "",
    val apiBaseUrl: String = "",
    val loadUrl: String = "",
)
