/*
 * Tests the notifying download manager against a plain local HTTP server on a free port. The cases
 * are a whole download ending in an install prompt, refusal of a second download of the same URL,
 * a non-ASCII path with port and query, a 404, and resuming over a partial file. Each outcome
 * reaches the test through a listener that appends it to a list, and every test expects exactly
 * one entry. A latch passed to serve holds the server's answers until the test opens it.
 */
package com.dranero.reward.network.down

import android.content.Intent
import androidx.core.content.FileProvider
import com.app.exchangestation.waitFor
import com.dranero.reward.util.SdcardUtil
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds indices 0 to 4999 wrapped into bytes, so 256 gives 0 again. A truncated or repeated
     * file fails the byte comparison.
     */
    private val body = ByteArray(5000) { it.toByte() }
    private val results = mutableListOf<Boolean>()
    /**
     * true means success and false means failure.
     */
    private val listener = DownloadFinishNotifyListener { results += it }
    /**
     * Every test calls serve, which sets this field before stopServer needs it.
     */
    private lateinit var server: HttpServer

    @Before
    fun clearFileProviderCache() {
        // FileProvider caches roots statically; each test has a new files dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.stop(0)

    /** Serves the whole body at /app.apk and /下载/目录/app.apk?v=1, whatever Range asks; 404 elsewhere. */
    private fun serve(gate: CountDownLatch): String {
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { e ->
            gate.await()
            val uri = e.requestURI
            // && binds tighter than ||, so the server answers exactly two cases: the plain path
            // without a query, or the decoded non-ASCII path with query v=1.
            if (uri.path == "/app.apk" && uri.query == null || uri.path == "/下载/目录/app.apk" && uri.query == "v=1") {
                e.sendResponseHeaders(200, body.size.toLong())
                e.responseBody.use { it.write(body) }
            } else e.sendResponseHeaders(404, -1)
            e.close()
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }

    /**
     * Returns whether the task was accepted, not whether it succeeded.
     */
    private fun download(url: String) = NotifyDownloadManager.getInstance(app, null).download(app, url, listener)

    private fun awaitResult(expected: Boolean) {
        waitFor("download result") { results.isNotEmpty() }
        assertEquals(listOf(expected), results)
    }

    @Test
    fun downloadWritesFileAndAsksToInstall() {
        assertTrue(download(serve(CountDownLatch(0)) + "app.apk"))
        awaitResult(true)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The install intent's data ends in the file name. The file is read back from the app
        // download directory and must equal the body.
        assertArrayEquals(body, File(SdcardUtil.getAppDownloadPath(app), intent.data!!.lastPathSegment!!).readBytes())
    }

    @Test
    fun secondDownloadOfSameUrlIsRefused() {
        val gate = CountDownLatch(1)
        val url = serve(gate) + "app.apk"
        assertTrue(download(url))
        // The first request waits at the gate, so the second call for the same URL arrives while
        // it is still running and is refused with a toast.
        assertFalse(download(url))
        assertEquals("易购宝贝下载中...请耐心等待", ShadowToast.getTextOfLatestToast())
        gate.countDown()
        awaitResult(true)
    }

    @Test
    fun nonAsciiPathWithPortAndQueryIsFetched() {
        // The server compares against the decoded path and the exact query, so the URL must reach
        // it intact, with the port.
        assertTrue(download(serve(CountDownLatch(0)) + "下载/目录/app.apk?v=1"))
        awaitResult(true)
    }

    @Test
    fun notFoundIsReportedAsFailure() {
        assertTrue(download(serve(CountDownLatch(0)) + "missing.apk"))
        // A 404 is still accepted as a task, and the failure reaches the listener as false and as
        // a toast.
        awaitResult(false)
        assertEquals("易购宝贝 下载异常", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resumeFromServerIgnoringRangeWritesTheWholeFileOnce() {
        val info = DownloadInfo().apply {
            url = serve(CountDownLatch(0)) + "app.apk"
            fileName = "partial.apk"
            destination = SdcardUtil.getAppDownloadPath(app)
            notifyListener = listener
        }
        // A 1000-byte prefix already in the target file makes the task resume. The server ignores
        // Range and sends all 5000 bytes, so the file must end as exactly the body, not 1000 +
        // 5000 = 6000 bytes.
        val file = File(info.destination, info.fileName).apply { writeBytes(body.copyOf(1000)) }
        assertTrue(DownloadManager.getInstance().addDownloadTask(info, app))
        awaitResult(true)
        assertArrayEquals(body, file.readBytes())
    }
}
