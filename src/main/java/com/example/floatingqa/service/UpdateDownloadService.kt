/*
 * Downloads an update APK inside a foreground service and reports the outcome through both
 * UpdateDownloader and a single notification slot. onStartCommand checks the url and version
 * extras, enters the foreground with an indeterminate notification, launches runDownload on an IO
 * scope and then takes a partial wake lock. runDownload retries up to three attempts, each
 * resuming from the bytes already on disk through an HTTP Range request, and feeds every chunk to
 * publishProgress, which throttles state and notification updates separately. On success it calls
 * onDownloadDone, after exhausting attempts onDownloadFailed; both post a final notification,
 * detach it from the foreground and stop the service. The job, wakeLock and the three timestamps
 * are state shared across these steps, and onDestroy cancels and releases them.
 */
package com.example.floatingqa.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.floatingqa.ui.MainActivity
import com.example.floatingqa.util.UpdateDownloader
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 软件检查更新：带前台进度通知的下载服务。
 *
 * 1. 以前台 Service + 常驻低优先级进度通知在后台下载；
 * 2. 下载完成后发一条「点击安装」通知，点击后带着 APK 路径打开 MainActivity；
 * 3. 进度/结果同时写入 [UpdateDownloader] 与通知，UI 层关闭弹窗不影响下载。
 *
 * 刷新频率：
 * - 更新 UI 状态：至少间隔 100ms；
 * - 刷新通知进度：至少间隔 500ms；
 * - 结束时发一次最终状态（Done/Failed）。
 */
class UpdateDownloadService : Service() {

    companion object {
        private const val TAG = "UpdateDownload"
        /**
         * createChannel creates CHANNEL_ID when it is missing and deletes LEGACY_CHANNEL_ID on
         * every onCreate.
         */
        private const val CHANNEL_ID = "floatingqa_update_channel_v2"
        private const val LEGACY_CHANNEL_ID = "floatingqa_update_channel"
        /**
         * The foreground, progress, done and failed notifications all use this id, so each one
         * replaces the previous one in place.
         */
        private const val NOTIF_ID = 2
        /**
         * Both request codes target MainActivity; keeping them distinct stops FLAG_UPDATE_CURRENT
         * from merging the install intent's APK extra into the progress intent or dropping it.
         */
        private const val REQ_INSTALL = 100
        private const val REQ_PROGRESS = 101

        /** 启动服务用的 Action（统一入口） */
        const val ACTION_START = "com.example.floatingqa.action.UPDATE_DOWNLOAD_START"

        /**
         * Both extras must be non-blank; the version also names the APK file on disk.
         */
        const val EXTRA_URL = "extra_url"
        const val EXTRA_VERSION = "extra_version"

        /** 下载尝试最大次数（含首次） */
        private const val MAX_ATTEMPTS = 3

        /** 状态对外发布的最小间隔（UI） */
        private const val PUBLISH_THROTTLE_MS = 100L

        /** 进度通知最小刷新间隔 */
        private const val NOTIFY_THROTTLE_MS = 500L

        /**
         * 无进度超时：失败时若距上次收到新字节已超过该时长，则把失败原因记为下载超时。
         */
        private const val STALL_TIMEOUT_MS = 5L * 60 * 1000L

        /** WakeLock 续期检查间隔 */
        private const val WAKELOCK_RENEW_INTERVAL_MS = 5L * 60 * 1000L

        /** 完成后交给安装确认：EXTRA 携带下载好的 APK 绝对路径 */
        const val EXTRA_INSTALL_APK = "extra_install_apk"
    }

