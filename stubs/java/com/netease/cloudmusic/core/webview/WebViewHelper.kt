// Stands in for the outside web-view library: its helper for running local JavaScript.
package com.netease.cloudmusic.core.webview

import android.webkit.WebView

/** Runs [js], a `javascript:` URL, in [webView]; does nothing for a null view. */
fun loadLocalJs(webView: WebView?, js: String) {
    webView?.loadUrl(js)
}
