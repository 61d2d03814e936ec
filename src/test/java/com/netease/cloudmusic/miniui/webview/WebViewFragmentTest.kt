/*
 * Robolectric tests of the player screen's main web view fragment. setUp runs MiniPlayerSDK.init
 * with the test url as loadUrl, builds MiniPlayerActivity through setup() with the same url, and
 * takes the fragment tagged "miniPlayWebView" and its web view. Tests act as the page would, by
 * sending JSON bridge messages as JS prompts and by calling the shadow web view client's
 * callbacks. They then idle the main looper, so that posted work and local broadcasts land before
 * the asserts. tearDown walks the controller through pause, stop and destroy.
 */
package com.netease.cloudmusic.miniui.webview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdk.utils.BroadcastUtils
import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.SdkConfig
import com.netease.cloudmusic.miniui.R
import com.netease.cloudmusic.miniui.activity.MiniPlayerActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WebViewFragmentTest {
    /**
     * The bgcolor query value is what showsInitialPage expects as the web view's background,
     * checked against Color.parseColor("#ff0000").
     */
    private val url = "https://page.example/p?bgcolor=ff0000"
    private lateinit var controller: ActivityController<MiniPlayerActivity>
    private lateinit var activity: MiniPlayerActivity
    private lateinit var fragment: WebViewFragment
    private lateinit var webView: WebView

    @Before fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // SdkConfig is positional here: apiBaseUrl is left empty and loadUrl is url. init has to
        // run before the activity is built, so that MiniSDKContext and the config are already set.
        MiniPlayerSDK.init(app, SdkConfig("app", "secret", "android", "key", "", url), DeviceInfo.Builder().deviceId("d").build())
        controller = Robolectric.buildActivity(MiniPlayerActivity::class.java,
            Intent(app, MiniPlayerActivity::class.java).putExtra("initial_url", url)).setup()
        activity = controller.get()
        fragment = activity.supportFragmentManager.findFragmentByTag("miniPlayWebView") as WebViewFragment
        webView = fragment.getWebView()
    }

    @After fun tearDown() {
        controller.pause().stop().destroy()
    }

    /**
     * Passes msg to the chrome client's onJsPrompt and asserts that it was handled. Returns the
     * value the result receiver got, or null when the handler neither confirmed nor cancelled the
     * prompt.
     */
    private fun prompt(msg: String): Boolean? {
        var confirmed: Boolean? = null
        val result = JsPromptResult(JsResult.ResultReceiver { r -> confirmed = r.result })
        assertTrue(shadowOf(webView).webChromeClient.onJsPrompt(webView, url, msg, "", result))
        return confirmed
    }

    /**
     * Goes through the activity's OnBackPressedDispatcher, the same path the back key takes, so
     * callbacks that fragments registered there run before the activity's default.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    /**
     * The main looper is paused in Robolectric, so posted runnables and local broadcast deliveries
     * only run when idle is called.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sends a down and then an up at one point with event time 0, which the root view handles as a
     * tap.
     */
    private fun tap(root: View, x: Float, y: Float) {
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        idle()
    }

    @Test fun showsInitialPage() {
        assertTrue(webView is NeteaseMusicWebView)
        assertSame(webView, fragment.requireView().findViewById<View>(R.id.webView))
        assertTrue(webView.settings.userAgentString.contains(" MiniPlayer/"))
        assertTrue(shadowOf(webView).webChromeClient is WebViewFragment.MiniChromeClient)
        assertNotNull(shadowOf(webView).webViewClient)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(url, fragment.currentUrl)
        // Red comes from bgcolor=ff0000 in url.
        assertEquals(Color.parseColor("#ff0000"), shadowOf(webView).backgroundColor)
        // the close button is sized to its word-carrying placeholder, not to a small square
        val close = fragment.closeView.background
        assertEquals(close.intrinsicWidth.toFloat() / close.intrinsicHeight,
            fragment.closeView.layoutParams.width.toFloat() / fragment.closeView.layoutParams.height, 0.05f)
        assertTrue(close.intrinsicWidth > 2 * close.intrinsicHeight)
    }

    /**
     * Reaching progress 100 alone leaves the load view up. Only the page's hideLoading message
     * hides it, through the LOCAL_BROAD_HIDE_LOADING broadcast, which needs idle to be delivered.
     */
    @Test fun pageHidesMainLoadView() {
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.VISIBLE, fragment.loadView.visibility)
        prompt("""{"method":"hideLoading","params":{}}""")
        idle()
        assertEquals(View.GONE, fragment.loadView.visibility)
    }

    @Test fun onlyBackdropTapSendsEdgeTouch() {
        var edgeTouches = 0
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { edgeTouches++ }
        }, IntentFilter(BroadcastUtils.ACTION_EDGE_TOUCH))
        // Lets pending work finish, so the views have their layout bounds before the taps use
        // them.
        idle()
        val card = fragment.containerView
        assertEquals(View.VISIBLE, fragment.loadView.visibility)
        // The centre of containerView lies on the card, so no edge touch is sent. (1, 1) is the
        // backdrop's corner, which sends exactly one.
        tap(fragment.webRootView, card.left + card.width / 2f, card.top + card.height / 2f)
        assertEquals(0, edgeTouches)
        tap(fragment.webRootView, 1f, 1f)
        assertEquals(1, edgeTouches)
    }

    @Test fun windowOpenedByPageClosesItselfOnly() {
        val windowUrl = "https://page.example/window"
        // openWindow goes through MiniWebViewManagerV2.openWebView, which broadcasts
        // ACTION_OPEN_WINDOW with show_close true. After idle, the activity shows it as
        // "commonContainerWebView".
        prompt("""{"method":"openWindow","params":{"url":"$windowUrl"}}""")
        idle()
        val window = activity.supportFragmentManager.findFragmentByTag("commonContainerWebView") as WebViewFragment
        val windowView = window.getWebView()
        shadowOf(windowView).webViewClient.onPageStarted(windowView, windowUrl, null)
        assertEquals(View.VISIBLE, window.closeView.visibility)
        // Closing the second window removes only that fragment. The main fragment stays and the
        // activity keeps running.
        window.closeView.performClick()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("commonContainerWebView"))
        assertSame(fragment, activity.supportFragmentManager.findFragmentByTag("miniPlayWebView"))
        assertFalse(activity.isFinishing)
    }

    /**
     * Trace: after a normal finish the close view is gone. The error shows reload and close and
     * hides the web view, and a later finish for that failed load keeps it hidden. Reload loads
     * start again and hides the reload view. The next finish shows the web view, and close on the
     * main window finishes the activity.
     */
    @Test fun failureShowsReloadThatRetriesAndCloseThatFinishes() {
        val client = shadowOf(webView).webViewClient
        val start = "https://page.example/start"
        client.onPageStarted(webView, start, null)
        client.onPageFinished(webView, start)
        assertEquals(View.GONE, fragment.closeView.visibility)
        client.onReceivedError(webView, -2, "desc", start)
        assertEquals(View.VISIBLE, fragment.reloadView.visibility)
        assertEquals(View.VISIBLE, fragment.closeView.visibility)
        assertEquals(View.GONE, webView.visibility)
        client.onPageFinished(webView, start)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, fragment.closeView.visibility)
        fragment.reloadView.performClick()
        assertEquals(start, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, fragment.reloadView.visibility)
        client.onPageFinished(webView, start)
        assertEquals(View.VISIBLE, webView.visibility)
        fragment.closeView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test fun backFollowsModeSetByPage() {
        // The bridge confirms the prompt. Mode 1 makes back load the page's backaction script,
        // mode 3 makes it raise event_page_back, and mode 0 leaves back to finish the activity.
        assertEquals(true, prompt("""{"method":"setBackMode","params":{"mode":1}}"""))
        back()
        assertEquals("javascript:window.api.backaction()", shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.isFinishing)
        prompt("""{"method":"setBackMode","params":{"mode":3}}""")
        back()
        assertEquals("javascript:window.jsBridge&&window.jsBridge.onEvent(\"event_page_back\",\"\")", shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.isFinishing)
        prompt("""{"method":"setBackMode","params":{"mode":0}}""")
        back()
        assertTrue(activity.isFinishing)
    }

    /**
     * Two history entries let the web view go back. The first back calls goBack once and clears
     * the reload view. With no history left, the second back finishes the activity.
     */
    @Test fun backGoesBackAPageWhileTheWebViewCan() {
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory("https://page.example/next")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "desc", "https://page.example/next")
        assertEquals(View.VISIBLE, fragment.reloadView.visibility)
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(View.GONE, fragment.reloadView.visibility)
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test fun malformedOrUnknownBridgeMessageChangesNothing() {
        // Truncated JSON, plain text and an unknown method are each still confirmed with true.
        // backMode stays 0, nothing new is loaded, and back keeps its default of finishing.
        for (msg in listOf("""{"method":"setBackMode","params":""", "setBackMode 1", """{"method":"nope","params":{"mode":1}}""")) {
            assertEquals(true, prompt(msg))
        }
        assertEquals(0, fragment.backMode)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        back()
        assertTrue(activity.isFinishing)
    }
}
