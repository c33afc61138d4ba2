package com.dranero.reward.network.down

import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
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
    private val body = ByteArray(5000) { it.toByte() }
    private val results = mutableListOf<Boolean>()
    private val listener = DownloadFinishNotifyListener { results += it }
    private lateinit var server: HttpServer

    @Before
    fun clearFileProviderCache() {
        // FileProvider caches roots statically; each test has a new files dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun serve(gate: CountDownLatch): String {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app.apk") { e ->
            gate.await()
            val from = e.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            e.sendResponseHeaders(200, (body.size - from).toLong())
            e.responseBody.use { it.write(body, from, body.size - from) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/app.apk"
    }

    private fun download(url: String) = NotifyDownloadManager.getInstance(app, null).download(app, url, listener)

    private fun awaitFinish() {
        for (i in 1..200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (results.isNotEmpty()) break
            Thread.sleep(50)
        }
        assertEquals(listOf(true), results)
    }

    @Test
    fun downloadWritesFileAndAsksToInstall() {
        assertTrue(download(serve(CountDownLatch(0))))
        awaitFinish()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertArrayEquals(body, File(SdcardUtil.getAppDownloadPath(app), intent.data!!.lastPathSegment!!).readBytes())
    }

    @Test
    fun secondDownloadOfSameUrlIsRefused() {
        val gate = CountDownLatch(1)
        val url = serve(gate)
        assertTrue(download(url))
        assertFalse(download(url))
        assertEquals("易购宝贝下载中...请耐心等待", ShadowToast.getTextOfLatestToast())
        gate.countDown()
        awaitFinish()
    }
}
