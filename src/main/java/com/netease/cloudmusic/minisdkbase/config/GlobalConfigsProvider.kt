/*
 * Holds the current SdkConfig, which is all empty strings until init.
 */
package com.netease.cloudmusic.minisdkbase.config

object GlobalConfigsProvider {

    /**
     * Set by MiniPlayerSDK.init.
     */
    var sdkConfig = SdkConfig()
}
