/*
 * Buffers usage events in memory, mirrors the whole buffer to SharedPreferences as a JSON array,
 * and uploads batches to the backend on a background thread. init restores the saved buffer once;
 * record appends, trims to the cap, saves and sometimes flushes. flush takes a snapshot, clears
 * and saves the queue, uploads, and on failure puts the batch back at the front. The queue is
 * guarded by locking on itself, and the flushing flag keeps a new upload from starting while one
 * is running.
 */
package com.example.floatingqa.util

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.example.floatingqa.BuildConfig
import com.example.floatingqa.net.BackendClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 会员使用行为轻量上报。
 *
 *  - 先入本地队列（SharedPreferences 持久化），凑够一批或触发 flush 时
 *    异步上报；上报失败时回补到队列，等下次再报。
 */
object MemberUsage {

    private const val TAG = "MemberUsage"
    private const val KEY_QUEUE = "member_usage_queue"
    // 本地队列上限，防止长期离线无限增长
    private const val MAX_QUEUE = 500
    // 每凑够这么多条尝试上报一次
    private const val FLUSH_EVERY = 10
    // 标题最大长度
    const val TITLE_MAX_LEN = 120

    // 一次会话的标识：随机 UUID 去掉横线后取前 16 位。
    private val sessionId: String by lazy {
        // The hyphen-free UUID is 32 hex characters, so this keeps the first half; lazy means one
        // value per process.
        java.util.UUID.randomUUID().toString().replace("-", "").take(16)
    }

    // 时间格式：设备本地时间
    private val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Stored under the short keys t, v and ts, but sent as event_type, value and client_ts.
     */
    private data class Ev(val type: String, val value: String, val ts: String)

    private val queue = ArrayList<Ev>()

    // 是否已从 SP 加载过持久化队列（懒加载一次）
    private var loaded = false

    // 防并发上报
    @Volatile
    private var flushing = false

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("member_usage", Context.MODE_PRIVATE)

    private fun nowTs(): String {
        return timeFmt.format(Date())
    }

    private fun deviceId(ctx: Context): String {
        return try {
            // A null ID or any exception both fall back to "unknown".
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
    }

    /** 首次调用时从持久化队列恢复未上报的事件（App 启动后调一次即可）。 */
    fun init(ctx: Context) {
        if (loaded) return
        // Set before parsing, so a corrupt stored queue is not re-read and later calls do nothing.
        loaded = true
        try {
            val json = sp(ctx).getString(KEY_QUEUE, "[]") ?: "[]"
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped; missing keys read as empty strings, and a
                // missing timestamp becomes the load time.
                val o = arr.optJSONObject(i) ?: continue
                queue.add(Ev(
                    type = o.optString("t"),
                    value = o.optString("v"),
                    ts = o.optString("ts").ifEmpty { nowTs() }
                ))
            }
        } catch (_: Exception) {
        }
    }

    /** 记录一条事件；达到阈值自动上报。value 可选（如模式名、错误原因）。 */
    fun record(ctx: Context, eventType: String, value: String = "") {
        val ev = Ev(eventType, value, nowTs())
        synchronized(queue) {
            queue.add(ev)
            // Drops the oldest event, so at 501 entries index 0 goes and 500 remain.
            if (queue.size > MAX_QUEUE) queue.removeAt(0)
        }
        persist(ctx)
        // Flushes at 10, 20, 30 and so on; once the queue sits at the 500 cap, every record gives
        // 500 % 10 == 0 and tries a flush.
        if (queue.size % FLUSH_EVERY == 0) flush(ctx)
    }

    /** 立即尝试上报当前队列（未登录直接跳过）。异步执行，不阻塞调用方。 */
    fun flush(ctx: Context) {
        val openid = MemberPrefs.getOpenid(ctx)
        // With no openid the events simply stay queued for a later flush.
        if (openid.isEmpty()) return
        if (flushing) return
        val batch: List<Ev> = synchronized(queue) {
            // This return leaves flush itself, so an empty queue starts no thread.
            if (queue.isEmpty()) return
            val copy = queue.toList()
            queue.clear()
            copy
        }
        // 先落盘（清空后持久化）
        persist(ctx)

        // 构造上报事件列表
        val events = batch.mapIndexed { index, ev ->
            JSONObject().apply {
                put("event_type", ev.type)
                put("value", ev.value)
                put("client_ts", ev.ts)
                put("seq", index) // 当前 batch 内的顺序
            }
        }
        val dev = deviceId(ctx)
        val sid = sessionId
        val ver = BuildConfig.VERSION_NAME

        // Set before the thread starts and cleared at its end on every path, because exceptions
        // are caught.
        flushing = true
        Thread {
            var ok = false
            try {
                val baseUrl = AuthPrefs.getServerUrl(ctx)
                ok = BackendClient.memberUsage(baseUrl, openid, events, dev, ver, sid)
            } catch (e: Exception) {
                Log.w(TAG, "flush failed: ${e.message}")
            }
            if (!ok) {
                // 上报失败或异常：把整批事件回补到队列头部
                synchronized(queue) {
                    // Putting the batch first keeps time order ahead of events recorded during the
                    // upload; with 10 returned and 495 now queued, 505 drops to 500 by removing 5
                    // of the returned events.
                    queue.addAll(0, batch)
                    while (queue.size > MAX_QUEUE) queue.removeAt(0)
                }
                persist(ctx)
                Log.w(TAG, "flush 失败，已回补 ${batch.size} 条事件")
            }
            flushing = false
        }.start()
    }

    /**
     * Rewrites the full queue each time; on any exception the previously stored JSON stays as it
     * was.
     */
    private fun persist(ctx: Context) {
        try {
            val arr = JSONArray()
            synchronized(queue) {
                for (e in queue) {
                    val o = JSONObject()
                    o.put("t", e.type); o.put("v", e.value); o.put("ts", e.ts)
                    arr.put(o)
                }
                // apply writes asynchronously, and the entire queue is rewritten each time. It is
                // called under the lock, so the newest snapshot is always the one written last.
                sp(ctx).edit().putString(KEY_QUEUE, arr.toString()).apply()
            }
        } catch (_: Exception) {
        }
    }
}
