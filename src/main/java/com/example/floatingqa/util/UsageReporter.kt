/*
 * Sends the cumulative popup count as a JSON POST to a configured server. maybeReport reads the
 * URL and counters from AppPrefs on the caller's thread, applies the throttle, and then runs
 * reportOnce on a new thread whose exceptions are only logged. reportOnce records the attempt time
 * before sending, so the throttle compares against the last acknowledged count.
 */
package com.example.floatingqa.util

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 极简遥测：仅上报弹窗出题的累计次数。
 *
 * 设计要点：
 *  - 每次出题完调用 maybeReport(ctx)
 *  - 未配置上报地址就直接返回
 *  - 限频：计数未变时，距上次上报不足 20 秒则不上报
 *  - 失败静默：网络错误只打 log，不弹提示
 */
object UsageReporter {
    private const val TAG = "UsageReporter"
    private const val MIN_INTERVAL_MS = 20_000L
    private const val TIMEOUT_MS = 5_000

    fun maybeReport(ctx: Context) {
        val base = AppPrefs.getReportUrl(ctx)
        if (base.isBlank()) return

        // 计数未变且距上次上报不足最小间隔时跳过
        val popupCount = AppPrefs.getPopupCount(ctx)
        val lastCount = AppPrefs.getLastReportCount(ctx)
        val now = System.currentTimeMillis()
        // For example, with count 7, last acknowledged count 7 and the last attempt 12 s ago, the
        // report is skipped; at 25 s, or once the count becomes 8, it is sent.
        if (popupCount == lastCount && now - AppPrefs.getLastReportAt(ctx) < MIN_INTERVAL_MS) return

        Thread {
            try {
                reportOnce(ctx, base, popupCount)
            } catch (e: Exception) {
                Log.w(TAG, "report failed: ${e.message}")
            }
        }.start()
    }

    private fun reportOnce(ctx: Context, baseUrl: String, count: Int) {
        val fp = LicenseGate.getFingerprint(ctx)
        val appVersion = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) { "unknown" }

        // Appends api/report with exactly one slash, whether or not the base ends in one.
        val url = URL(if (baseUrl.endsWith("/")) baseUrl + "api/report" else baseUrl + "/api/report")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doOutput = true
        }
        val body = JSONObject().apply {
            put("fp", fp)
            put("popup_count", count)
            put("app_version", appVersion)
        }.toString()
        // 先记录上报时间；计数仅在成功后写入
        AppPrefs.setLastReportAt(ctx, System.currentTimeMillis())
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode carries out the request; any other status leaves the stored
            // count unchanged, so the next call with the same count retries after the interval.
            val code = conn.responseCode
            conn.disconnect()
            if (code == 200) {
                AppPrefs.setLastReportCount(ctx, count)
            }
        } catch (e: Exception) {
            conn.disconnect()
            throw e
        }
    }
}
