// Stands in for the outside web-view library: pairs the web view a delegate created with its config.
package com.netease.cloudmusic.core.webview.base;

import android.webkit.WebView;

public class BaseWebViewWrapper<C extends BaseWebViewConfig> {
    private final WebView webView;
    private final C config;

    public BaseWebViewWrapper(WebView webView, C config) {
        this.webView = webView;
        this.config = config;
    }

    public WebView getWebView() {
        return webView;
    }
}
