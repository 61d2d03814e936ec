package com.netease.cloudmusic.minisdk.login

/**
 * A login answer; expiresIn is in seconds.
 */
class LoginBean(
    val accessToken: String = "",
    val refreshToken: String? = null,
    val expiresIn: Long = 0,
)
