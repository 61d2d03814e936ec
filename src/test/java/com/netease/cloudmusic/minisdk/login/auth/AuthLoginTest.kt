/*
 * Robolectric tests for the auth login manager M: it asks an authorizing app or a web page for a
 * grant code. The answer comes back as a VIEW intent delivered to MiniPlayerActivity, where M
 * checks its state against the request and reports a (status, code) pair to the callback once.
 */
package com.netease.cloudmusic.minisdk.login.auth

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdk.login.auth.CloudMusicAuthLoginManager as M
import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.SdkConfig
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences as SP
import com.netease.cloudmusic.miniui.activity.MiniPlayerActivity
import com.netease.cloudmusic.opensdk.commonv2.CloudMusicApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every answer reported to cb, in order.
     */
    private val got = mutableListOf<Pair<Int, String?>>()
    private val cb: (Pair<Int, String?>) -> Unit = { got.add(it) }

    @Before fun init() {
        MiniPlayerSDK.init(app, SdkConfig("appX", "sec", "android", "key", "", "https://p.example/main"),
            DeviceInfo.Builder().brand("Acme").os("android").channel("ch1").build())
    }

    private var c: ActivityController<MiniPlayerActivity>? = null
    /**
     * Built and set up on first use, then reused; reset destroys it.
     */
    private val screen get() = c ?: Robolectric.buildActivity(MiniPlayerActivity::class.java).setup().also { c = it }

    /**
     * Clearing h5AuthCallback keeps a callback from one test out of the next.
     */
    @After fun reset() { M.h5AuthCallback = null; c?.destroy() }

    /**
     * Hands url to the running activity as a new intent, the way answers arrive.
     */
    private fun deliver(url: String) = screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    @Test fun getAuthCodeAsksAuthorizingAppAndTakesItsAnswer() {
        SP.putInt(M.SP_KEY_GRANT_CODE_STATUS, 200)
        M.getAuthCode("https://r.example/cb", cb)
        // No app resolves ACTION_AUTHORIZE yet, so the answer is (0, null) at once and the stored
        // status is reset from 200 to 0.
        assertEquals(listOf(Pair(0, null)), got)
        assertEquals(0, SP.getInt(M.SP_KEY_GRANT_CODE_STATUS))
        got.clear()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(CloudMusicApiClient.ACTION_AUTHORIZE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "auth.app"; name = "auth.app.Authorize" } })
        M.getAuthCode("https://r.example/cb", cb)
        val req = shadowOf(app).nextStartedActivity
        assertEquals(CloudMusicApiClient.ACTION_AUTHORIZE, req.action)
        val x = req.extras!!
        assertEquals(listOf("appX", "https://r.example/cb", "Acme", "android", "ch1", "android", Uri.encode("appX://miniui?url=")),
            listOf("appId", "redirectUrl", "brand", "os", "channel", "clientType", "schemaUrl").map { x.getString(it) })
        // The state is eight uppercase letters or digits, and nothing is answered until the reply
        // arrives.
        val state = x.getString("state")!!
        assertEquals(true, Regex("[0-9A-Z]{8}").matches(state))
        assertEquals(listOf<Pair<Int, String?>>(), got)
        // The same reply delivered twice is answered once.
        repeat(2) { deliver("https://r.example/cb?code=AB12&state=$state") }
        assertEquals(listOf(Pair(200, "AB12")), got)
        // Both status and code are stored.
        assertEquals(200 to "AB12", SP.getInt(M.SP_KEY_GRANT_CODE_STATUS) to SP.getString(M.SP_KEY_GRANT_CODE))
    }

    @Test fun authByH5OpensWebPageAndAnswersItsCallback() {
        M.authByH5(screen.get(), cb)
        val i = shadowOf(screen.get()).nextStartedActivity
        // The web page is opened through an orpheus-scheme VIEW intent whose url parameter carries
        // clientId and a state.
        assertEquals(Intent.ACTION_VIEW to "orpheus", i.action to i.data!!.scheme)
        val page = i.data!!.getQueryParameter("url")!!
        assertEquals(true, page.contains("clientId=appX&state="))
        // The answer wraps the page's redirect, with code and state, URL-encoded in the url
        // parameter of the app scheme.
        deliver("appX://miniui?url=" + Uri.encode("https://auth.example/authorized.html?code=CD34&state=" + Uri.parse(page).getQueryParameter("state")))
        assertEquals(listOf(Pair(200, "CD34")), got)
    }

    @Test fun parseCodeByUrlRules() {
        // each URL answers a request of its own, made with state s; a code that comes back with another state or none is refused
        for (u in listOf<(String) -> String>({ "x://r?code=&state=$it" }, { "x://r?state=$it" },
                { "x://r?url=" + Uri.encode("https://a/b?code=EF56&state=$it") }, { "x://r?code=GH78&state=X" }, { "x://r?code=GH78" })) {
            M.authByH5(screen.get(), cb)
            // The state of this iteration's request, read from the page URL just opened.
            val s = Uri.parse(shadowOf(screen.get()).nextStartedActivity.data!!.getQueryParameter("url")).getQueryParameter("state")!!
            M.parseCodeByUrl(u(s))
        }
        // Empty or missing codes, a wrong state and no state give (0, null); only the code nested
        // in a url parameter is taken.
        assertEquals(listOf(Pair(0, null), Pair(0, null), Pair(200, "EF56"), Pair(0, null), Pair(0, null)), got)
        // Refused answers leave the stored code from the accepted one.
        assertEquals("EF56", SP.getString(M.SP_KEY_GRANT_CODE))
    }
}
