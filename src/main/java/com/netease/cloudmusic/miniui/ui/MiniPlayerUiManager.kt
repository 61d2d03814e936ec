package com.netease.cloudmusic.miniui.ui

object MiniPlayerUiManager {

    const val THEME_LIGHT = 100
    const val THEME_DARK = 200

    var currTheme = THEME_LIGHT

    /**
     * Told when the player screen is created and destroyed.
     */
    val playerPageLifecycleCallbacks = mutableListOf<PlayerPageLifecycleCallback>()

    interface PlayerPageLifecycleCallback {
        fun onPageCreate()
        fun onPageDestroy()
    }
}
