// Stands in for the outside web-view library: sets up a host's WebView from its config and
// forwards the host's lifecycle to it.
package com.netease.cloudmusic.core.webview.base.container;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig;
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public class WebViewContainerDelegate<C extends BaseWebViewConfig> {
    private final IWebViewContainerDelegateHost<C> host;
    private C config;
    private BaseWebViewWrapper<C> wrapper;
    private WebView webView;

    public WebViewContainerDelegate(IWebViewContainerDelegateHost<C> host) {
        this.host = host;
    }

    /** flag is accepted for the real library's signature; the stand-in does not use it. */
    public void onCreateView(WebView layoutWebView, String initialUrl, boolean flag) {
        config = host.createWebConfig();
        host.onWebConfig(config);
        WebView view = createWebView(config, layoutWebView);
        if (view == null) {
            return;
        }
        webView = view;
        Function1<View, Unit> webViewCallback = config.getWebViewCallback();
        if (webViewCallback != null) {
            webViewCallback.invoke(view);
        }
        wrapper = new BaseWebViewWrapper<>(view, config);

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        String suffix = config.getUserAgentSuffix();
        if (suffix != null && !suffix.isEmpty()) {
            String userAgent = settings.getUserAgentString();
            settings.setUserAgentString((userAgent == null ? "" : userAgent) + suffix);
        }
        view.setWebChromeClient(config.getWebChromeClient());
        Function1<WebView, WebViewClient> provider = config.getWebViewClientProvider();
        final WebViewClient client = provider == null ? null : provider.invoke(view);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                if (client != null) {
                    client.onPageStarted(v, url, favicon);
                }
                notifyObserver(BaseWebViewConfig.WebLifecycleObserver.FLAG_PAGE_STARTED, url, null);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                if (client != null) {
                    client.onPageFinished(v, url);
                }
                notifyObserver(BaseWebViewConfig.WebLifecycleObserver.FLAG_PAGE_FINISHED, url, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return client != null && client.shouldOverrideUrlLoading(v, url);
            }

            @Override
            public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
                if (client != null) {
                    client.onReceivedError(v, errorCode, description, failingUrl);
                }
                Function3<Integer, String, String, Unit> failed = config.getFailedCallback();
                if (failed != null) {
                    failed.invoke(errorCode, description, failingUrl);
                }
                notifyObserver(BaseWebViewConfig.WebLifecycleObserver.FLAG_LOAD_ERROR, failingUrl, errorCode);
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                return config.isDealRenderProcessGone();
            }
        });

        if (config.getJsBridgeFactory() != null) {
            config.getJsBridgeFactory().invoke(host.getFragment(), view, wrapper);
        }
        if (initialUrl != null) {
            loadUrl(initialUrl);
        }
    }

    /** Puts the factory's view where the layout's was (same parent, index, params and id). */
    private static WebView createWebView(BaseWebViewConfig config, WebView layoutWebView) {
        Function0<WebView> factory = config.getWebViewFactory();
        WebView created = factory == null ? null : factory.invoke();
        if (created == null) {
            return layoutWebView;
        }
        if (layoutWebView != null) {
            created.setId(layoutWebView.getId());
            if (layoutWebView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) layoutWebView.getParent();
                int index = parent.indexOfChild(layoutWebView);
                parent.removeViewAt(index);
                parent.addView(created, index, layoutWebView.getLayoutParams());
            }
            layoutWebView.destroy();
        }
        return created;
    }

    private void notifyObserver(int flags, String url, Object extra) {
        BaseWebViewConfig.WebLifecycleObserver observer = config.getWebLifecycleObserver();
        if (observer != null) {
            observer.onPageEvent(flags, url, extra);
        }
    }

    public void loadUrl(String url) {
        if (webView == null || url == null) {
            return;
        }
        Function1<String, String> loadCallback = config.getLoadCallback();
        String target = loadCallback == null ? url : loadCallback.invoke(url);
        if (target != null) {
            webView.loadUrl(target);
        }
    }

    public BaseWebViewWrapper<C> getWebViewWrapper() {
        return wrapper;
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onDestroy() {
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
    }

    /** Goes back in the page history when it can; returns whether it did. */
    public boolean onBackPressed() {
        if (canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void changeWebViewBackground(int color) {
        if (webView != null) {
            webView.setBackgroundColor(color);
        }
    }

    // The stand-in has no file chooser and no half-screen mode, so these two do nothing.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onHalfVisibleChanged(boolean halfVisible) {}
}
