/*
 * Robolectric tests for launchRecommend: a playlist request to the mock server carries the stored
 * anonymous token. The songs go to ok in reply order, while an empty list or a failure code goes
 * to err as an ERROR, and exceptions thrown by either callback reach the scope's
 * CoroutineExceptionHandler.
 */
package com.netease.cloudmusic.minisdk.playlist

import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdk.login.saveSpByAnonymousLogin
import com.netease.cloudmusic.minisdkbase.config.*
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.player.bean.OpenMusicInfo
import kotlinx.coroutines.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class RecommendTest {
    private val server = MockWebServer()

    @Before fun setUp() {
        MiniPlayerSDK.init(RuntimeEnvironment.getApplication(),
            SdkConfig("id", "sec", "ct", "key", server.url("/").toString(), ""), DeviceInfo.Builder().build())
        saveSpByAnonymousLogin("tok", 0)
    }

    @After fun tearDown() = server.shutdown()

    // Enqueues one reply, launches on an IO scope, joins the job and returns what the handler
    // caught, or null.
    private fun launch(body: String, ok: suspend (List<OpenMusicInfo>) -> Unit, err: (ERROR) -> Unit): Throwable? {
        server.enqueue(MockResponse().setBody(body))
        var t: Throwable? = null
        runBlocking {
            CoroutineScope(Dispatchers.IO).launchRecommend(CoroutineExceptionHandler { _, e -> t = e }, ok, err).join()
        }
        return t
    }

    @Test fun recommendReachesOnSuccessInOrder() {
        // Not sorted by id, so the equality check shows reply order is kept.
        val songs = listOf(OpenMusicInfo("2", "B", "y"), OpenMusicInfo("1", "A", "x"), OpenMusicInfo("3", "C", "z"))
        var got: List<OpenMusicInfo>? = null
        val json = """{"code":200,"data":{"songListVoList":[""" +
            songs.joinToString(",") { """{"id":"${it.id}","name":"${it.name}","artist":"${it.artist}"}""" } + "]}}"
        assertNull(launch(json, { got = it }, { fail("$it") }))
        assertEquals(songs, got)
        val r = server.takeRequest()
        assertEquals("GET /openapi/recommend/playlist Bearer tok", "${r.method} ${r.path} ${r.getHeader("Authorization")}")
    }

    @Test fun emptyAndFailedReachOnErrorAndHandlerCatchesThrows() {
        val errs = mutableListOf<ERROR>()
        assertNull(launch("""{"code":200,"data":{"songListVoList":[]}}""", { fail() }, { errs += it }))
        val boom = IllegalStateException("boom")
        assertSame(boom, launch("""{"code":401,"message":"no auth"}""", { fail() }, { errs += it; throw boom }))
        // An empty list gives code 0 and its own message; a failure reply's code and message pass
        // through; both carry type 10001.
        assertEquals(listOf(ERROR(null, 0, "Empty recommend playlist", 10001), ERROR(null, 401, "no auth", 10001)), errs)
        // A song with only an id still reaches ok, whose throw also lands in the handler.
        assertSame(boom, launch("""{"code":200,"data":{"songListVoList":[{"id":"1"}]}}""", { throw boom }, { fail() }))
    }
}
