/*
 * Reads the app credentials from the global SDK config, checks that they are present, and stores
 * and restores device details as a JSON string in CMSharedPreferences. The check and init methods
 * return a Triple of success flag, numeric code and message, with 0 and an empty message on
 * success. initDeviceInfo must have run before getDeviceInfo can return anything, since both use
 * the same preference key.
 */
package com.netease.cloudmusic.minisdkbase.oauth

import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import org.json.JSONObject

object OAuthConst {

    private const val ERROR_MSG_APP_INFO_NULL = "AppId，appSecret and priKey could not be null or empty!"
    private const val ERROR_MSG_DEVICE_INFO_NULL = "DeviceInfo could not be null!"
    const val ERROR_MSG_UN_SUPPORT_DEVICE = "MiniPlayer need android os not lower than 6.0"
    const val SP_KEY_DEVICE_INFO = "sp_key_device_info"
    const val ERROR_MSG_UN_SUPPORT_PLAY_COMMAND = "UnSupport play command!"

    fun getAppId(): String {
        return GlobalConfigsProvider.sdkConfig.appId
    }

    fun getAppSecret(): String {
        return GlobalConfigsProvider.sdkConfig.appSecret
    }

    fun getClientType(): String {
        return GlobalConfigsProvider.sdkConfig.clientType
    }

    fun getPriKey(): String {
        return GlobalConfigsProvider.sdkConfig.rsaPriKey
    }

    fun checkOAuthConfig(): Triple<Boolean, Int, String?> {
        // All four values must be non-blank; a value of only whitespace fails the check just like
        // an empty one.
        if (getAppId().isBlank() || getAppSecret().isBlank() || getPriKey().isBlank() || getClientType().isBlank()) {
            return Triple(false, 1002, ERROR_MSG_APP_INFO_NULL)
        }
        return Triple(true, 0, "")
    }

    fun initDeviceInfo(deviceInfo: DeviceInfo?): Triple<Boolean, Int, String?> {
        // On null nothing is written, so any device info stored earlier stays in place.
        deviceInfo ?: return Triple(false, 1001, ERROR_MSG_DEVICE_INFO_NULL)
        // Overwrites whatever was stored under this key before.
        CMSharedPreferences.putString(SP_KEY_DEVICE_INFO, deviceInfo.toJson().toString())
        return Triple(true, 0, "")
    }

    fun getDeviceInfo(): DeviceInfo? {
        val deviceInfoJsonStr = CMSharedPreferences.getString(SP_KEY_DEVICE_INFO)
        // Null or empty means initDeviceInfo has never stored anything.
        if (deviceInfoJsonStr.isNullOrEmpty()) return null
        // Each field is read by exact name with getString, which throws JSONException if any key
        // is missing, so a partial entry fails rather than giving null.
        val deviceInfoObject = JSONObject(deviceInfoJsonStr)
        return DeviceInfo.Builder()
                .channel(deviceInfoObject.getString("channel"))
                .deviceId(deviceInfoObject.getString("deviceId"))
                .deviceType(deviceInfoObject.getString("deviceType"))
                .appVer(deviceInfoObject.getString("appVer"))
                .os(deviceInfoObject.getString("os"))
                .brand(deviceInfoObject.getString("brand"))
                .model(deviceInfoObject.getString("model"))
                .clientIp(deviceInfoObject.getString("clientIp"))
                .build().also {
                    // osVer is set on the built object rather than through the builder.
                    it.osVer = deviceInfoObject.getString("osVer")
                }
    }
}
