/*
 * Exposes a WebView page to on-device model files and a native inference engine through
 * JavaScript-callable methods, and reports results back by evaluating page callbacks such as
 * onDownload, onToken and onDone. Downloads run on their own threads: a source is chosen, bytes
 * are resumed into a .part file with retries, and the file is renamed to its final name and
 * hashed. One model at a time is held as a native handle. Generation threads and unload() share
 * that handle under synchronized(this), while the volatile abort and closing flags end token loops
 * and downloads. load() must succeed before generate() produces tokens.
 */
package tech.quarirex.beizhiqi

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class Bridge(private val ctx: Context, private val wv: WebView) {
    /**
     * Page callbacks are always posted to the main looper, because bridge methods and worker
     * threads run off the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Set by stop() and unload() and read on every token step. It stays true until the next
     * generate() clears it.
     */
    @Volatile private var abort = false
    /**
     * Never reset, so after shutdown() every current and later download attempt fails at its next
     * read or retry check.
     */
    @Volatile private var closing = false // 界面关闭：取消下载

    private fun getModelDir(): File =
        File(ctx.filesDir, "models").apply { mkdirs() }

    // 只接受落在模型目录之内的文件名
    private fun modelFile(name: String): File? {
        // Both paths are canonicalized before comparing, so a name like "a/../../x" resolves
        // outside the directory and is rejected; the directory itself also fails because the
        // prefix includes the trailing separator.
        val dir = getModelDir().canonicalFile
        val f = File(dir, name).canonicalFile
        return if (f.path.startsWith(dir.path + File.separator)) f else null
    }

    private fun emit(js: String) { ui.post { wv.evaluateJavascript(js, null) } }
    /**
     * JSON quoting gives a double-quoted, escaped literal that can be spliced straight into the
     * JavaScript passed to emit().
     */
    private fun jsStr(s: String) = JSONObject.quote(s)

    // ---------- 启动页 ----------

    @JavascriptInterface
    fun startView(): String = (ctx as? MainActivity)?.startViewName() ?: "chat"

    // ---------- 版本 ----------

    @JavascriptInterface
    fun version(): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "unknown"

    // ---------- 已装模型 ----------

    @JavascriptInterface
    fun installed(): String {
        val arr = JSONArray()
        // Only finished .gguf files are listed, so in-progress .part files never appear; a null
        // listing yields "[]".
        getModelDir().listFiles { f -> f.name.endsWith(".gguf") }
            ?.sortedBy { it.name }?.forEach { arr.put(it.name) }
        return arr.toString()
    }

    @JavascriptInterface
    fun loaded(): String = loadedFile

    @JavascriptInterface
    fun delete(file: String): String {
        val f = modelFile(file) ?: return "fail"
        // The loaded model's handle is freed before its file is removed.
        if (file == loadedFile) unload()
        return if (f.exists() && f.delete()) "ok" else "fail"
    }

    // ---------- 下载 ----------
    // url 可用 | 分隔多个源，最后一个是兜底源。
    //   · 断了自动重试（Range 续传，断点从 .part 末尾接着）
    //   · 前台服务保活
    //   · 下完后算 SHA256 回传给前端

    private val inflight = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    // 记住上次探测可用的源站前缀，之后直接选它
    @Volatile private var fastBase: String? = null

    private fun pickSource(urls: List<String>): String {
        // A remembered prefix wins without probing, as long as one of the given URLs starts with
        // it.
        fastBase?.let { b -> urls.find { it.startsWith(b) }?.let { return it } }
        // 逐个探测非兜底源：1.5 秒连不上当场换下一条
        for (u in urls.dropLast(1)) {
            try {
                val c = URL(u).openConnection() as HttpURLConnection
                c.requestMethod = "HEAD"; c.connectTimeout = 1500; c.readTimeout = 1500
                c.instanceFollowRedirects = false
                // Redirects are not followed, so a 3xx answer also counts as reachable.
                val ok = c.responseCode < 400
                c.disconnect()
                // A URL without "/phone/" stores the whole URL as the prefix.
                if (ok) { fastBase = u.substringBefore("/phone/"); return u }
            } catch (_: Exception) {}
        }
        return urls.last() // 兜底：最后一个源
    }

    @JavascriptInterface
    fun download(url: String, file: String): String {
        val target = modelFile(file) ?: return "下载失败"
        if (modelFile("$file.part") == null) return "下载失败"
        if (target.exists()) return "已存在"
        // The per-file set makes a second call for the same name return at once while the first is
        // still running.
        if (!inflight.add(file)) return "已经在下载了"
        // Empty pieces from stray separators are dropped; if nothing remains, the raw string is
        // used as the only source.
        val urls = url.split("|").filter { it.isNotEmpty() }.ifEmpty { listOf(url) }
        val first = pickSource(urls)
        emit("onDownloadSource(${jsStr(file)},${jsStr(first.substringAfter("://").substringBefore("/"))})")
        DownloadService.start(ctx, file)
        Thread {
            val tmp = File(getModelDir(), "$file.part")
            var tries = 0
            try {
                while (true) {
                    // Attempts 1 to 3 use the probed source; from the fourth attempt on, the last
                    // source is used.
                    val u = if (tries >= 3) urls.last() else first // 连着摔三次首选：直奔兜底
                    try { oneShot(u, file, tmp); break }
                    catch (e: Exception) {
                        tries++
                        if (closing || tries > 30) throw e // 取消或重试 30 次仍失败就放弃
                        emit("onDownloadRetry(${jsStr(file)},$tries,${jsStr(e.message ?: "连接中断")})")
                        // 退避：4s、8s，之后封顶 15s
                        Thread.sleep(minOf(2000L shl minOf(tries, 3), 15000))
                    }
                }
            } catch (e: Exception) {
                emit("onDownloadError(${jsStr(file)},${jsStr(e.message ?: "下载失败")})")
            } finally {
                // The service is stopped only when no other file is still downloading.
                inflight.remove(file)
                if (inflight.isEmpty()) DownloadService.stop(ctx)
            }
        }.start()
        // Returns before any bytes arrive; progress, retries, completion and errors come only
        // through the page callbacks.
        return "started"
    }

    // 单次尝试：Range 续传（从 .part 已落盘字节接着写），下完改名为 .gguf 再算 SHA256。
    private fun oneShot(url: String, file: String, tmp: File) {
        var conn: HttpURLConnection? = null
        try {
            // Bytes already on disk become the resume offset for every redirect hop.
            val have = if (tmp.exists()) tmp.length() else 0L
            var u = url; var hops = 0
            // 手动跟随重定向（最多 5 跳），每一跳都带上 Range 头
            while (true) {
                conn = (URL(u).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20000; readTimeout = 30000
                    instanceFollowRedirects = false
                    if (have > 0) setRequestProperty("Range", "bytes=$have-")
                }
                val code = conn!!.responseCode
                // After five hops a remaining 3xx response is kept and then rejected by the 2xx
                // check below.
                if (code !in 300..399 || hops >= 5) break
                hops++
                u = URL(URL(u), conn!!.getHeaderField("Location")).toString()
                conn!!.disconnect()
            }
            val c = conn!!
            // 416 = 请求的起点已超出服务端文件长度：清掉临时文件重下
            if (have > 0 && c.responseCode == 416) { tmp.delete(); throw IOException("临时文件已到文件尾，清掉重下") }
            if (c.responseCode !in 200..299) throw IOException("下载源返回 ${c.responseCode}")
            // A 200 answer to a range request means the server sent the whole file, so the .part
            // file is overwritten from zero instead of appended.
            val resumed = have > 0 && c.responseCode == 206
            val base = if (resumed) have else 0L
            // Without a length (-1) the total is unknown, and the size check below is skipped.
            val total = c.contentLengthLong.let { if (it < 0) -1L else base + it }
            var done = 0L; var lastEmit = 0L
            c.inputStream.use { input ->
                FileOutputStream(tmp, resumed).use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf); if (n <= 0) break
                        // Cancellation is checked once per 64 KiB buffer, so a closing screen
                        // stops the stream within one read.
                        if (closing) throw IOException("已取消")
                        out.write(buf, 0, n); done += n
                        // Progress is sent about once per MiB written, as a percentage of the full
                        // file including resumed bytes.
                        if (done - lastEmit > 1_048_576) {
                            lastEmit = done
                            emit("onDownload(${jsStr(file)},${base + done},$total)")
                            if (total > 0) DownloadService.progress(ctx, file,
                                ((base + done) * 100 / total).toInt())
                        }
                    }
                }
            }
            // A short body throws, so the retry loop resumes from the bytes just written.
            if (total > 0 && base + done != total)
                throw IOException("连接中断（已下 ${(base + done) / 1048576}MB / ${total / 1048576}MB）")
            // 落定才改真名：已安装列表只认 .gguf
            val dst = File(getModelDir(), file)
            if (dst.exists()) dst.delete()
            tmp.renameTo(dst)
            // The hash is computed by reading back the renamed file and is sent as lowercase hex,
            // two digits per byte.
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            dst.inputStream().use { ins -> val b = ByteArray(65536)
                while (true) { val n = ins.read(b); if (n <= 0) break; digest.update(b, 0, n) } }
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            emit("onDownloadDone(${jsStr(file)},${dst.length()},${jsStr(sha256)})")
        } finally { conn?.disconnect() }
    }

    // ---------- 加载 / 推理 ----------

    private var handle = 0L
    private var loadedFile = ""
    private var threadsUsed = 0
    /**
     * Each reply gets the next sampler seed.
     */
    private val seq = AtomicLong(0)

    // A running reply is stopped and its thread let go of the handle before the handle is freed.
    private fun unload() {
        // abort is raised first so a running token loop exits and releases the lock that the free
        // below waits for.
        abort = true
        synchronized(this) { if (handle != 0L) { nativeFree(handle); handle = 0L } }
        loadedFile = ""
    }

    // 别信核数：线程落在小核上反而更慢。
    // 读 cpufreq 只挑「顶频 ≥80%」的核当大核；读不到时 8+ 核给 4，
    // 否则取核数并限制在 2..6。
    private fun bestThreads(): Int {
        val n = Runtime.getRuntime().availableProcessors()
        val freqs = try {
            (0 until n).mapNotNull {
                val f = File("/sys/devices/system/cpu/cpu$it/cpufreq/cpuinfo_max_freq")
                if (f.exists()) f.readText().trim().toLongOrNull() else null
            }
        } catch (_: Throwable) { emptyList() }
        // Any core with an unreadable max frequency drops the list short of n and falls back to
        // the count rule.
        if (freqs.size == n) {
            val top = freqs.max()
            // Example: frequencies 1.8×4, 2.4×3 and 3.0 GHz give a threshold of 2.4, so 4 big
            // cores.
            val big = freqs.count { it >= top * 8 / 10 }
            if (big in 2..8) return big
        }
        // Example: 4 cores give 4, a single core gives 2, and 12 cores give 4.
        return if (n >= 8) 4 else n.coerceIn(2, 6)
    }

    @JavascriptInterface
    fun engineInfo(): String = if (handle == 0L) "未加载模型"
        else "%s|线程=%d|核=%d/%d|模型=%s".format(
            nativeEngineInfo(handle), threadsUsed,
            threadsUsed, Runtime.getRuntime().availableProcessors(), loadedFile)

    @JavascriptInterface
    fun load(file: String): String {
        return try {
            val f = modelFile(file) ?: return "文件不存在"
            if (!f.exists()) return "文件不存在"
            unload()
            threadsUsed = bestThreads()
            // The context size is fixed at 4096; a zero handle means the engine refused the model.
            handle = nativeInit(f.absolutePath, 4096, threadsUsed)
            if (handle != 0L) { loadedFile = file; emit("refresh()"); "ok" }
            else "加载失败（内存不足或文件损坏）"
        } catch (e: Throwable) { // UnsatisfiedLinkError 等 Error 也接住
            "加载出错：${e.message ?: e.toString()}"
        }
    }

    @JavascriptInterface
    fun generate(id: String, prompt: String, maxTokens: Int, system: String) {
        // The page always gets onDone, even with no model loaded, so it never waits for a reply.
        if (handle == 0L) { emit("onDone(${jsStr(id)})"); return }
        // stop() ends the running reply, and every generate() clears it.
        abort = false
        val isChess = loadedFile.contains("xiangqi") // 象棋模型温度 0
        val sb = StringBuilder()
        // The prompt is wrapped in im_start/im_end turn markers, with a system turn only when one
        // is given.
        if (system.isNotEmpty()) sb.append("<|im_start|>system\n").append(system).append("<|im_end|>\n")
        sb.append("<|im_start|>user\n").append(prompt).append("<|im_end|>\n<|im_start|>assistant\n")
        Thread {
            // The handle is held for the whole reply, its sampler included; unload() and the next
            // reply wait for it.
            synchronized(this) {
                if (handle != 0L) nativeSetSampler(handle, if (isChess) 0f else 0.7f, seq.incrementAndGet().toInt())
                // The handle is re-checked inside the lock because unload() may have freed it
                // before this thread ran; a negative prompt result ends the reply.
                if (handle == 0L || nativePrompt(handle, sb.toString()) < 0) {
                    emit("onDone(${jsStr(id)})"); return@Thread
                }
                var n = 0
                // Ends at maxTokens, on stop(), or when the engine returns an empty piece; a
                // maxTokens of 0 or less emits nothing.
                while (n < maxTokens && !abort) {
                    val piece = nativeStep(handle)
                    if (piece.isEmpty()) break
                    emit("onToken(${jsStr(id)},${jsStr(piece)})")
                    n++
                }
            }
            emit("onDone(${jsStr(id)})")
        }.start()
    }

    @JavascriptInterface
    fun stop() { abort = true }

    // ---------- 设备信息 ----------

    @JavascriptInterface
    fun deviceInfo(): String {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        return JSONObject().apply {
            put("品牌", Build.MANUFACTURER)
            put("型号", Build.MODEL)
            put("系统", "Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）")
            put("芯片架构", Build.SUPPORTED_ABIS.firstOrNull() ?: "?")
            put("CPU 核数", Runtime.getRuntime().availableProcessors())
            // Byte counts are divided by 2^30 and shown with one decimal.
            put("内存", "%.1f GB".format(mi.totalMem / 1073741824.0))
            put("可用内存", "%.1f GB".format(mi.availMem / 1073741824.0))
            put("模型目录", getModelDir().absolutePath)
        }.toString()
    }

    /**
     * Not exposed to the page; the host calls it so downloads end and the native model is freed.
     */
    fun shutdown() { closing = true; unload() }

    private external fun nativeInit(path: String, nCtx: Int, nThreads: Int): Long
    private external fun nativeSetSampler(h: Long, temp: Float, seed: Int)
    private external fun nativePrompt(h: Long, prompt: String): Int
    private external fun nativeStep(h: Long): String
    private external fun nativeEngineInfo(h: Long): String
    private external fun nativeFree(h: Long)

    companion object {
        // The native library is loaded when Bridge is first initialized, before any external
        // method can run.
        init { System.loadLibrary("beizhiqi") }
    }
}
