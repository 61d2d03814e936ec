/*
 * The body of every SDK API response. exception is never read from JSON; it carries a failure
 * cause when one is known.
 */
package com.netease.cloudmusic.mini.net.api

class ApiResult<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T? = null,
) {
    @Transient
    var exception: Throwable? = null

    val isSuccess: Boolean
        get() = code == 200
}
