/*
 * Shows the app's interface as a bundled HTML page in a full-screen WebView. Page script reaches
 * native code through a `Bridge` registered as `Android`. The launch intent's action decides
 * whether the page opens on chat or store. The bridge is shut down when the activity is destroyed.
 */
package tech.quarirex.beizhiqi

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
    private lateinit var wv: WebView
    private lateinit var bridge: Bridge
    /**
     * Stays "chat" unless the launch action is OPEN_STORE. It is read only through
     * `startViewName`.
     */
    private var startView: String = "chat"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent?.action == "tech.quarirex.beizhiqi.OPEN_STORE") startView = "store"

        wv = WebView(this)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.allowFileAccess = true
        wv.settings.textZoom = 100
        wv.webViewClient = WebViewClient()

        bridge = Bridge(this, wv)
        // Registered before `loadUrl`, so `window.Android` already exists when the page's scripts
        // run.
        wv.addJavascriptInterface(bridge, "Android")

        // Android 13+ 通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)

        wv.loadUrl("file:///android_asset/www/index.html")
        setContentView(wv)
    }

    // 启动时要显示的视图（chat 或 store）
    fun startViewName(): String = startView

    override fun onDestroy() {
        bridge.shutdown()
        super.onDestroy()
    }
}
