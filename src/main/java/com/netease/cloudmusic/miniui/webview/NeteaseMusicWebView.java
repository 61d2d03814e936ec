/*
 * The WebView the fragment's config factory creates in place of the layout's plain one.
 */
package com.netease.cloudmusic.miniui.webview;

import android.content.Context;
import android.webkit.WebView;

public class NeteaseMusicWebView extends WebView {
    public NeteaseMusicWebView(Context context) {
        super(context);
    }
}