    /**
     * SupervisorJob keeps a failure in one child, the download or the wake-lock renewal loop, from
     * cancelling the other.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set once per service instance, so only the first progress-notification failure is logged.
     */
    private var notifyFailLogged = false
    /** 最近一次成功推进字节的时间戳，用于停滞检测 */
    private var lastProgressAt: Long = 0L
    /** 最近一次发布 UI 状态的时间戳（节流） */
    private var lastPublishAt = 0L
    /** 最近一次刷新通知的时间戳（节流，比 UI 节流更慢） */
    private var lastNotifyAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // orEmpty turns a null intent or a missing extra into an empty string, so the single blank
        // check covers both cases.
        val url = intent?.getStringExtra(EXTRA_URL).orEmpty()
        val version = intent?.getStringExtra(EXTRA_VERSION).orEmpty()
        if (url.isBlank() || version.isBlank()) {
            Log.w(TAG, "缺少 url/version，直接结束")
            stopSelf()
            return START_NOT_STICKY
        }
        // 入口幂等校验：避免并发两个下载任务互相覆盖同一个文件
        val running = job?.isActive == true
        // A second start while a download is active launches nothing, so two coroutines never
        // write the same file.
        if (running) {
            Log.i(TAG, "已有下载任务在跑，忽略重复启动 version=$version")
            return START_REDELIVER_INTENT
        }
        // 上一轮任务已结束：先重置下载状态再重新发起
        if (job != null) {
            Log.i(TAG, "上一轮任务已结束，重新发起 version=$version")
            UpdateDownloader.reset()
        }

