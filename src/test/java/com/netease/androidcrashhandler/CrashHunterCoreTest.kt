/*
 * Robolectric tests for CrashHunterCore: backtrace snapshots zipped into the upload folder with
 * the stack text, device info and custom tags, their upload and removal, live-thread capture and
 * its limit, JSON commands given to extendFuncHandler, and ANR reports from the main-looper
 * heartbeat. The core, heartbeat manager, tag store and config are singletons shared by all tests,
 * so tearDown puts each back: heartbeat off and resumed, callback and upload URL cleared, capture
 * limit and count zeroed, tags s and n removed.
 */
package com.netease.androidcrashhandler

import android.os.Build
import android.os.Looper
import com.netease.androidcrashhandler.GameThreadHeartBeat.GameThreadHeartBeatManager
import com.netease.androidcrashhandler.config.ConfigCore
import com.netease.androidcrashhandler.entity.di.DiInfo
import com.netease.androidcrashhandler.init.InitProxy
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class CrashHunterCoreTest {
    private val core = CrashHunterCore.getInstance()
    private val hb = GameThreadHeartBeatManager.getInstance()
    /**
     * Filled by the event callback set in setUp; tests poll it with timeouts to wait for ANR
     * reports.
     */
    private val events = LinkedBlockingQueue<Pair<Int, String>>()
    private lateinit var dir: File

    @Before fun setUp() {
        InitProxy.getInstance().init(RuntimeEnvironment.getApplication())
        // Snapshots are read from this upload folder through zips() and dirs().
        dir = File(InitProxy.sUploadFilePath)
        NTCrashHunterKit.sharedKit().setNTEventOccurCallBack { id, info -> events.add(id to info) }
    }

    @After fun tearDown() {
        hb.disablePlugin()
        hb.suspendOrResumeGameThreadHeartBeat(false)
        shadowOf(Looper.getMainLooper()).idle()
        NTCrashHunterKit.sharedKit().setNTEventOccurCallBack(null)
        ConfigCore.getInstance().setUploadUrl("")
        core.setCaptureThreadBackTraceLimit(0)
        // captureThreadCount is private, so reflection zeroes it; otherwise a capture counted here
        // would eat into the next test's limit.
        CrashHunterCore::class.java.getDeclaredField("captureThreadCount").apply { isAccessible = true }.setLong(core, 0)
        listOf("s", "n").forEach { CustomTagManager.getInstance().removeCustomTag(it) }
    }

    private fun ext(json: String) = core.extendFuncHandler(json)
    private fun setTags() {
        ext("""{"methodId":"setCustomTagString","tag_key":"s","tag_value":"v"}""")
        ext("""{"methodId":"setCustomTagNumber","tag_key":"n","tag_value":7}""")
    }
    private fun zips() = dir.listFiles { f -> f.name.endsWith(".zip") }!!.toList()
    private fun dirs() = dir.listFiles { f -> f.isDirectory }!!.toList()
    /**
     * Maps each entry name of a zip to its text.
     */
    private fun read(zip: File) = ZipFile(zip).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).reader().readText() } }
    /**
     * Polls every 10 ms and fails the test once 5 seconds pass without ok() turning true.
     */
    private fun waitFor(ok: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!ok()) { assertTrue(System.nanoTime() < end); Thread.sleep(10) }
    }

    @Test fun sendThreadBackTracePackagesTextDeviceInfoAndTags() {
        setTags()
        core.sendThreadBackTrace("line1\nline2")
        // Exactly one zip, named BACKTRACE_SNAPSHOT_ plus digits, and no folder is left behind
        // once it is packed.
        val z = zips().single()
        assertTrue(z.name.matches(Regex("BACKTRACE_SNAPSHOT_\\d+\\.zip")))
        val e = read(z)
        assertEquals("line1\nline2", e["backtrace.stack"])
        assertEquals(Build.MODEL, JSONObject(e[DiInfo.sCurFileName]!!).getString("model"))
        val p = JSONObject(e[CustomTagManager.PARAM_FILE_NAME]!!)
        assertEquals("v", p.getString("s"))
        // The tag set with setCustomTagNumber stays a JSON number, not a string.
        assertEquals(7L, p.getLong("n"))
        assertEquals(listOf<File>(), dirs())
    }

    @Test fun uploadPostsZipAndRemovesItOnlyOn2xx() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500))
            // Requests are answered in order: the first upload gets 500, the second the default
            // 200.
            server.enqueue(MockResponse())
            ConfigCore.getInstance().setUploadUrl(server.url("/").toString())
            core.sendThreadBackTrace("kept")
            Thread.sleep(2)
            core.sendThreadBackTrace("a\nb")
            val failed = server.takeRequest(5, SECONDS)!!
            val r = server.takeRequest(5, SECONDS)!!
            assertEquals("POST", r.method)
            assertEquals("BACKTRACE_SNAPSHOT", r.getHeader("X-Crash-Type"))
            // The POST body is itself the snapshot zip, written out so read() can open it.
            val tmp = File(dir, "body").apply { writeBytes(r.body.readByteArray()) }
            assertEquals("a\nb", read(tmp)["backtrace.stack"])
            // Only the zip whose upload got 500 remains, and the X-Crash-File header of that
            // request names it.
            waitFor { zips().size == 1 }
            assertEquals(failed.getHeader("X-Crash-File"), zips()[0].name)
            assertEquals("kept", read(zips()[0])["backtrace.stack"])
        }
    }

    @Test fun captureThreadBackTraceWritesLiveThreadStack() {
        val latch = CountDownLatch(1)
        // deep(100) recurses a hundred frames before blocking, so the stack exceeds
        // threadSnapshotFrameMax and the capture is cut to that many frames after the name line.
        fun deep(n: Int): Unit = if (n > 0) deep(n - 1) else latch.await()
        val t = Thread({ deep(100) }, "t4-blocked").apply { start() }
        try {
            // Capture waits until the thread is blocked in await, so its frames are settled.
            waitFor { t.state == Thread.State.WAITING }
            assertTrue(core.captureThreadBackTrace(t.id))
            val lines = read(zips().single())["backtrace.stack"]!!.trim().lines()
            assertEquals("t4-blocked", lines[0])
            assertTrue(lines.any { "CountDownLatch.await" in it } && lines.any { "CrashHunterCoreTest" in it })
            assertEquals(1 + ConfigCore.getInstance().threadSnapshotFrameMax, lines.size)
        } finally {
            // Released in finally so the thread ends even when an assertion fails.
            latch.countDown()
        }
    }

    @Test fun captureOfUnknownThreadFailsAndLeavesNothing() {
        setTags()
        // An id of no live thread returns false and writes neither zip nor folder, even with tags
        // to pack.
        assertFalse(core.captureThreadBackTrace(-1))
        assertEquals(listOf<File>(), dirs() + zips())
    }

    @Test fun limitAllowsOnlyThatManySuccessfulCaptures() {
        val tid = Thread.currentThread().id
        // With the limit still 0 from tearDown, the limited capture writes nothing.
        core.captureThreadBackTraceLimit(tid)
        assertEquals(0, zips().size)
        core.setCaptureThreadBackTraceLimit(1)
        // A failed capture does not use up the one allowed capture.
        core.captureThreadBackTraceLimit(-1)
        ext("""{"methodId":"captureThreadBacktrace","tid":$tid}""")
        assertEquals(1, zips().size)
        Thread.sleep(2)
        // The extendFuncHandler capture counts against the same limit: after its one success,
        // neither path writes another zip.
        core.captureThreadBackTraceLimit(tid)
        ext("""{"methodId":"captureThreadBacktrace","tid":$tid}""")
        assertEquals(1, zips().size)
    }

    @Test fun extendFuncHandlerRemovesTagAndIgnoresUnknownOrMalformed() {
        setTags()
        ext("""{"methodId":"removeCustomTag","tag_key":"s"}""")
        // An unknown methodId, truncated JSON and non-JSON text are all ignored, so n keeps 7
        // instead of becoming 1.
        ext("""{"methodId":"nope","tag_key":"n","tag_value":1}""")
        ext("""{"methodId":"setCustomTagNumber","tag_key":"n","tag_value":1""")
        ext("not json")
        core.sendThreadBackTrace("x")
        assertEquals("""{"n":7}""", JSONObject(read(zips().single())[CustomTagManager.PARAM_FILE_NAME]!!).toString())
    }

    @Test fun blockedMainLooperReportsAnrToCallback() {
        // The test thread is the main looper's own and waits in events.poll, so the heartbeat
        // posted to it is not run and an ANR with at least 2000 ms blocked is reported.
        hb.startPlugin()
        val (id, info) = events.poll(5, SECONDS)!!
        assertEquals(GameThreadHeartBeatManager.EVENT_ID_ANR, id)
        assertTrue(JSONObject(info).getLong("blockedMs") >= 2000)
        waitFor { zips().isNotEmpty() && dirs().isEmpty() }
        // The snapshot holds the main thread's stack, which is inside this test method.
        assertTrue("blockedMainLooperReportsAnrToCallback" in read(zips()[0])["backtrace.stack"]!!)
    }

    @Test fun anrNotReportedAfterDisableOrWhileSuspended() {
        ext("""{"methodId":"detectANR","enabled":true}""")
        ext("""{"methodId":"detectANR","enabled":false}""")
        // Disabling right after enabling leaves nothing reported within 2.5 s.
        assertNull(events.poll(2500, MILLISECONDS))
        ext("""{"methodId":"detectANR","enabled":true}""")
        ext("""{"methodId":"suspendDetectANR","suspend":true}""")
        // Suspended detection also reports nothing; resuming lets a report come within 4 s.
        assertNull(events.poll(2500, MILLISECONDS))
        ext("""{"methodId":"suspendDetectANR","suspend":false}""")
        assertEquals(GameThreadHeartBeatManager.EVENT_ID_ANR, events.poll(4, SECONDS)!!.first)
    }
}
