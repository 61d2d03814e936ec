/*
 * The example host: plays the part of an app that embeds the SDK, under Robolectric, against the
 * API server stand-in (stubs/server). Not part of the default test run; see the README:
 *   mvn -q test -Dtest=MiniPlayerHostExample -Dminiplayer.server=http://localhost:8089/
 */
package com.netease.cloudmusic.example

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.netease.androidcrashhandler.CrashHunterCore
import com.netease.androidcrashhandler.config.ConfigCore
import com.netease.androidcrashhandler.init.InitProxy
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdk.login.AnonymousLoginCoroutine
import com.netease.cloudmusic.minisdk.login.auth.CloudMusicAuthLoginManager
import com.netease.cloudmusic.minisdk.playlist.launchRecommend
import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.SdkConfig
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import com.netease.cloudmusic.miniui.activity.MiniPlayerActivity
import com.netease.cloudmusic.miniui.webview.MiniWebViewManagerV2
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyPairGenerator

/**
 * Robolectric supplies the Android framework here, including the Application, the main Looper,
 * activity controllers and Base64.
 */
@RunWith(RobolectricTestRunner::class)
class MiniPlayerHostExample {

    @Test
    fun run() {
        val server = requireNotNull(System.getProperty("miniplayer.server")) { "set -Dminiplayer.server=<the API server's URL>" }
        val app = RuntimeEnvironment.getApplication()
        // A real host ships its own key; the example makes one.
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        // The key's encoded bytes are passed as one line of Base64, since NO_WRAP adds no line
        // breaks. The last argument becomes config.loadUrl, which the activity is later given as
        // its initial_url.
        val config = SdkConfig("example-app", "example-secret", "android", Base64.encodeToString(key.encoded, Base64.NO_WRAP),
            server, server + "page/index.html")
        val device = DeviceInfo.Builder().channel("example").deviceId("device-1").deviceType("phone").appVer("1.0")
            .os("android").brand("ExampleBrand").model("ExampleModel").clientIp("").build()
        // init returns a (success, code, message) triple that is printed as is; the run carries on
        // even when it reports a failure.
        println("init: " + MiniPlayerSDK.init(app, config, device))

        // runBlocking waits for the anonymous login to end, so isLogin on the next line sees its
        // outcome; 1000 is passed as the scene.
        runBlocking { AnonymousLoginCoroutine(1000).login() }
        println("anonymous login: isLogin=" + LoginUtils.isLogin())

        runBlocking {
            // join inside runBlocking holds the test until the request on the IO dispatcher ends.
            // Songs and onError answers are printed, and the handler prints what escapes the
            // launched coroutine.
            CoroutineScope(Dispatchers.IO).launchRecommend(CoroutineExceptionHandler { _, e -> println("recommend failed: $e") },
                onSuccess = { songs -> songs.forEach { println("song: ${it.id} ${it.name} - ${it.artist}") } },
                onError = { println("recommend error: $it") }).join()
        }

        // setup drives the activity through create, start and resume. The intent carries
        // show_close and, as initial_url, the config's loadUrl.
        val controller = Robolectric.buildActivity(MiniPlayerActivity::class.java,
            Intent(app, MiniPlayerActivity::class.java).putExtra("show_close", true).putExtra("initial_url", config.loadUrl)).setup()
        val activity = controller.get()
        // Lists the tags of the attached fragments, so each print shows what the open and close
        // calls changed.
        fun fragments() = activity.supportFragmentManager.fragments.map { it.tag }
        println("screen fragments: " + fragments())
        MiniWebViewManagerV2.openWebView(activity, server + "page/second.html")
        // Runs the work that openWebView posted to the main looper before the fragments are listed
        // again.
        shadowOf(Looper.getMainLooper()).idle()
        println("after open broadcast: " + fragments())
        // The web view is closed by its tag, commonContainerWebView.
        MiniWebViewManagerV2.closeWebView(activity, "commonContainerWebView")
        shadowOf(Looper.getMainLooper()).idle()
        println("after hide broadcast: " + fragments())

        // The callback prints whatever answer the SDK gives for this sign-in.
        CloudMusicAuthLoginManager.authByH5(activity) { println("sign-in answer: $it") }
        // Robolectric records the started activity instead of showing it. The !! fails the run if
        // nothing was started or the intent has no data URI.
        val page = shadowOf(app).nextStartedActivity.data!!
        println("sign-in page opened: $page")
        // The page answers with a code and the state that it was sent.
        val state = Uri.parse(page.getQueryParameter("url")).getQueryParameter("state")
        // Takes the last four digits of the current millisecond time, so 1700000012345 gives
        // EX2345 and a remainder of 123 gives EX123.
        val code = "EX" + System.currentTimeMillis() % 10000
        // The authorized.html URL with code and state is percent-encoded into the url parameter of
        // a deep link, as if the page had redirected back. newIntent hands it to the running
        // activity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("example-app://miniui?url=https%3A%2F%2Fauth.example%2Fauthorized.html%3Fcode%3D$code%26state%3D$state")))
        println("sign-in code delivered: $code")

        // init sets InitProxy.sUploadFilePath, which the zip lookup below reads. The upload URL is
        // set before the snapshot because ZipProxy reads it when the zip is made.
        InitProxy.getInstance().init(app)
        ConfigCore.getInstance().setUploadUrl(server + "crash/upload")
        CrashHunterCore.getInstance().sendThreadBackTrace("example backtrace\n  at example.Host.run")
        // This expects exactly one .zip in the upload folder: single() throws if there are none or
        // several, and !! fails if the folder cannot be listed.
        val zip = File(InitProxy.sUploadFilePath).listFiles { f -> f.name.endsWith(".zip") }!!.single()
        println("crash zip made: " + zip.name)
        // ZipProxy deletes the zip on its upload thread after a 2xx answer. The loop polls every
        // 50 ms for up to 10 s, so a zip still present at the deadline was not accepted in time.
        val deadline = System.currentTimeMillis() + 10_000
        while (zip.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        println(if (zip.exists()) "crash zip NOT uploaded" else "crash zip uploaded: " + zip.name)
        // Takes the activity through pause, stop and destroy before the test ends.
        controller.pause().stop().destroy()
    }
}
