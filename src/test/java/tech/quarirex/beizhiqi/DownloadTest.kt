/*
 * Runs model downloads end to end against a loopback JDK HttpServer that serves one fixed random
 * body and logs each request's path and Range start. Each test starts the app, calls the bridge's
 * download, then waits with App.scripts for the callback that ends that file. It checks the
 * callbacks seen, the exact request log, the finished bytes and the installed list. The server is
 * built with each test instance, and stopServer frees its port after every test.
 */
package tech.quarirex.beizhiqi

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * 3 MiB plus 4321, so 3,150,049 bytes; the seed makes every run serve the same bytes, and the
     * expected sha256 is computed from them.
     */
    private val body = ByteArray(3 * 1048576 + 4321).also { Random(1).nextBytes(it) }
    private val requests = ArrayList<String>()

    /** Serves [body] on loopback with Range (a 206 without length); /cut/ ends its first body early, /whole/ ignores Range. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            // A header "bytes=1572864-" becomes 1572864; no header gives null, which the log
            // records as "null".
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
            // The handler runs on the server's thread, so adds are synchronized; the assertions
            // read the list only after the download has ended.
            synchronized(requests) { requests.add("$path $from") }
            when {
                from != null && path.startsWith("/whole/") -> { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
                from != null && from >= body.size -> ex.sendResponseHeaders(416, -1)
                // A length of 0 makes HttpServer send the rest chunked, so the client learns no
                // total from this 206.
                from != null -> { ex.sendResponseHeaders(206, 0); ex.responseBody.write(body, from, body.size - from) }
                // Declares the full length but writes only the first 1,572,864 bytes (1.5 MiB), so
                // the client sees a short body and must resume from there.
                path.startsWith("/cut/") -> { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body, 0, 1572864) }
                else -> { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
            }
            // Closing after a short body can throw; swallowing it leaves the client to see only
            // the cut.
            try { ex.close() } catch (_: Exception) {}
        }
        start()
    }
    private val host = "127.0.0.1:${server.address.port}"

    @After fun stopServer() = server.stop(0)

    /**
     * Matching on the quoted file name keeps another download's callbacks from ending the wait.
     */
    private fun finished(app: App, file: String) =
        app.scripts { it.startsWith("onDownloadDone(\"$file\"") || it.startsWith("onDownloadError(\"$file\"") }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    @Test fun downloadFallsBackResumesACutBodyAndShowsProgress() {
        val app = App()
        // Binds a free port and releases it at once, so the first source refuses connections and
        // never reaches the request log.
        val dead = ServerSocket(0).use { it.localPort }
        // Sources are separated by '|'; the test expects the dead one to be skipped and the second
        // used.
        val url = "http://127.0.0.1:$dead/phone/m.gguf|http://$host/cut/m.gguf"
        assertEquals("started", app.bridge.download(url, "m.gguf"))
        assertEquals("已经在下载了", app.bridge.download(url, "m.gguf"))
        assertEquals("下载失败", app.bridge.download(url, "../m.gguf"))

        val page = finished(app, "m.gguf")
        // The first callback must name the chosen host, without the path, before any progress.
        assertEquals("onDownloadSource(\"m.gguf\",\"$host\")", page.first())
        assertTrue(page.toString(), page.any { it.startsWith("onDownloadRetry(\"m.gguf\",1,") })
        assertTrue(page.toString(), page.any { it.startsWith("onDownload(\"m.gguf\",") && it.endsWith(",${body.size})") })
        assertEquals("onDownloadDone(\"m.gguf\",${body.size},\"${sha256(body)}\")", page.last())
        // Exactly one full request and one resume from the cut offset, with no restart from zero.
        assertEquals(listOf("/cut/m.gguf null", "/cut/m.gguf 1572864"), requests)
        assertArrayEquals(body, File(app.models, "m.gguf").readBytes())
        assertEquals("[\"m.gguf\"]", app.bridge.installed())
        assertEquals("已存在", app.bridge.download(url, "m.gguf"))

        val nm = app.controller.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun shown(key: String) = shadowOf(nm).getNotification(1).extras.getString(key)!!
        // Notification 1 should show a percentage from 10 to 99 followed by any text.
        assertTrue(shown(Notification.EXTRA_TEXT), shown(Notification.EXTRA_TEXT).matches(Regex("[1-9]\\d%.*")))
        // Starting the service the download requested, from its recorded intent, retitles
        // notification 1 with the file name.
        val intent = shadowOf(app.controller.get().application).nextStartedService
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        assertEquals("正在下载 m.gguf", shown(Notification.EXTRA_TITLE))
    }

    @Test fun fullAnswerRewritesThePartAndAnswer416ClearsIt() {
        val app = App()
        // A stale 1000-byte part of 7s; /whole/ answers the Range with a 200 and the full body, so
        // the part must be overwritten rather than appended to.
        File(app.models, "w.gguf.part").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1000) { 7 })
        // One byte longer than the body, so its resume start (3,150,050) draws a 416; the part
        // should then be dropped and fetched again from zero, the "null" entry in the log.
        File(app.models, "x.gguf.part").writeBytes(ByteArray(body.size + 1))
        app.bridge.download("http://$host/whole/w.gguf", "w.gguf")
        assertTrue(finished(app, "w.gguf").last().startsWith("onDownloadDone"))
        app.bridge.download("http://$host/x.gguf", "x.gguf")
        val page = finished(app, "x.gguf")
        assertTrue(page.toString(), page.any { it.startsWith("onDownloadRetry(\"x.gguf\",1,") })
        assertTrue(page.last().startsWith("onDownloadDone"))
        assertEquals(listOf("/whole/w.gguf 1000", "/x.gguf ${body.size + 1}", "/x.gguf null"), requests)
        assertArrayEquals(body, File(app.models, "w.gguf").readBytes())
        assertArrayEquals(body, File(app.models, "x.gguf").readBytes())
    }

    @Test fun stoppingAReplyLeavesDownloadsAndClosingTheAppCancelsThem() {
        val app = App()
        // stop() with no reply running must leave downloads alone.
        app.bridge.stop()
        app.bridge.download("http://$host/a.gguf", "a.gguf")
        assertTrue(finished(app, "a.gguf").last().startsWith("onDownloadDone"))
        app.bridge.download("http://$host/cut/s.gguf", "s.gguf")
        // Destroying the activity while the cut file is still resuming must end it with an error
        // and install nothing for s.gguf.
        app.controller.pause().stop().destroy()
        assertTrue(finished(app, "s.gguf").last().startsWith("onDownloadError(\"s.gguf\""))
        assertEquals("[\"a.gguf\"]", app.bridge.installed())
    }
}