        // 通知被关闭只记日志，不阻塞下载
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Log.w(TAG, "通知开关不可用：进度通知不会显示（下载本身不受影响）")
        }

        // 尽早进入前台
        val initial: Notification = buildProgressNotification(version, percent = -1, downloaded = 0L, total = 0L)
        // Enters the foreground before any network work; percent -1 with total 0 yields an
        // indeterminate bar and the generic downloading text.
        startForegroundCompat(initial)

        UpdateDownloader.update(UpdateDownloader.State.Running(version, 0L, 0L))

        // apkFileFor returns the same path for the same version, which is what allows a later run
        // to resume a partial file.
        job = scope.launch {
            runDownload(url = url, version = version, apkFile = apkFileFor(version))
        }
        // After job is set: the renewal loop runs only while this download's job is active.
        acquireWakeLock()
        // If the process is killed, the redelivered intent restarts the download, and the Range
        // logic picks up from the partial file.
        return START_REDELIVER_INTENT
    }

    /**
     * Cancelling the scope also stops the wake-lock renewal loop before the lock itself is
     * released.
     */
    override fun onDestroy() {
        job?.cancel()
        scope.cancel()
        releaseWakeLock()
        super.onDestroy()
    }

    private fun apkFileFor(version: String): File {
        // getExternalFilesDir returns null when external storage is unavailable, so the file falls
        // back to internal storage. For example, version 1.2.3 gives floatingqa-v1.2.3.apk.
        val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
        return File(dir, "floatingqa-v${version}.apk")
    }

    /**
     * 执行下载；最多尝试 [MAX_ATTEMPTS] 次。
     *
     * 1. **Range 续传**：每次尝试基于磁盘已存在的字节数发送 `Range: bytes=N-`；
     *    已有字节且服务端返回 206 → 追加写入；否则从头覆盖写入。
     * 2. **`Accept-Encoding: identity`**：让 Content-Length / Content-Range 与落盘字节对齐。
     * 3. **64KB 读写缓冲**。
     * 4. **完成后大小校验**：实际字节数 vs Content-Length/Content-Range；
     *    不一致时按失败处理，仅当文件比期望大才删除，否则保留给下次续传。
     * 5. **停滞判定**：每个字节块更新 [lastProgressAt]；失败时若超过 [STALL_TIMEOUT_MS] 无进展，
     *    失败原因记为下载超时。
     */
    private suspend fun runDownload(url: String, version: String, apkFile: File) {
        var lastErr: String? = null
        // The stall clock starts here, so an attempt that fails before any connection succeeds is
        // still measured.
        lastProgressAt = System.currentTimeMillis()
        for (attempt in 1..MAX_ATTEMPTS) {
            // Recomputed for every attempt, so bytes written by a failed attempt carry over. For
            // example, a 3,000,000-byte file produces Range: bytes=3000000-.
            val resume = if (apkFile.exists()) apkFile.length() else 0L
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 30_000
                    readTimeout = 180_000
                    requestMethod = "GET"
                    instanceFollowRedirects = true
                    setRequestProperty("Accept-Encoding", "identity")
                    if (resume > 0L) {
                        setRequestProperty("Range", "bytes=$resume-")
                    }
                }
                conn.connect()
                val code = conn.responseCode
                val isPartial = code == HttpURLConnection.HTTP_PARTIAL
                // Any status other than 200 or 206 consumes an attempt without running the stall
                // check.
                if (!isPartial && code != HttpURLConnection.HTTP_OK) {
                    lastErr = "HTTP $code ${conn.responseMessage.orEmpty()}".trim()
                    Log.e(TAG, "attempt $attempt/$MAX_ATTEMPTS: $lastErr (resume=$resume)")
                    // 416: the file on disk already reaches the end, so the next attempt starts over.
                    if (code == 416 && resume > 0L) apkFile.delete()
                    conn.disconnect(); continue
                }
                // 只有已有字节且服务端回 206 时才追加；否则从头重写
                val append = resume > 0L && isPartial
                // If the server ignores Range and answers 200, the stream is opened without append
                // and truncates the file, and counting restarts at 0.
                val effectiveResume = if (append) resume else 0L
                val totalSize = if (isPartial) {
                    val cr = conn.getHeaderField("Content-Range").orEmpty()
                    // Takes the digits after the last slash, e.g. bytes 3000000-9999999/10000000
                    // gives 10000000. A missing header or a * total falls back to the body length
                    // plus resume.
                    val m = Regex("/(\\d+)\\s*$").find(cr)
                    m?.groupValues?.get(1)?.toLongOrNull() ?: (conn.contentLengthLong + resume)
                } else {
                    conn.contentLengthLong
                }
                Log.i(TAG, "attempt $attempt resume=$resume code=$code append=$append total=$totalSize")

                var downloaded = effectiveResume
                // A successful connection counts as progress for stall detection.
                lastProgressAt = System.currentTimeMillis()

                FileOutputStream(apkFile, append).use { out ->
                    conn.inputStream.use { input ->
                        val buf = ByteArray(64 * 1024)
                        var n: Int
                        // publishProgress runs for every chunk of up to 64 KB; throttling happens
                        // inside it.
                        while (input.read(buf).also { n = it } != -1) {
                            out.write(buf, 0, n)
                            downloaded += n
                            lastProgressAt = System.currentTimeMillis()
                            publishProgress(version = version, downloaded = downloaded, total = totalSize)
                        }
                        out.flush()
                    }
                }
                // 校验落盘大小
                if (totalSize > 0 && apkFile.length() != totalSize) {
                    val actual = apkFile.length()
                    val msg = "大小不匹配: 期望 $totalSize 字节，实际 $actual 字节（第 $attempt 次）"
                    Log.w(TAG, msg)
                    lastErr = msg
                    // 仅当文件超过 totalSize（异常）才删除；否则保留给下次 Range 续传
                    if (actual > totalSize) apkFile.delete()
                    conn.disconnect(); continue
                }
                Log.i(TAG, "下载成功 version=$version attempt=$attempt size=${apkFile.length()}")
                // onDownloadDone stops the service, and return skips the failure report after the
                // loop.
                onDownloadDone(version = version, apkPath = apkFile.absolutePath)
                conn.disconnect()
                return
            } catch (e: Exception) {
                // 记录失败原因；长时间无进展时改记为超时
                val msg = "${e.javaClass.simpleName}: ${e.message ?: "(无消息)"}"
                lastErr = msg
                Log.e(TAG, "attempt $attempt/$MAX_ATTEMPTS failed: $msg (resume=$resume)", e)
                conn?.disconnect()
                // Elapsed time runs from the last byte or successful connect; this only rewrites
                // lastErr, and the loop still moves on to the next attempt.
                if (System.currentTimeMillis() - lastProgressAt > STALL_TIMEOUT_MS) {
                    Log.w(TAG, "检测到下载停滞超过 ${STALL_TIMEOUT_MS / 60000} 分钟，放弃本轮重试（resume=${apkFile.length()}）")
                    lastErr = "下载超时（${STALL_TIMEOUT_MS / 60000} 分钟无进展）"
                }
            } catch (t: Throwable) {
                // Throwables that are not Exceptions propagate after disconnecting, which ends the
                // coroutine without calling onDownloadFailed.
                conn?.disconnect()
                throw t
            }
        } // for

        // Reached only after every attempt failed; lastErr holds the last attempt's reason.
        onDownloadFailed(version, "下载失败（已重试 $MAX_ATTEMPTS 次）：$lastErr")
    }

    /** 双节流：状态 100ms；通知 500ms */
    private fun publishProgress(version: String, downloaded: Long, total: Long) {
        // Both timestamps start at 0, so the first chunk publishes state and updates the
        // notification.
        val now = System.currentTimeMillis()
        if (now - lastPublishAt >= PUBLISH_THROTTLE_MS) {
            lastPublishAt = now
            UpdateDownloader.update(UpdateDownloader.State.Running(version, downloaded, total))
        }
        // Multiplying before dividing keeps precision in Long, e.g. 2,500,000 of 10,000,000 gives
        // 25; an unknown total gives -1, which means indeterminate.
        val percent = if (total > 0) ((downloaded * 100) / total).toInt() else -1
        if (now - lastNotifyAt >= NOTIFY_THROTTLE_MS) {
            lastNotifyAt = now
            // Catching here keeps a notification failure from escaping into the read loop and
            // ending the attempt.
            try {
                notificationManager().notify(
                    NOTIF_ID,
                    buildProgressNotification(version = version, percent = percent, downloaded = downloaded, total = total)
                )
            } catch (t: Throwable) {
                // 进度通知失败不能打断下载；只记一次日志
                if (!notifyFailLogged) {
                    notifyFailLogged = true
                    Log.w(TAG, "进度通知发送失败（下载继续）: ${t::class.java.simpleName}: ${t.message}")
                }
            }
        }
    }

    /** 完成：状态置为 Done；通知点击后带着 APK 路径打开 MainActivity */
    private fun onDownloadDone(version: String, apkPath: String) {
        // State is published before notifying, so the UI sees Done even if the notification fails.
        UpdateDownloader.update(UpdateDownloader.State.Done(version = version, path = apkPath))
        try {
            val installPi = installPendingIntent(apkPath, REQ_INSTALL)
            val notif = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("更新已下载完成")
                .setContentText("点击安装 v$version（若已回到 App 会自动弹出安装）")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(false)
                .setCategory("progress")
                .setContentIntent(installPi)
                .build()
            notificationManager().notify(NOTIF_ID, notif)
        } catch (t: Throwable) {
            Log.w(TAG, "完成通知发送失败（不影响安装）: ${t.message}")
        }
        // Detaching keeps the done notification visible after stopSelf ends the service.
        stopForegroundCompat()
        stopSelf()
    }

    private fun onDownloadFailed(version: String, reason: String) {
        Log.e(TAG, "下载失败 version=$version $reason")
        // Tapping this notification opens MainActivity without the APK extra.
        UpdateDownloader.update(UpdateDownloader.State.Failed(version = version, reason = reason))
        try {
            val notif = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("更新下载失败")
                .setContentText("回到 App 重试")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(progressPendingIntent())
                .build()
            notificationManager().notify(NOTIF_ID, notif)
        } catch (_: Throwable) { /* 通知失败也不能再抛 */ }
        stopForegroundCompat()
        stopSelf()
    }

    private fun createChannel() {
        val nm = notificationManager()
        // The channel is created only once; later onCreate calls find it and skip creation.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "软件更新下载",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "显示 App 更新包的下载进度与完成提醒"
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
        // 清掉旧版本遗留的 LEGACY_CHANNEL_ID 渠道
        try { nm.deleteNotificationChannel(LEGACY_CHANNEL_ID) } catch (t: Throwable) {
            Log.w(TAG, "删除旧通知渠道失败（不影响下载）: ${t.message}")
        }
    }

    /**
     * 进度通知：低优先级、静音、只提醒一次；percent < 0 时显示不确定进度条。
     */
    private fun buildProgressNotification(
        version: String,
        percent: Int,
        downloaded: Long,
        total: Long
    ): Notification {
        val mb = downloaded / 1024.0 / 1024.0
        val tMb = total / 1024.0 / 1024.0
        val text = when {
            // With percent 25 and 2,500,000 bytes the text reads 25% and 2.4MB. A percent above
            // 100, possible when more bytes arrive than the total, falls to the
            // downloaded-of-total form.
            percent in 0..100 -> "$percent%  ${"%.1f".format(mb)}MB"
            total > 0 -> "${"%.1f".format(mb)} / ${"%.1f".format(tMb)}MB"
            else -> "正在下载…"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在下载更新 v$version")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory("progress")
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setProgress(100, percent.coerceIn(0, 100), percent < 0)
            .setContentIntent(progressPendingIntent())
            .build()
    }

    private fun progressPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and above, and CLEAR_TOP
        // reuses an existing MainActivity instead of stacking a new one.
        return PendingIntent.getActivity(
            this,
            REQ_PROGRESS,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun installPendingIntent(apkPath: String, req: Int): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The absolute path travels to MainActivity under EXTRA_INSTALL_APK.
            putExtra(EXTRA_INSTALL_APK, apkPath)
        }
        return PendingIntent.getActivity(
            this,
            req,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun notificationManager(): NotificationManager =
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun startForegroundCompat(n: Notification) {
        // Android 14 and above require a foreground service type at this call; dataSync is passed
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    private fun stopForegroundCompat() {
        // 保留最后一条通知（完成/失败）
        stopForeground(STOP_FOREGROUND_DETACH)
    }

    /**
     * PARTIAL_WAKE_LOCK：避免 CPU 休眠打断大文件 IO。
     * - 使用不带超时的 `acquire()`，并启动协程按 [WAKELOCK_RENEW_INTERVAL_MS] 检查续期；
     * - 获取失败不打断下载。
     */
    @SuppressLint("WakelockTimeout")
    private fun acquireWakeLock() {
        // Returning early prevents a second renewal loop while a lock is already held.
        if (wakeLock?.isHeld == true) return
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "FloatingQA:update"
            ).apply {
                // Without reference counting, repeated acquire calls are balanced by the single
                // release in releaseWakeLock.
                setReferenceCounted(false)
                acquire()  // 无 timeout —— 由续期协程 + onDestroy 兜底 release
            }
        } catch (t: Throwable) {
            Log.w(TAG, "WakeLock 获取失败（不影响下载）: ${t.message}")
            return
        }
        // 续期协程：每 5 分钟检查 + 重 acquire；协程随 [scope] 取消，Service 销毁自动停止
        scope.launch {
            // The condition is checked again only after each five-minute delay, so the loop exits
            // at the first check after the job ends or the lock is released.
            while (wakeLock?.isHeld == true && job?.isActive == true) {
                delay(WAKELOCK_RENEW_INTERVAL_MS)
                try {
                    if (wakeLock?.isHeld != true) wakeLock?.acquire()
                } catch (t: Throwable) {
                    Log.w(TAG, "WakeLock 续期失败: ${t.message}")
                }
            }
        }
    }

    private fun releaseWakeLock() {
        // Nulling the field lets a later acquireWakeLock create a fresh lock.
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Throwable) {}
        wakeLock = null
    }
}
