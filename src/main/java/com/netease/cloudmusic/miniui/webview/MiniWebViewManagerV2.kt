/*
 * The only senders of MiniPlayerActivity's window broadcasts.
 */
package com.netease.cloudmusic.miniui.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.netease.cloudmusic.miniui.activity.MiniPlayerActivity

object MiniWebViewManagerV2 {

    /**
     * Closes the window tagged tag: the second window is removed, the main one finishes the screen.
     */
    fun closeWebView(activity: Activity, tag: String?) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            Intent(MiniPlayerActivity.ACTION_HIDE_WINDOW).putExtra(MiniPlayerActivity.EXTRA_TAG_KEY, tag)
        )
    }

    /**
     * Opens url in a second window over the player's page, with its own close button.
     */
    fun openWebView(context: Context, url: String) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent(MiniPlayerActivity.ACTION_OPEN_WINDOW).putExtra("initial_url", url).putExtra("show_close", true)
        )
    }
}
