package com.netease.cloudmusic.minisdk.login

import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object LoginManager {

    /**
     * Starts one anonymous login on sdkScope's IO dispatcher.
     */
    fun anonymousLogin(scene: Int) = MiniPlayerSDK.sdkScope.launch(Dispatchers.IO) {
        AnonymousLoginCoroutine(scene).login()
    }
}
