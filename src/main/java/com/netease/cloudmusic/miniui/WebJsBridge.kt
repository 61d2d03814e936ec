/*
 * The page's bridge for one web view: owns its JSBridgeDispatcher and registers the calls the
 * page may make on the fragment (back, close and confirm settings) and for opening a new window.
 */
package com.netease.cloudmusic.miniui

import android.webkit.WebView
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
    }

    /** Takes one JSON message {"method":..., "params":{...}} from the page. */
    fun handleMessage(message: String?) = dispatcher.handleMessage(message)

    fun release() = dispatcher.release()
}
