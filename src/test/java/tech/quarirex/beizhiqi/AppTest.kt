/*
 * Drives MainActivity under Robolectric and checks, through the JavaScript interface given to its
 * WebView, the start page, the start view, the version, model listing and deletion, and device
 * info. App builds the activity and takes its WebView and `Android` object, and it also holds the
 * models folder. Its scripts method then runs the main looper one task at a time and collects
 * every script the page is asked to evaluate. The other tests use it to see callbacks the bridge
 * posts from background work.
 */
package tech.quarirex.beizhiqi

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher (or [action]) does; the page's `Android` object is its Bridge. */
class App(action: String = Intent.ACTION_MAIN) {
    /**
     * setup() takes the activity through create, start, resume and visible, so the WebView exists
     * before the fields below read it; the explicit class name makes the intent reach MainActivity
     * whatever its action.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        Intent(action).setClassName("tech.quarirex.beizhiqi", MainActivity::class.java.name)).setup()
    val webView = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("Android") as Bridge
    /**
     * Only a path: the folder is not created here, so tests that write models call mkdirs first.
     */
    val models = File(controller.get().filesDir, "models")

    /** Runs the main looper's tasks until [until] is true of a script evaluated on the page; returns them all. */
    fun scripts(until: (String) -> Boolean): List<String> {
        val seen = ArrayList<String>()
        // A wall-clock limit of 20 seconds, because background threads may still be posting tasks.
        val end = System.currentTimeMillis() + 20000
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            // An idle looper can only get work from another thread, so this waits briefly instead
            // of spinning.
            if (looper.isIdle) { Thread.sleep(5); continue }
            val before = shadowOf(webView).lastEvaluatedJavascript
            looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript
            // Identity decides what is new: a task that evaluates nothing leaves the same object
            // in place, while a fresh string with repeated text is still collected.
            if (js == null || js === before) continue
            seen.add(js)
            if (until(js)) return seen
        }
        throw AssertionError("timed out; page got $seen")
    }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun startLoadsThePageWithItsBridge() {
        val app = App()
        assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView).lastLoadedUrl)
        assertEquals("chat", app.bridge.startView())
        val page = app.controller.get().assets.open("www/index.html").reader().readText()
        // The page must define every callback the bridge may evaluate, or those scripts would fail
        // on the page.
        for (f in listOf("refresh", "onToken", "onDone", "onDownloadSource", "onDownload",
                "onDownloadRetry", "onDownloadError", "onDownloadDone"))
            assertTrue(f, page.contains("function $f("))
    }

    @Test fun openStoreActionStartsInTheStore() {
        assertEquals("store", App("tech.quarirex.beizhiqi.OPEN_STORE").bridge.startView())
    }

    @Test fun versionIsTheManifestVersionName() {
        assertEquals("1.0", App().bridge.version())
    }

    @Test fun installedListsOnlyModelsSortedAndDeleteRemovesThem() {
        val app = App()
        app.models.mkdirs()
        for (n in listOf("b.gguf", "a.gguf", "notes.txt", "c.gguf.part")) File(app.models, n).writeText(n)
        // Only .gguf names count, sorted; the text file and the .part file are left out.
        assertEquals("[\"a.gguf\",\"b.gguf\"]", app.bridge.installed())
        assertEquals("", app.bridge.loaded())
        assertEquals("ok", app.bridge.delete("a.gguf"))
        assertEquals("fail", app.bridge.delete("a.gguf"))
        // A name that climbs out of the models folder must be refused.
        assertEquals("fail", app.bridge.delete("../shared_prefs"))
        assertEquals("[\"b.gguf\"]", app.bridge.installed())
    }

    @Test fun deviceInfoHasItsEightFields() {
        val app = App()
        val info = JSONObject(app.bridge.deviceInfo())
        // The test expects these keys in exactly this order.
        assertEquals(listOf("品牌", "型号", "系统", "芯片架构", "CPU 核数", "内存", "可用内存", "模型目录"),
            info.keys().asSequence().toList())
        assertEquals(app.models.absolutePath, info.getString("模型目录"))
    }
}
