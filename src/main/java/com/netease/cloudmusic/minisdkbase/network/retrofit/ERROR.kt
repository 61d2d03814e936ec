package com.netease.cloudmusic.minisdkbase.network.retrofit

/**
 * A failure reported to SDK callers: its cause, the response code and message, and the kind of
 * request that failed.
 */
data class ERROR(
    val cause: Throwable? = null,
    val code: Int = 0,
    val message: String? = null,
    val type: Int = 0,
)
