package com.netease.cloudmusic.minisdk.utils

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.netease.cloudmusic.mini.common.MiniSDKContext

object BroadcastUtils {

    /**
     * Heard by the host app when the backdrop around the player's page is tapped.
     */
    const val ACTION_EDGE_TOUCH = "com.miniplayer.edgeTouch"

    fun sendEdgeTouchBroadcast() {
        LocalBroadcastManager.getInstance(MiniSDKContext.getAppContext()).sendBroadcast(Intent(ACTION_EDGE_TOUCH))
    }
}
