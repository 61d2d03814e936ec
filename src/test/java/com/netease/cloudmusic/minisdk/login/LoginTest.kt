/*
 * Robolectric tests for login against a MockWebServer: anonymous login, the login job, token
 * refresh and its synchronous fallback, MiniPlayerSDK.init with device info, and request signing.
 * setUp clears the mini_sdk preferences and runs init again with the server as the fifth SdkConfig
 * argument.
 */
package com.netease.cloudmusic.minisdk.login

import android.os.Build
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.config.*
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences as SP
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.oauth.*
import com.netease.cloudmusic.minisdkbase.utils.*
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import java.security.*
import java.util.Base64
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var cfg: SdkConfig

    @Before fun setUp() {
        app.getSharedPreferences("mini_sdk", 0).edit().clear().commit()
        cfg = SdkConfig("id", "sec", "ct", "key", server.url("/").toString(), "")
        MiniPlayerSDK.init(app, cfg, DeviceInfo.Builder().build())
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Wraps code, message m<code> and data in the reply envelope; data defaults to JSON null.
     */
    private fun reply(code: Int, data: String = "null") =
        server.enqueue(MockResponse().setBody("""{"code":$code,"message":"m$code","data":$data}"""))

    private fun token() = SP.getString(KEY_ACCESS_TOKEN)

    @Test fun anonymousLoginStoresTokenOnlyOnSuccess() = runBlocking {
        reply(500); reply(200, """{"accessToken":"a1"}""")
        // The 500 reply stores nothing; the next login stores a1 with the scene 7 given to the
        // constructor, as an anonymous rather than a user login.
        AnonymousLoginCoroutine(7).login()
        assertFalse(LoginUtils.isLogin())
        AnonymousLoginCoroutine(7).login()
        assertTrue(LoginUtils.isLogin() && !LoginUtils.isUserLogin())
        assertEquals("a1" to 7, token() to SP.getInt(KEY_LOGIN_SCENE))
        val r = server.takeRequest()
        assertEquals("/openapi/login/anonymous" to "appId=id", r.path to r.body.readUtf8())
    }

    @Test fun loginJobSkipsWhenLoggedInAndReportsFailure() = runBlocking {
        saveSpByAnonymousLogin("a0", 1)
        // With false first and a token stored, the job returns true and no error without calling
        // the server.
        assertEquals(true to null, AnonymousLoginJobCoroutine(false, 2).loginJob())
        assertEquals(0, server.requestCount)
        reply(401)
        // With true first it calls anyway; a 401 gives false with the code and message from the
        // reply, keeps the old token and sends it as a bearer header.
        assertEquals(false to ERROR(null, 401, "m401"), AnonymousLoginJobCoroutine(true, 2).loginJob())
        assertEquals("a0", token())
        assertEquals("Bearer a0", server.takeRequest().getHeader("Authorization"))
    }

    @Test fun refreshStoresNewTokensOnlyForExpiredUserLogin() = runBlocking {
        saveSpByAnonymousLogin("a0", 1)
        TokenManager.refreshToken()
        saveSpByLogin(LoginBean("u0", "r0", 100), 5)
        // Neither an anonymous login nor a user login whose expiry has not passed makes
        // refreshToken send anything.
        TokenManager.refreshToken()
        assertEquals(0, server.requestCount)
        saveSpByLogin(LoginBean("u0", "r0", -1), 5)
        assertTrue(TokenCheckUtils.isTokenExpire())
        reply(200, """{"accessToken":"u1","refreshToken":"r1","expiresIn":60}""")
        TokenManager.refreshToken()
        // Refresh posts appId, appSecret and the old refresh token as a form.
        assertEquals("appId=id&appSecret=sec&refreshToken=r0", server.takeRequest().body.readUtf8())
        // The new tokens are stored, the scene becomes 1002 and an expiresIn of 60 is not yet
        // past.
        assertEquals(listOf("u1", "r1", 1002), listOf(token(), SP.getString(KEY_REFRESH_TOKEN), SP.getInt(KEY_LOGIN_SCENE)))
        assertTrue(LoginUtils.isUserLogin() && !TokenCheckUtils.isTokenExpire())
    }

    @Test fun refreshSyncFallsBackToAnonymousLogin() {
        saveSpByLogin(LoginBean("u0", "r0", 100), 5)
        reply(401); reply(200, """{"accessToken":"a2"}""")
        // A 401 from the refresh makes the sync call fall back to an anonymous login, which
        // finishes later, so the scene is polled for up to 5 s.
        TokenManager.refreshTokenSync(3)
        assertEquals("/openapi/token/refresh", server.takeRequest().path)
        assertEquals("/openapi/login/anonymous", server.takeRequest(5, SECONDS)?.path)
        val end = System.currentTimeMillis() + 5000
        while (SP.getInt(KEY_LOGIN_SCENE) != 1001 && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals("a2" to 1001, token() to SP.getInt(KEY_LOGIN_SCENE))
        assertFalse(LoginUtils.isUserLogin())
    }

    @Test fun initChecksConfigAndRoundTripsDeviceInfo() {
        // A blank appSecret makes init fail with 1002 as its second value.
        assertEquals(1002, MiniPlayerSDK.init(app, cfg.copy(appSecret = " "), null).second)
        val d = DeviceInfo.Builder().channel("c").deviceId("i").deviceType("t").appVer("v").os("o")
            .brand("b").model("m").clientIp("ip").build()
        assertEquals(Build.VERSION.RELEASE, d.osVer)
        d.osVer = "v9"
        assertEquals(Triple(true, 0, ""), MiniPlayerSDK.init(app, cfg, d))
        // initDeviceInfo(null) returns 1001 and keeps the device info set by the init before it.
        assertEquals(1001, OAuthConst.initDeviceInfo(null).second)
        assertEquals(d.toJson().toString(), OAuthConst.getDeviceInfo()!!.toJson().toString())
        assertEquals("Pixel 8", DeviceUtils.validateAndEncode("Pixel 8"))
        // Printable ASCII comes back unchanged; other text is URL-encoded as UTF-8 with a space as
        // +.
        assertEquals("%E9%AD%85%E6%97%8F+16", DeviceUtils.validateAndEncode("魅族 16"))
    }

    @Test fun signVerifiesWithConfiguredKey() {
        val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        GlobalConfigsProvider.sdkConfig = cfg.copy(rsaPriKey = Base64.getEncoder().encodeToString(kp.private.encoded))
        // sign leaves out the sign key, sorts the rest by key and signs a=1&b=2 with
        // SHA256withRSA; its Base64 output is read with the MIME decoder.
        val sig = SignUtils.sign(mutableMapOf("b" to "2", "a" to "1", "sign" to "x"))
        val v = Signature.getInstance("SHA256withRSA").apply { initVerify(kp.public); update("a=1&b=2".toByteArray()) }
        assertTrue(v.verify(Base64.getMimeDecoder().decode(sig)))
        GlobalConfigsProvider.sdkConfig = cfg.copy(rsaPriKey = " ")
        // A blank private key makes sign return an empty string.
        assertEquals("", SignUtils.sign(mutableMapOf("a" to "1")))
    }
}
