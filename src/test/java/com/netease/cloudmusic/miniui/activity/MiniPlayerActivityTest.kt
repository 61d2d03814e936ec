/*
 * Robolectric tests for MiniPlayerActivity: the main web page fragment takes its arguments from
 * the launch intent, and page lifecycle callbacks hear create and destroy. Window broadcasts from
 * MiniWebViewManagerV2 add and remove a second window or finish the screen, and starting with a
 * user login refreshes the stored profile from the mock server.
 */
package com.netease.cloudmusic.miniui.activity

import android.content.Intent
import android.os.Looper
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdk.login.LoginBean
import com.netease.cloudmusic.minisdk.login.saveSpByLogin
import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.SdkConfig
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.user.ProfileHelper
import com.netease.cloudmusic.miniui.R
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager
import com.netease.cloudmusic.miniui.webview.MiniWebViewManagerV2
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MiniPlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Records callback calls in order.
     */
    private val heard = mutableListOf<String>()
    private val pageCb = object : MiniPlayerUiManager.PlayerPageLifecycleCallback {
        override fun onPageCreate() { heard.add("create") }
        override fun onPageDestroy() { heard.add("destroy") }
    }

    @Before fun init() {
        server.start()
        MiniPlayerSDK.init(app, SdkConfig("appX", "sec", "android", "key", server.url("/").toString(), "https://p.example/d"),
            DeviceInfo.Builder().build())
        // The callback list is global, so reset removes pageCb again.
        MiniPlayerUiManager.playerPageLifecycleCallbacks.add(pageCb)
    }

    private var ctl: org.robolectric.android.controller.ActivityController<MiniPlayerActivity>? = null

    @After fun reset() {
        // Destroyed only when the test has not done so already.
        ctl?.let { if (!it.get().isDestroyed) it.destroy() }
        MiniPlayerUiManager.playerPageLifecycleCallbacks.remove(pageCb)
        server.shutdown()
    }

    /**
     * Each extra is expected unchanged in the main fragment's arguments.
     */
    private fun start() = Robolectric.buildActivity(MiniPlayerActivity::class.java,
        Intent(app, MiniPlayerActivity::class.java).putExtra("initial_url", "https://p.example/main")
            .putExtra("show_close", true).putExtra("window_background_color", 0x11223344)).setup().also { ctl = it }

    /**
     * LocalBroadcastManager delivers on the main looper, so broadcasts only take effect once it is
     * idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun showsMainPageAndTellsCallbacks() {
        val c = start()
        val f = c.get().supportFragmentManager.findFragmentByTag("miniPlayWebView")!!
        val a = f.requireArguments()
        assertEquals(listOf(R.id.container, "https://p.example/main", true, 0x11223344),
            listOf(f.id, a.getString("initial_url"), a.getBoolean("show_close"), a.getInt("window_background_color")))
        // The callback hears create once the activity is set up and destroy when it is destroyed.
        assertEquals(listOf("create"), heard)
        c.destroy()
        assertEquals(listOf("create", "destroy"), heard)
    }

    @Test fun windowBroadcasts() {
        val act = start().get()
        val fm = act.supportFragmentManager
        MiniWebViewManagerV2.openWebView(act, "https://p.example/two"); idle()
        MiniWebViewManagerV2.openWebView(act, "https://p.example/three"); idle()
        val two = fm.findFragmentByTag("commonContainerWebView")!!
        assertEquals(listOf("https://p.example/two", R.id.container, 2),
            listOf(two.requireArguments().getString("initial_url"), two.id, fm.fragments.size))
        MiniWebViewManagerV2.closeWebView(act, "other"); idle()
        // An unknown tag changes nothing.
        assertEquals(2 to false, fm.fragments.size to act.isFinishing)
        MiniWebViewManagerV2.closeWebView(act, "commonContainerWebView"); idle()
        assertNull(fm.findFragmentByTag("commonContainerWebView"))
        // Closing the second window removes it without finishing the screen; closing the main one
        // finishes it.
        assertEquals(false, act.isFinishing)
        MiniWebViewManagerV2.closeWebView(act, "miniPlayWebView"); idle()
        assertEquals(true, act.isFinishing)
    }

    @Test fun resumeRefreshesProfile() {
        server.enqueue(MockResponse().setBody("""{"code":200,"data":{"nickname":"n1"}}"""))
        // A user login not yet expired, so ProfileHelper goes ahead with the fetch.
        saveSpByLogin(LoginBean("tok", "ref", 3600), 1)
        start()
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s, idling the main looper each time, until the profile is stored.
        while (CMSharedPreferences.getString(ProfileHelper.SP_KEY_USER_PROFILE) == null && System.currentTimeMillis() < end) {
            idle(); Thread.sleep(10)
        }
        assertEquals("/openapi/user/profile", server.takeRequest(1, TimeUnit.SECONDS)?.path)
        // The stored profile is the data object's JSON text.
        assertEquals("""{"nickname":"n1"}""", CMSharedPreferences.getString(ProfileHelper.SP_KEY_USER_PROFILE))
    }
}
