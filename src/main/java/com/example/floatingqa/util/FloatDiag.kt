/*
 * Keeps floating-window diagnostics in memory: named counters any thread can bump without locking,
 * plus a bounded ring of timestamped lines fed by rate-limited notes and by traces that run only
 * when verbose is on. Every ring line also goes to Log.i. dump renders the counters, the
 * suppressed-note count and the ring tail as one text block.
 */
package com.example.floatingqa.util

import android.util.Log

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 浮窗链路诊断。
 *
 *   - [inc] 永远生效：原子累加到 counters map。不打字符串、不落盘。
 *   - [note] 稀缺事件：进内存环形表，每分钟最多 [NOTE_PER_MINUTE] 条，超出只计数。
 *   - [trace] 高频事件：只在 verbose=true 时才求 lambda + 进环 + Log.i。
 *   - [dump] 一次性把 counter + 环尾吐成文本；logDump 还顺手 Log.i。
 *
 * 进环事件同时 Log.i，可用 adb logcat -s FloatDiag:* 过滤。
 */
object FloatDiag {

    /** 诊断日志统一使用的 TAG。 */
    const val LOG_TAG = "FloatDiag"

    private const val RING_MAX = 200
    private const val NOTE_PER_MINUTE = 12

    private val counters = ConcurrentHashMap<String, AtomicInteger>()
    private val ring = ArrayDeque<String>(RING_MAX)
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /**
     * Starting at zero means the first note always opens a fresh window.
     */
    private var noteWindowStart = 0L
    private var noteInWindow = 0
    private var noteSuppressed = 0

    /** 为 true 时 trace 才求值并记录高频事件。 */
    @Volatile
    var verbose = false

    /** 常驻 counter，原子累加。 */
    fun inc(key: String) {
        // Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so racing first increments of one
        // key share one stored AtomicInteger.
        counters.getOrPut(key) { AtomicInteger(0) }.incrementAndGet()
    }

    /** 稀缺事件进内存环形表。每分钟最多 [NOTE_PER_MINUTE] 条，超出只计数不打印。
     *  线程安全：deque 同步保护。 */
    @Synchronized
    fun note(msg: String) {
        val now = System.currentTimeMillis()
        // The window is fixed, not sliding: after 12 kept notes, a 13th at 59 s is only counted,
        // and the first note past 60 s opens a new window and is kept.
        if (now - noteWindowStart > 60_000L) {
            noteWindowStart = now
            noteInWindow = 0
        }
        if (noteInWindow >= NOTE_PER_MINUTE) {
            noteSuppressed++
            return
        }
        noteInWindow++
        push(msg)
    }

    /** 高频事件——默认不求值，只有 verbose=true 才进环 + Log.i。 */
    inline fun trace(msg: () -> String) {
        if (!verbose) return
        // emit has to be public because this inline body is copied into callers; the lambda is
        // never invoked while verbose is false.
        emit(msg())
    }

    /** trace 的实际落点：加时间戳前缀进环。 */
    @Synchronized
    fun emit(msg: String) {
        push(msg)
    }

    /**
     * Called only from the synchronized note and emit, so the lock guards the deque and the
     * formatter; oldest lines drop once there are more than 200.
     */
    private fun push(msg: String) {
        val ts = timeFmt.format(Date())
        ring.addLast("$ts $msg")
        while (ring.size > RING_MAX) ring.removeFirst()
        try { Log.i(LOG_TAG, "$ts $msg") } catch (_: Throwable) { /* 日志不可用时忽略 */ }
    }

    fun counter(key: String): Int = counters[key]?.get() ?: 0

    @Synchronized
    fun dump(tailLines: Int = 25): String {
        val sb = StringBuilder("---- FloatDiag dump ----")
        if (counters.isNotEmpty()) {
            sb.append("\n[counters] ")
            counters.entries.sortedBy { it.key }.forEach { e ->
                sb.append("${e.key}=${e.value.get()} ")
            }
        }
        if (noteSuppressed > 0) {
            sb.append("\n[note-suppressed] $noteSuppressed")
            // Reset after reporting, so each dump shows only notes suppressed since the previous
            // dump; counters persist.
            noteSuppressed = 0
        }
        if (ring.isEmpty()) {
            sb.append("\n[ring] (empty — 正常路径零输出)")
        } else {
            // With 200 lines and the default 25, the header says 25; with 10 lines it says 10.
            sb.append("\n[ring] 最近 ${minOf(tailLines, ring.size)} 条：")
            ring.toList().takeLast(tailLines).forEach { sb.append("\n  $it") }
        }
        return sb.toString()
    }

    /** 清零所有 counter。 */
    fun resetCounters() {
        counters.clear()
    }

    /** 把 dump 结果输出到 Log.i。 */
    fun logDump() {
        try { Log.i(LOG_TAG, dump()) } catch (_: Throwable) { /* 日志不可用时忽略 */ }
    }
}
