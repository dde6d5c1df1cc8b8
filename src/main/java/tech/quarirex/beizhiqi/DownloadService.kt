/*
 * Runs a foreground service that keeps a download-progress notification on screen while a model
 * downloads. Callers use only the companion functions, in the order start, then progress any
 * number of times, then stop. The shared `running` flag gates all three calls. `start` launches
 * the service, and `onStartCommand` posts notification 1 at 0%. Each `progress` call replaces that
 * same notification.
 */
package tech.quarirex.beizhiqi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * 前台下载服务：下载模型时在通知栏常驻显示进度。
 */
class DownloadService : Service() {
    companion object {
        private const val CH = "dl"
        /**
         * Set in `start` before the service is up, and cleared by `stop` or `onDestroy`. Repeated
         * `start` calls do nothing, and `progress` or `stop` before `start` are ignored.
         */
        @Volatile private var running = false

        fun start(ctx: Context, name: String) {
            if (running) return
            running = true
            ctx.startForegroundService(
                Intent(ctx, DownloadService::class.java).putExtra("name", name)
            )
        }

        fun progress(ctx: Context, name: String, pct: Int) {
            if (!running) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Id 1 matches `startForeground`, so each update replaces the ongoing notification
            // rather than adding one.
            nm.notify(1, build(ctx, name, pct))
        }

        fun stop(ctx: Context) {
            if (!running) return
            running = false
            ctx.stopService(Intent(ctx, DownloadService::class.java))
        }

        private fun build(ctx: Context, name: String, pct: Int): Notification {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CH, "模型下载", NotificationManager.IMPORTANCE_LOW))
            return Notification.Builder(ctx, CH).setContentTitle("正在下载 $name")
                .setContentText("$pct%（可以切走或锁屏，下完自动继续）")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setProgress(100, pct, false)
                .build()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = intent?.getStringExtra("name") ?: "模型"
        startForeground(1, build(this, name, 0))
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Clearing the flag here lets a later `start` launch again, even when the system destroyed
        // the service without `stop`.
        running = false
        super.onDestroy()
    }
}
