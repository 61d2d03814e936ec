// Stands in for the outside web-view library: the settings a WebViewContainerDelegate applies.
package com.netease.cloudmusic.core.webview.base;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher;
import com.netease.cloudmusic.core.webview.base.container.IWebViewContainerDelegateHost;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public class BaseWebViewConfig {

    /** Hears page events; flags is a combination of the constants below. */
    public interface WebLifecycleObserver {
        int FLAG_PAGE_STARTED = 1;
        int FLAG_PAGE_FINISHED = 2;
        /** Set for a failed load; extra is then the error code. */
        int FLAG_LOAD_ERROR = 4;

        void onPageEvent(int flags, String url, Object extra);
    }

    private final Function3<Fragment, WebView, BaseWebViewWrapper, JSBridgeDispatcher> jsBridgeFactory;
    private final String userAgentSuffix;
    private WebChromeClient webChromeClient;
    private Function1<WebView, WebViewClient> webViewClientProvider;
    private Function3<Integer, String, String, Unit> failedCallback;
    private Function1<String, String> loadCallback;
    private boolean dealRenderProcessGone;
    private Function0<WebView> webViewFactory;
    private Function1<View, Unit> webViewCallback;
    private WebLifecycleObserver webLifecycleObserver;

    /** The delegate is given the host itself, so host is not kept here. */
    public BaseWebViewConfig(IWebViewContainerDelegateHost<?> host,
                             Function3<Fragment, WebView, BaseWebViewWrapper, JSBridgeDispatcher> jsBridgeFactory,
                             String userAgentSuffix) {
        this.jsBridgeFactory = jsBridgeFactory;
        this.userAgentSuffix = userAgentSuffix;
    }

    // The stand-in reports nothing, so these reporting settings are accepted and dropped.
    public void setChannel(String channel) {}

    public void setChannelId(String channelId) {}

    public void setExtraData(Map<String, String> extraData) {}

    public void setReportRealTime(boolean reportRealTime) {}

    public void setHttpErrorEnable(boolean httpErrorEnable) {}

    public void setWebChromeClient(WebChromeClient client) { webChromeClient = client; }

    public void setWebViewClientProvider(Function1<WebView, WebViewClient> provider) { webViewClientProvider = provider; }

    public void setFailedCallback(Function3<Integer, String, String, Unit> callback) { failedCallback = callback; }

    public void setLoadCallback(Function1<String, String> callback) { loadCallback = callback; }

    public void setDealRenderProcessGone(boolean deal) { dealRenderProcessGone = deal; }

    public void setWebViewFactory(Function0<WebView> factory) { webViewFactory = factory; }

    public void setWebViewCallback(Function1<View, Unit> callback) { webViewCallback = callback; }

    public void setWebLifecycleObserver(WebLifecycleObserver observer) { webLifecycleObserver = observer; }

    public Function3<Fragment, WebView, BaseWebViewWrapper, JSBridgeDispatcher> getJsBridgeFactory() { return jsBridgeFactory; }

    public String getUserAgentSuffix() { return userAgentSuffix; }

    public WebChromeClient getWebChromeClient() { return webChromeClient; }

    public Function1<WebView, WebViewClient> getWebViewClientProvider() { return webViewClientProvider; }

    public Function3<Integer, String, String, Unit> getFailedCallback() { return failedCallback; }

    public Function1<String, String> getLoadCallback() { return loadCallback; }

    public boolean isDealRenderProcessGone() { return dealRenderProcessGone; }

    public Function0<WebView> getWebViewFactory() { return webViewFactory; }

    public Function1<View, Unit> getWebViewCallback() { return webViewCallback; }

    public WebLifecycleObserver getWebLifecycleObserver() { return webLifecycleObserver; }
}
