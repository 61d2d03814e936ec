/*
 * The page's bridge for one web view: owns its JSBridgeDispatcher and registers the calls the
 * page may make on the fragment (back, close and confirm settings), for opening a new window and
 * for hiding the load view.
 */
package com.netease.cloudmusic.miniui

import android.content.Intent
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.miniui.webview.MiniWebViewManagerV2
import com.netease.cloudmusic.miniui.webview.WebViewFragment

class WebJsBridge(fragment: WebViewFragment, webView: WebView) {

    val dispatcher = JSBridgeDispatcher(webView)

    init {
        dispatcher.registerHandler("setBackMode") { fragment.setBackMode(it.optInt("mode")) }
        dispatcher.registerHandler("setCloseMode") { fragment.setCloseMode(it.optInt("mode")) }
        dispatcher.registerHandler("setBackConfirmUrl") { fragment.setBackConfirmUrl(it.optString("url")) }
        dispatcher.registerHandler("openWindow") {
            MiniWebViewManagerV2.openWebView(fragment.requireContext(), it.optString("url"))
        }
        dispatcher.registerHandler("hideLoading") {
            LocalBroadcastManager.getInstance(fragment.requireContext())
                .sendBroadcast(Intent(WebViewFragment.LOCAL_BROAD_HIDE_LOADING))
        }
    }

    /** Takes one JSON message {"method":..., "params":{...}} from the page. */
    fun handleMessage(message: String?) = dispatcher.handleMessage(message)

    fun release() = dispatcher.release()
}
