// Stands in for the outside web-view library: what a WebViewContainerDelegate asks of its host.
package com.netease.cloudmusic.core.webview.base.container;

import androidx.fragment.app.Fragment;

import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig;

public interface IWebViewContainerDelegateHost<C extends BaseWebViewConfig> {
    Fragment getFragment();

    C createWebConfig();

    void onWebConfig(C config);
}
