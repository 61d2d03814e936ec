/*
 * Shows a web page inside a centred, themed card over a translucent backdrop, driving the WebView
 * through a WebViewContainerDelegate that receives this fragment's lifecycle events. onCreateView
 * reads the fragment arguments, builds and sizes the views, starts cookie sync, and passes the
 * layout WebView and initial URL to the delegate, which obtains its clients and callbacks from
 * createWebConfig. The nested web and chrome clients then update shared fields (pageStartUrl,
 * errorUrl, progress, customViewContainer) and the load, reload, progress and close views as pages
 * load, fail or go fullscreen. Back presses go through handleBackPress, which picks an action from
 * backMode and closeMode. A local broadcast can hide the loading view at any time, and
 * onDestroyView unregisters it and releases the bridge and the delegate.
 */
package com.netease.cloudmusic.miniui.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.cloudmusic.core.jsbridge.Dispatcher;
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher;
import com.netease.cloudmusic.core.webview.WebViewHelperKt;
import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig;
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper;
import com.netease.cloudmusic.core.webview.base.container.IWebViewContainerDelegateHost;
import com.netease.cloudmusic.core.webview.base.container.WebViewContainerDelegate;
import com.netease.cloudmusic.mini.common.AppUtilsKt;
import com.netease.cloudmusic.mini.common.MiniSDKContext;
import com.netease.cloudmusic.mini.common.OnBackPressCallback;
import com.netease.cloudmusic.minisdk.utils.BroadcastUtils;
import com.netease.cloudmusic.miniui.R;
import com.netease.cloudmusic.miniui.WebJsBridge;
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public class WebViewFragment extends WebViewFragmentBase implements IWebViewContainerDelegateHost<BaseWebViewConfig>,
        OnBackPressCallback {

    public LinkedHashMap<Integer, Object[]> pendingCalls;
    public boolean pendingFlag;
    public String pendingName;
    public String pendingTag;
    public int pendingCount;
    public WebChromeClient chromeClient;
    /**
     * Non-null only while a fullscreen custom view is attached to the decor view; handleBackPress
     * checks it first so that back leaves fullscreen before doing anything else.
     */
    public ViewGroup customViewContainer;
    /**
     * Last value passed to onProgressChanged, from 0 to 100.
     */
    public int progress = 0;
    public Activity activity;
    /**
     * Set by the load callback in createWebConfig from the URL the delegate reports.
     */
    public String currentUrl;
    /**
     * Written by onPageStarted and read by retryLoad, so a retry reloads the page that last began
     * loading.
     */
    public String pageStartUrl;
    /**
     * Non-null while the reload view is showing for a failed load; onPageFinished keeps the web
     * view hidden and the lifecycle observer keeps the close button visible while it is set.
     */
    public String errorUrl;
    /**
     * Starts as the WebView from the layout and is replaced by the view the delegate reports
     * through the web view callback.
     */
    public WebView webView;
    public ProgressBar progressBar;
    public View loadView;
    public View reloadView;
    public View closeView;
    public String backConfirmUrl;
    public TextView loadingText;
    public TextView loadingViewText;
    public FrameLayout webRootView;

    public boolean pendingReady;

    public FrameLayout containerView;
    /**
     * 0 is the default, 1 runs the page's JS back action, 2 forwards to the activity and 3
     * dispatches EVENT_PAGE_BACK; see handleBackPress.
     */
    public int backMode;
    public int closeMode;
    public int displayMode;
    public ValueCallback fileCallback;
    /**
     * Built when the fragment is constructed with this fragment as host, so it already exists when
     * onCreateView, onPause and onResume forward to it.
     */
    public WebViewContainerDelegate<BaseWebViewConfig> containerDelegate =
            new WebViewContainerDelegate<>(this);

    public boolean pendingToggle;

    public boolean createViewFlag;
    public boolean reportRealTime;
    public boolean showProgressBar = true;
    /**
     * Only read from the arguments when showProgressBar is true; otherwise it stays false.
     */
    public boolean showLoadView;
    public boolean showClose;
    /**
     * ARGB colour with alpha 0xB3 (179 of 255, about 70% opaque), used for the backdrop behind the
     * card unless overridden by window_background_color.
     */
    public int windowBackgroundColor = Color.parseColor("#B3000000");
    public boolean showErrorView = true;
    public boolean updateTitleEnabled = true;
    public boolean httpErrorEnabled = false;
    public String channelName = "";
    public String channelId = "";
    public Map<String, String> extraData = new HashMap<>();
    public int proxyType = 0;
    // Creates the JS bridge for a new web view and hands its dispatcher to the config
    public final Function3 jsBridgeFactory = new Function3<Fragment, WebView, BaseWebViewWrapper, JSBridgeDispatcher>() {
        // Assigns jsBridge before calling getJsDispatcher so that the call returns the new
        // bridge's dispatcher rather than null.
        @Override
        public JSBridgeDispatcher invoke(Fragment fragment, WebView view, BaseWebViewWrapper wrapper) {
            jsBridge = new WebJsBridge(WebViewFragment.this, view);
            return getJsDispatcher();
        }
    };

    /**
     * One-shot flag: the next onPageFinished clears the WebView history and resets it.
     */
    public boolean clearHistoryPending;
    public boolean pendingFlagB = false;
    public String cachedUrl;
    public int pendingCode;
    public String pendingText;
    public boolean deliverFlag = true;
    public long createTime = System.currentTimeMillis();
    /**
     * Registered in onCreateView for LOCAL_BROAD_HIDE_LOADING; unlike hideLoadingUnlessMiniPlayer
     * it hides the load view whatever the fragment tag is.
     */
    public BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WebViewFragment.this.hideLoadView();
        }
    };

    public static boolean isHuaweiDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }

    public final void unregisterLoadingReceiver() {
        // Uses the same activity that registerLoadingReceiver used, which onCreateView sets.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(loadingReceiver);
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Returns null until jsBridgeFactory has created the bridge for a web view.
     */
    public JSBridgeDispatcher getJsDispatcher() {
        if (null != jsBridge) {
            return jsBridge.getDispatcher();
        }
        return null;
    }

    public int getLayoutRes() {
        return R.layout.fragment_webview;
    }

    public int getBackMode() {
        return backMode;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    public final String getSimpleClassName() {
        return this.getClass().getSimpleName();
    }

    public static final int TIMEOUT_MILLIS = 5000;
    public static final int MAX_PROGRESS = 100;
    public static final int DEFAULT_ALPHA = 32;
    public static final String DATA_REPORT_KEY_NAME = "is_data_report_key";
    /**
     * Intent action that loadingReceiver listens for.
     */
    public static final String LOCAL_BROAD_HIDE_LOADING = "local_broad_hide_loading";
    /**
     * Event name dispatched to the page when backMode is 3.
     */
    public static final String EVENT_PAGE_BACK = "event_page_back";


    /**
     * Named values for backMode; handleBackPress also acts on the literal values 2 and 3.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_BACK_JS = 1;

    public static final int CLOSE_NONE = 0;
    public static final int CLOSE_FINISH = 1;
    public static final int CLOSE_CONFIRM = 2;
    public static final int CLOSE_EVENT = 3;

    public static final int DISPLAY_NORMAL = 0;
    public static final int DISPLAY_LANDSCAPE = 1;
    public static final int DISPLAY_FULL = 2;

    public int getCloseMode() {
        return closeMode;
    }

    @Override
    public void onWebConfig(BaseWebViewConfig baseWebViewConfig) {

    }

    /**
     * A press that handleBackPress leaves unhandled goes back a page when the web view can.
     */
    @Override
    public boolean onBackPressed() {
        if (handleBackPress()) {
            return true;
        }
        if (canGoBack()) {
            dismissErrorAndGoBack();
            return true;
        }
        return false;
    }

    public final String processUrl(final String url) {
        return url;
    }

    /**
     * Prefers the wrapper's WebView and falls back to the layout field when the delegate has no
     * wrapper yet or the wrapper has no view.
     */
    public WebView getWebView() {
        BaseWebViewWrapper<BaseWebViewConfig> wrapper = containerDelegate.getWebViewWrapper();
        WebView wrapperWebView = wrapper == null ? null : wrapper.getWebView();
        return wrapperWebView != null ? wrapperWebView : webView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be set before parseArguments, because registerLoadingReceiver, the close button and
        // the theme code all use activity.
        activity = getActivity();
        View layout = inflater.inflate(getLayoutRes(), container, false);
        parseArguments(layout);
        registerLoadingReceiver();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterLoadingReceiver();
        releaseJsBridge();
        containerDelegate.onDestroy();
        // CookieSyncManager.getInstance throws IllegalStateException if createInstance was never
        // called; that case is logged instead of crashing teardown.
        try {
            CookieSyncManager.getInstance().stopSync();
        } catch (IllegalStateException e) {
            Log.e("WebViewFragment", e.getMessage());
        }

    }

    public final void registerLoadingReceiver() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(loadingReceiver,
                new IntentFilter(LOCAL_BROAD_HIDE_LOADING));
    }

    public final void releaseJsBridge() {
        if (null != jsBridge) {
            jsBridge.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        containerDelegate.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        containerDelegate.onResume();
    }

    @Override
    public void onHalfVisibleChanged(boolean halfVisible) {
        containerDelegate.onHalfVisibleChanged(halfVisible);
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, backMode 1 with closeMode
     * 1 runs the JS action and does not finish the activity, while backMode 0 with closeMode 1
     * finishes it. closeMode 2 with an empty backConfirmUrl falls through to the backMode 3 check.
     * Returning false leaves the back press to the caller.
     */
    public boolean handleBackPress() {
        if (customViewContainer != null && customViewContainer.getVisibility() == View.VISIBLE) {
            chromeClient.onHideCustomView();
            return true;
        }
        if (backMode == MODE_BACK_JS) {
            executeJs("javascript:window.api.backaction()");
            return true;
        }
        if (backMode == 2) {
            activity.onBackPressed();
            return true;
        }
        if (closeMode == CLOSE_FINISH) {
            activity.finish();
            return true;
        }
        if (closeMode == CLOSE_CONFIRM && !TextUtils.isEmpty(backConfirmUrl)) {
            return true;
        }
        if (backMode == 3) {
            final Dispatcher jsDispatcher = getJsDispatcher();
            if (null != jsDispatcher) {
                jsDispatcher.dispatchEvent(EVENT_PAGE_BACK, "");
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the error state before delegating, so the reload view does not stay over the previous
     * page.
     */
    public void dismissErrorAndGoBack() {
        if (errorUrl != null) {
            reloadView.setVisibility(View.GONE);
            errorUrl = null;
        }
        containerDelegate.onBackPressed();
    }

    /**
     * Values in the extra bundle are read with getString, so a non-string value is stored in
     * extraData as null.
     */
    public void parseArguments(final View view) {
        String initUrl = null;
        final Bundle bundle = getArguments();
        if (null != bundle) {
            showProgressBar = bundle.getBoolean("show_progress_bar", true);
            if (showProgressBar) {
                showLoadView = bundle.getBoolean("show_load_view", false);
            }
            showClose = bundle.getBoolean("show_close", false);
            windowBackgroundColor = bundle.getInt("window_background_color", windowBackgroundColor);
            proxyType = bundle.getInt("proxy_type", 0);
            initUrl = bundle.getString("initial_url");
            channelName = bundle.getString("channel", "");
            channelId = bundle.getString("channel_id", "");
            final Bundle extra = bundle.getBundle("extra");
            if (null != extra) {
                for (final String key : extra.keySet()) {
                    extraData.put(key, extra.getString(key));
                }
            }
        }

        // Runs even without arguments, using the field defaults and a null initial URL.
        initViews(view, initUrl);
    }

    public final void initViews(View view, String initialUrl) {
        // The views are looked up first because setupEdgeLayout and applyThemeViews use them
        // straight away.
        webRootView = view.findViewById(R.id.webRootView);
        containerView = view.findViewById(R.id.container);
        progressBar = view.findViewById(R.id.progress);
        loadView = view.findViewById(R.id.load);
        reloadView = view.findViewById(R.id.reload);
        closeView = view.findViewById(R.id.iv_close);
        loadingText = view.findViewById(R.id.tv_loading);
        loadingViewText = view.findViewById(R.id.loading_view_text);

        setupEdgeLayout();

        applyThemeViews();

        initCookieSync();

        this.webView = view.findViewById(R.id.webView);

        // The delegate receives the web view before the bgcolor handling below, which changes the
        // background through the delegate.
        containerDelegate.onCreateView(this.webView, initialUrl, createViewFlag);

        // A null URL is parsed as an empty string, so no bgcolor is found. A value such as
        // "ffffff" becomes "#ffffff". An unparseable colour throws IllegalArgumentException, which
        // is caught, and the default background is kept.
        final Uri uri = Uri.parse(initialUrl != null ? initialUrl : "");
        if (uri != null) {
            String bgColor = uri.getQueryParameter("bgcolor");
            if (!TextUtils.isEmpty(bgColor)) {
                if (!bgColor.contains("#")) {
                    bgColor = "#".concat(bgColor);
                }
                try {
                    containerDelegate.changeWebViewBackground(Color.parseColor(bgColor));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        if (showProgressBar) {
            extendProgressBar();
        }

        // The web view stays hidden behind the load view until onProgressChanged reports 100.
        if (showLoadView) {
            getWebView().setVisibility(View.GONE);
            loadView.setVisibility(View.VISIBLE);
        }

        reloadView.setOnClickListener(v -> {
            retryLoad();
            reloadView.setVisibility(View.GONE);
        });
        closeView.setOnClickListener(v -> MiniWebViewManagerV2.INSTANCE.closeWebView(activity, getTag()));
    }

    /**
     * Clears errorUrl first so that the next onPageFinished makes the web view visible again.
     */
    public void retryLoad() {
        errorUrl = null;
        loadPageUrl(getPageStartUrl());
    }

    /**
     * Tints the progress drawable with a brightened fixed color.
     */
    public final void extendProgressBar() {
        // The base grey has value 0x63 (99 of 255); multiplying by 1.2 gives about 119 of 255 with
        // hue and saturation unchanged. mutate keeps the tint off other bars that share the
        // drawable.
        final float[] hsv = new float[3];
        Color.colorToHSV(0xFF5D5D63, hsv);
        hsv[2] *= 1.2f;
        final int color = Color.HSVToColor(hsv);
        progressBar.getProgressDrawable().mutate()
                .setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Does nothing when the bundle or its initial_url entry is missing.
     */
    public void loadInitialUrl(final Bundle bundle) {
        if (null != bundle) {
            final String stringExtra = bundle.getString("initial_url");
            if (null != stringExtra) {
                loadPageUrl(stringExtra);
            }
        }
    }

    public void loadPageUrl(final String url) {
        containerDelegate.loadUrl(url);
    }

    public void executeJs(final String js) {
        // Runs the script in whichever WebView getWebView resolves, so it follows the wrapper's
        // view once that exists.
        WebViewHelperKt.loadLocalJs(getWebView(), js);
    }

    public void addJsInterface(final Object object, final String name) {
        getWebView().addJavascriptInterface(object, name);
    }

    /**
     * Results from activities such as a file chooser must reach the delegate, or the page's
     * pending callback is never answered.
     */
    public void forwardActivityResult(final int code, final int res, final Intent intent) {
        containerDelegate.onActivityResult(code, res, intent);
    }

    public void setPageTitle(final String title) {
        activity.setTitle(title);
    }


    public void setDisplayMode(final int mode) {
        this.displayMode = mode;
    }

    public void setBackMode(final int mode) {
        this.backMode = mode;
    }

    public void setBackConfirmUrl(final String url) {
        this.backConfirmUrl = url;
    }

    public String getPageStartUrl() {
        return this.pageStartUrl;
    }

    public void setCloseMode(final int close) {
        this.closeMode = close;
    }

    public boolean canGoBack() {
        return containerDelegate.canGoBack();
    }

    /**
     * Called from the load callback on every page load.
     */
    public final void applyExtras() {
        applyWindowStyle();
        applyStatusStyle();
    }

    public final void applyWindowStyle() {

    }

    public final void applyStatusStyle() {

    }

    public final void initCookieSync() {
        // Must run before any CookieSyncManager.getInstance call, including the one in
        // onDestroyView.
        CookieSyncManager.createInstance(MiniSDKContext.getAppContext());
        CookieSyncManager.getInstance().startSync();
    }

    public final void hideLoadView() {
        if (loadView != null) {
            loadView.setVisibility(View.GONE);
        }
    }

    /**
     * For the tag "miniPlayWebView" the load view stays up, and loadingReceiver is the only shown
     * way to hide it. Calls getTag().equals, so it expects the fragment to have a tag.
     */
    public final void hideLoadingUnlessMiniPlayer() {
        if (!getTag().equals("miniPlayWebView")) {
            if (loadView != null) {
                loadView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The close button is always revealed on failure so the user can leave. The web view is hidden
     * and the failing URL recorded only when the reload view exists.
     */
    public final void showLoadError(int errorCode, String description, String failingUrl) {
        closeView.setVisibility(View.VISIBLE);
        if (reloadView != null) {
            errorUrl = failingUrl;
            getWebView().setVisibility(View.GONE);
            if (showErrorView) {
                reloadView.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void setupEdgeLayout() {
        webRootView.setBackgroundColor(windowBackgroundColor);
        // A tap on the backdrop outside the card sends an edge-touch broadcast instead of closing
        // anything directly.
        webRootView.setOnClickListener(v -> BroadcastUtils.INSTANCE.sendEdgeTouchBroadcast());

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidthPx = dm.widthPixels;
        // The card takes a fixed fraction of the screen width and a fixed aspect ratio. For
        // example, 1080 px wide gives 878 px width and about 433 px height after the double-to-int
        // casts.
        double scale = 0.8132678132678133;
        double containerWidth = screenWidthPx * scale;
        double containerHeight = containerWidth / 2.0244648318042815;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.width = (int) containerWidth;
        layoutParams.height = (int) containerHeight;
        layoutParams.gravity = Gravity.CENTER;
        containerView.setLayoutParams(layoutParams);
    }

    public final void applyThemeViews() {
        // Theme 100 selects the light resources and 200 the dark ones; any other value leaves the
        // layout defaults.
        final int currTheme = MiniPlayerUiManager.INSTANCE.getCurrTheme();
        if (currTheme == MiniPlayerUiManager.THEME_LIGHT) {
            containerView.setBackgroundResource(R.drawable.bg_web_view_container_light);
            closeView.setBackgroundResource(R.mipmap.ic_close_black);
            loadingText.setTextColor(getResources().getColor(R.color.tv_loading_light));
            loadingViewText.setTextColor(getResources().getColor(R.color.tv_loading_light));
        } else if (currTheme == MiniPlayerUiManager.THEME_DARK) {
            containerView.setBackgroundResource(R.drawable.bg_web_view_container_dark);
            closeView.setBackgroundResource(R.mipmap.ic_close_white);
            loadingText.setTextColor(getResources().getColor(R.color.tv_loading_dark));
            loadingViewText.setTextColor(getResources().getColor(R.color.tv_loading_dark));
        }
    }

    /**
     * Called when the load view is showing and progress reaches 100, just before the web view is
     * revealed.
     */
    public final void applyThemeBackground() {
        final int currTheme = MiniPlayerUiManager.INSTANCE.getCurrTheme();
        if (currTheme == MiniPlayerUiManager.THEME_LIGHT) {
            getWebView().setBackgroundColor(getResources().getColor(R.color.bg_web_view_light));
        } else if (currTheme == MiniPlayerUiManager.THEME_DARK) {
            getWebView().setBackgroundColor(getResources().getColor(R.color.bg_web_view_dark));
        }
    }

    @Override
    public BaseWebViewConfig createWebConfig() {
        String userAgentSuffix = "";
        try {
            // The suffix combines a fixed SDK version string with the host app's versionName. If
            // the package lookup fails, the suffix stays empty.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            userAgentSuffix = String.format(" CloudMusic/%s MiniPlayer/%s", "0.1.2", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (AppUtilsKt.isAppDebug()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


        BaseWebViewConfig baseWebViewConfig = new BaseWebViewConfig(this, jsBridgeFactory, userAgentSuffix);
        // The chrome client is kept in chromeClient so that handleBackPress can call
        // onHideCustomView on it.
        baseWebViewConfig.setWebChromeClient(chromeClient = new MiniChromeClient());
        baseWebViewConfig.setWebViewClientProvider(new Function1<WebView, WebViewClient>() {
            @Override
            public WebViewClient invoke(WebView webView) {
                return new MiniWebViewClient();
            }
        });

        baseWebViewConfig.setChannel(channelName);
        baseWebViewConfig.setChannelId(channelId);
        baseWebViewConfig.setExtraData(extraData);
        baseWebViewConfig.setReportRealTime(reportRealTime);
        baseWebViewConfig.setHttpErrorEnable(httpErrorEnabled);
        // Routes load failures reported by the delegate to showLoadError.
        baseWebViewConfig.setFailedCallback(new Function3<Integer, String, String, Unit>() {
            @Override
            public Unit invoke(Integer errorCode, String description, String failingUrl) {
                showLoadError(errorCode, description, failingUrl);
                return Unit.INSTANCE;
            }
        });

        baseWebViewConfig.setLoadCallback(new Function1<String, String>() {
            @Override
            public String invoke(String url) {
                // processUrl returns the URL unchanged, so currentUrl equals the loaded URL.
                currentUrl = processUrl(url);
                applyExtras();
                return currentUrl;
            }
        });
        baseWebViewConfig.setDealRenderProcessGone(true);
        baseWebViewConfig.setWebViewFactory(() -> new NeteaseMusicWebView(getContext()));

        // Keeps the webView field pointing at the view the delegate actually created.
        baseWebViewConfig.setWebViewCallback((view) -> {
            webView = (WebView) view;
            return Unit.INSTANCE;
        });
        // Hides the close button when FLAG_LOAD_ERROR is not set, unless it was requested or an error page is shown
        baseWebViewConfig.setWebLifecycleObserver((flags, url, extra) -> {
            if ((flags & BaseWebViewConfig.WebLifecycleObserver.FLAG_LOAD_ERROR) == 0 && !showClose && errorUrl == null) {
                closeView.setVisibility(View.GONE);
            }
        });

        return baseWebViewConfig;
    }

    /**
     * Manages visibility, progress and title when a page finishes, and records where each page
     * started.
     */
    public class MiniWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (clearHistoryPending) {
                view.clearHistory();
                clearHistoryPending = false;
            }

            // While errorUrl is set, a finished load does not reveal the web view underneath the
            // reload view.
            if (reloadView != null && errorUrl == null) {
                getWebView().setVisibility(View.VISIBLE);
            }

            progressBar.setVisibility(View.GONE);
            hideLoadingUnlessMiniPlayer();

            if (updateTitleEnabled) {
                final String title = view.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    if (!title.startsWith("https://") && !title.startsWith("http://")) {
                        int idx = title.indexOf("/");
                        if (idx == -1 || !title.substring(0, idx).contains(".")) {
                            setPageTitle(title);
                        }
                    }
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageStartUrl = url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading URLs that start with "orpheus", and
            // nothing else is done with them.
            if (url.startsWith("orpheus")) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /**
     * Handles fullscreen custom views, JS prompts used as the bridge channel, progress and titles.
     */
    public class MiniChromeClient extends WebChromeClient {

        public WebChromeClient.CustomViewCallback customViewCallback;
        public View customView;
        public int originalOrientation;
        public View pendingCustomView;

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.i("WebViewFragment", "SourceID:" + cm.sourceId() + "\nLineNumber:" + cm.lineNumber() + "\nMessage:" + cm.message());
            return super.onConsoleMessage(cm);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Only one custom view at a time; a second request is declined at once through its
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The current orientation is saved so that onHideCustomView can restore it.
            originalOrientation = activity.getRequestedOrientation();
            final FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            customViewContainer = new FrameLayout(activity);
            customViewContainer.setBackgroundColor(Color.BLACK);
            customViewContainer.addView(view, -1);
            decor.addView(customViewContainer, -1);

            customView = view;
            customViewCallback = callback;
            // While fullscreen, the web view is hidden, landscape is forced and FLAG_FULLSCREEN is
            // added to the window.
            getWebView().setVisibility(View.GONE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(layoutParams);
        }

        @Override
        public void onHideCustomView() {
            // Undoes onShowCustomView. Nulling customViewContainer stops handleBackPress from
            // intercepting back for fullscreen again.
            if (customView != null) {
                final FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                decor.removeView(customViewContainer);
                customViewContainer = null;
                customView = null;
                customViewCallback.onCustomViewHidden();
                activity.setRequestedOrientation(originalOrientation);
                WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().setAttributes(layoutParams);
                getWebView().setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // The prompt message carries a bridge call. Confirming with no value and returning
            // true stops the WebView from showing a prompt dialog.
            jsBridge.handleMessage(message);
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // With the load view showing, nothing is drawn until progress reaches 100, then the
            // web view is themed and revealed. Otherwise the bar tracks progress, for example 40
            // shows 40 of 100, and it disappears at 100.
            progress = newProgress;
            if (showProgressBar) {
                if (loadView.getVisibility() == View.VISIBLE) {
                    if (newProgress >= MAX_PROGRESS) {
                        applyThemeBackground();
                        getWebView().setVisibility(View.VISIBLE);
                        hideLoadingUnlessMiniPlayer();
                    }
                } else {
                    progressBar.setMax(MAX_PROGRESS);
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(newProgress >= MAX_PROGRESS ? View.GONE : View.VISIBLE);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (updateTitleEnabled) {
                if (!TextUtils.isEmpty(title)) {
                    if (!title.startsWith("https://") && !title.startsWith("http://")) {
                        setPageTitle(title);
                    }
                }
            }
        }
    }
}
