/*
 * Returns loadUrl from the current SDK config, read again on each call.
 */
package com.netease.cloudmusic.miniui.utils

import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider

object UiConfigUtils {

    fun getLoadUrl(): String = GlobalConfigsProvider.sdkConfig.loadUrl
}
