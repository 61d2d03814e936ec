/*
 * The host device's details, built by the host app and stored as JSON by OAuthConst.
 */
package com.netease.cloudmusic.minisdkbase.config

import com.netease.cloudmusic.minisdkbase.utils.SystemVersionProvider
import org.json.JSONObject

/**
 * The constructor is private, so DeviceInfo is made only through Builder.build, which copies the
 * builder's values at that moment.
 */
class DeviceInfo private constructor(builder: Builder) {

    val channel = builder.channel
    val deviceId = builder.deviceId
    val deviceType = builder.deviceType
    val appVer = builder.appVer
    val os = builder.os
    val brand = builder.brand
    val model = builder.model
    val clientIp = builder.clientIp
    /**
     * osVer is the only var; it is set at construction and can be replaced later, before toJson.
     */
    var osVer = SystemVersionProvider()

    /**
     * Each call builds a new JSONObject. Fields never set on the builder appear as empty strings,
     * so a builder given only channel("x") yields deviceId "".
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("channel", channel)
            .put("deviceId", deviceId)
            .put("deviceType", deviceType)
            .put("appVer", appVer)
            .put("os", os)
            .put("brand", brand)
            .put("model", model)
            .put("clientIp", clientIp)
            .put("osVer", osVer)
    }

    /**
     * Every setter returns the builder so calls chain, and a second call to the same setter
     * replaces the first value. Each build gives a new DeviceInfo.
     */
    class Builder {
        internal var channel = ""
        internal var deviceId = ""
        internal var deviceType = ""
        internal var appVer = ""
        internal var os = ""
        internal var brand = ""
        internal var model = ""
        internal var clientIp = ""

        fun channel(channel: String) = apply { this.channel = channel }
        fun deviceId(deviceId: String) = apply { this.deviceId = deviceId }
        fun deviceType(deviceType: String) = apply { this.deviceType = deviceType }
        fun appVer(appVer: String) = apply { this.appVer = appVer }
        fun os(os: String) = apply { this.os = os }
        fun brand(brand: String) = apply { this.brand = brand }
        fun model(model: String) = apply { this.model = model }
        fun clientIp(clientIp: String) = apply { this.clientIp = clientIp }

        fun build() = DeviceInfo(this)
    }
}
