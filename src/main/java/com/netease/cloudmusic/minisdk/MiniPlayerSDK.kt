/*
 * The SDK's start: the host app calls init once with its settings and device details.
 */
package com.netease.cloudmusic.minisdk

import android.content.Context
import com.netease.cloudmusic.mini.common.MiniSDKContext
import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider
import com.netease.cloudmusic.minisdkbase.config.SdkConfig
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

object MiniPlayerSDK {

    val sdkScope = CoroutineScope(SupervisorJob())

    val appId: String
        get() = GlobalConfigsProvider.sdkConfig.appId

    val appSecret: String
        get() = GlobalConfigsProvider.sdkConfig.appSecret

    /**
     * Returns (success, code, message) as OAuthConst does: the config check's failure, else the
     * result of storing the device info.
     */
    fun init(context: Context, sdkConfig: SdkConfig, deviceInfo: DeviceInfo?): Triple<Boolean, Int, String?> {
        MiniSDKContext.setAppContext(context)
        GlobalConfigsProvider.sdkConfig = sdkConfig
        val configResult = OAuthConst.checkOAuthConfig()
        if (!configResult.first) return configResult
        return OAuthConst.initDeviceInfo(deviceInfo)
    }
}
