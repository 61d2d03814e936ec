/*
 * Obtains an authorization code either through the client SDK or through a web page, and reports
 * it as a (status, code) pair: 200 means success with the code, -1 means not authorized, and 0
 * means any other outcome. getAuthCode stores the callback in h5AuthCallback and then runs the SDK
 * request. That request's result callback maps the SDK status and caches both status and code in
 * CMSharedPreferences. authByH5 launches a VIEW intent carrying an encoded page URL, and the
 * result comes back later through parseCodeByUrl, which extracts the code, answers h5AuthCallback
 * once and clears it. Each request carries a fresh 8-character random state, kept in authState; a
 * code is taken only from a URL that carries that state back.
 */
package com.netease.cloudmusic.minisdk.login.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.netease.cloudmusic.mini.common.MiniSDKContext
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.opensdk.commonv2.CloudMusicApiClient
import java.security.SecureRandom

/**
 * 登录管理器，配合mini sdk提供的登录态，提供使用mini-sdk的登录态
 */
object CloudMusicAuthLoginManager {
    const val SP_KEY_GRANT_CODE = "sp_key_grant_code" // 缓存获取授权的Code
    const val SP_KEY_GRANT_CODE_STATUS = "sp_key_grant_code_status" // 缓存获取授权的状态 -1未授权 200成功 其他为0

    /**
     * Shared between getAuthCode, authByH5 and parseCodeByUrl. Both requests set it, and it is reset to null
     * after parseCodeByUrl invokes it, so a later URL with no new request notifies no
     * one.
     */
    var h5AuthCallback: ((Pair<Int, String?>) -> Unit)? = null

    /** The state that the pending request sent; parseCodeByUrl clears it with h5AuthCallback. */
    private var authState: String? = null

    /**
     * 授权登录获取Code
     */
    fun getAuthCode(redirectUrl: String, callback: (Pair<Int, String?>) -> Unit) {
        h5AuthCallback = callback
        getAuthCodeBySDK(redirectUrl, callback)
    }

    /**
     * SDK模式获取授权Code
     */
    private fun getAuthCodeBySDK(redirectUrl: String, callback: (Pair<Int, String?>) -> Unit) {
        // If the application context is null, nothing happens and the callback is never invoked.
        MiniSDKContext.getAppContext().applicationContext?.let { applicationContext ->
            val deviceInfo = OAuthConst.getDeviceInfo()
            val cmApiClient = CloudMusicApiClient(applicationContext, OAuthConst.getAppId(), null)
            cmApiClient.apply {
                setState(getRandomStr().also { authState = it })
                setClientType(OAuthConst.getClientType())
                setBrand(deviceInfo?.brand)
                setOs(deviceInfo?.os)
                setChannel(deviceInfo?.channel)
                setRedirectUrl(redirectUrl)
                // The schema URL is the app id followed by ://miniui?url=, and it is
                // percent-encoded before it is handed to the client.
                setSchemaUrl(Uri.encode(OAuthConst.getAppId() + "://miniui?url="))
                registerResultCallback {
                    when (it.status) {
                        1 -> {// 1-OK 二次授权（授权成功）
                            CMSharedPreferences.putInt(SP_KEY_GRANT_CODE_STATUS, 200)
                            CMSharedPreferences.putString(SP_KEY_GRANT_CODE, it.code)
                            callback.invoke(Pair(200, it.code))
                            cmApiClient.unregisterResultCallback()
                        }
                        -1 -> {// 负二次授权（未授权）
                            CMSharedPreferences.putInt(SP_KEY_GRANT_CODE_STATUS, -1)
                            callback.invoke(Pair(-1, null))
                        }
                        else -> {
                            CMSharedPreferences.putInt(SP_KEY_GRANT_CODE_STATUS, 0)
                            callback.invoke(Pair(0, null))
                        }
                    }
                }
                callApi()
            }
        }
    }

    /**
     * H5模式获取授权Code
     */
    fun authByH5(context: Context, callback: (Pair<Int, String?>) -> Unit) {
        h5AuthCallback = callback
        val deviceInfo = OAuthConst.getDeviceInfo()
        val url = "https://music.163.com/g/music-user-collection/unisdk-oauth/index.html?clientId=" +
                OAuthConst.getAppId() + "&state=" + getRandomStr().also { authState = it } + "&clientType=android&schemaUrl=" +
                Uri.encode(OAuthConst.getAppId() + "://miniui?url=") + "&redirectUrl=" +
                Uri.encode("https://auth.example/authorized.html") + "&os=" +
                deviceInfo?.os + "&channel=" +
                deviceInfo?.channel + "&brand=" +
                deviceInfo?.brand
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse("orpheus://openurl?url=" + Uri.encode(url))
        context.startActivity(intent)
    }

    /**
     * 二次授权返回code
     */
    fun parseCodeByUrl(url: String) {
        // Decoding first means that a percent-encoded code= can still be found.
        val srcUrl = Uri.decode(url)
        if (srcUrl.contains("code=")) {
            // Takes the text after the first "code=" up to the next '&'. For example, a decoded
            // "...?code=AB12&state=X" gives "AB12" when X is the pending request's state, while a
            // URL that ends in "code=", or carries another state or none, gives status 0.
            val codeStr = srcUrl.substringAfter("code=")
            val code = if (codeStr.contains("&")) {
                codeStr.substring(0, codeStr.indexOf("&"))
            } else {
                codeStr
            }
            val state = srcUrl.substringAfter("state=", "").substringBefore("&")
            if (code.isNotEmpty() && state == authState) {
                CMSharedPreferences.putInt(SP_KEY_GRANT_CODE_STATUS, 200)
                CMSharedPreferences.putString(SP_KEY_GRANT_CODE, code)
                h5AuthCallback?.invoke(Pair(200, code))
            } else {
                h5AuthCallback?.invoke(Pair(0, null))
            }
        } else {
            h5AuthCallback?.invoke(Pair(0, null))
        }
        h5AuthCallback = null
        authState = null
    }

    private val secureRandom = SecureRandom()

    private fun getRandomStr(): String {
        val charArray = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        // Picks eight characters uniformly from the 36 digits and capital letters using
        // SecureRandom, for example 7K2QZ0AB, and uses them as the state value.
        return (1..8).map { charArray[secureRandom.nextInt(charArray.length)] }.joinToString("")
    }
}
