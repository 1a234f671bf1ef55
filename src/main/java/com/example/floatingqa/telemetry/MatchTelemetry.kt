/*
 * Keeps match-decision metadata as one JSON object per line in a file under noBackupFilesDir, with
 * an in-memory list that is loaded from that file on first access. record passes each entry to one
 * daemon thread, which under the shared lock loads, appends, prunes by age and count, then
 * rewrites the whole file. snapshot and mismatchSampleCount read the same list under that lock,
 * and clear empties it and rewrites the file on the caller's thread.
 */
package com.example.floatingqa.telemetry

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 匹配命中质量采样器。
 *
 * 只采集"决策结果的元数据"，不采集 OCR 原文与题目文本。
 *
 * 存储：JSONL + 滚动上限（最多 [MAX_RECORDS] 条，且只保留 [RETENTION_MS] 内的记录）。落盘写在单线程 IO 上，
 * 不阻塞调用线程；读取 snapshot/mismatchSampleCount 通过同一把锁与写入保持一致。
 */
object MatchTelemetry {

    private const val DIR_NAME = "match_telemetry"
    private const val FILE_NAME = "events.jsonl"
    const val MAX_RECORDS = 500
    /**
     * Seven days in milliseconds: 7 × 24 × 3,600,000 = 604,800,000.
     */
    const val RETENTION_MS = 7L * 24L * 3600_000L

    data class Entry(
        val ts: Long = 0L,
        val mode: String = "",
        /** 是否命中答案 */
        val hit: Boolean = false,
        /** 命中 tier */
        val tier: Int = 0,
        /** 本次决策实际使用的阈值 */
        val threshold: Double = 0.0,
        val ai: Boolean = false,
        val screenType: String = "",
        val matchedType: String = "",
        /** 屏题类型与命中题目类型不一致 */
        val typeMismatch: Boolean = false,
        /** 是否已进入采样集 */
        val mismatchSample: Boolean = false,
        /** 命中分 */
        val crossScore: Double = 0.0,
        val elapsedMs: Long = 0L,
        /** OCR 文本长度（不存原文） */
        val ocrLen: Int = 0,
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("ts", ts)
            put("mode", mode)
            put("hit", hit)
            put("tier", tier)
            put("threshold", threshold)
            put("ai", ai)
            put("screenType", screenType)
            put("matchedType", matchedType)
            put("typeMismatch", typeMismatch)
            put("mismatchSample", mismatchSample)
            put("crossScore", crossScore)
            put("elapsedMs", elapsedMs)
            put("ocrLen", ocrLen)
        }

        companion object {
            /**
             * Missing keys fall back to the same defaults as the constructor, and any exception
             * becomes null so the loader skips that entry.
             */
            fun fromJson(o: JSONObject): Entry? = runCatching {
                Entry(
                    ts = o.optLong("ts", 0L),
                    mode = o.optString("mode", ""),
                    hit = o.optBoolean("hit", false),
                    tier = o.optInt("tier", 0),
                    threshold = o.optDouble("threshold", 0.0),
                    ai = o.optBoolean("ai", false),
                    screenType = o.optString("screenType", ""),
                    matchedType = o.optString("matchedType", ""),
                    typeMismatch = o.optBoolean("typeMismatch", false),
                    mismatchSample = o.optBoolean("mismatchSample", false),
                    crossScore = o.optDouble("crossScore", 0.0),
                    elapsedMs = o.optLong("elapsedMs", 0L),
                    ocrLen = o.optInt("ocrLen", 0),
                )
            }.getOrNull()
        }
    }

    private val lock = Any()
    private val cache = ArrayList<Entry>()
    private var loaded = false
    /**
     * A single worker runs queued writes one at a time in submission order; as a daemon thread it
     * does not keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "match-telemetry").apply { isDaemon = true }
    }

    /**
     * Creates the directory on every call if it is absent, so file() and writeLocked can write
     * without checking.
     */
    fun dir(ctx: Context): File =
        File(ctx.noBackupFilesDir, DIR_NAME).apply { if (!exists()) mkdirs() }

    fun file(ctx: Context): File = File(dir(ctx), FILE_NAME)

    /** 异步记录一条采样（子线程落盘，不阻塞调用线程）。 */
    fun record(ctx: Context, entry: Entry) {
        io.execute {
            // A failed write is only logged; the entry was already added to the cache, so it
            // reaches disk with the next successful rewrite.
            runCatching { appendLocked(ctx, entry) }
                .onFailure { Log.w(TAG, "record 落盘失败", it) }
        }
    }

    /** 读取当前全部采样的快照（持锁访问，与 record 保持一致）。 */
    fun snapshot(ctx: Context): List<Entry> = synchronized(lock) {
        ensureLoadedLocked(ctx)
        // Returns a copy so callers can iterate without holding the lock while writes continue.
        ArrayList(cache)
    }

    fun mismatchSampleCount(ctx: Context): Int = synchronized(lock) {
        ensureLoadedLocked(ctx)
        cache.count { it.mismatchSample }
    }

    fun clear(ctx: Context) {
        synchronized(lock) {
            cache.clear()
            // Marking the cache loaded stops a later ensureLoadedLocked from reading the old file
            // back if this rewrite fails.
            loaded = true
            runCatching { writeLocked(ctx) }.onFailure { Log.w(TAG, "clear 落盘失败", it) }
        }
    }

    private fun appendLocked(ctx: Context, entry: Entry) = synchronized(lock) {
        ensureLoadedLocked(ctx)
        cache.add(entry)
        // Pruning uses the current time rather than the new entry's ts.
        pruneLocked(System.currentTimeMillis())
        writeLocked(ctx)
    }

    private fun ensureLoadedLocked(ctx: Context) {
        if (loaded) return
        val f = file(ctx)
        if (!f.exists()) {
            loaded = true
            return
        }
        val loadedList = ArrayList<Entry>()
        // A line that is not valid JSON throws out of the loop, so entries parsed before it are
        // kept and later lines are dropped.
        runCatching {
            f.readLines().forEach { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty()) return@forEach
                Entry.fromJson(JSONObject(trimmed))?.let { loadedList.add(it) }
            }
        }.onFailure { Log.w(TAG, "埋点文件解析失败，本次从空集开始", it) }
        cache.clear()
        cache.addAll(loadedList)
        loaded = true
    }

    private fun pruneLocked(now: Long) {
        val cutoff = now - RETENTION_MS
        // Stops at the first entry inside the window, so it removes only old entries at the front;
        // this relies on entries being in append order.
        while (cache.isNotEmpty() && cache.first().ts < cutoff) {
            cache.removeAt(0)
        }
        // With 510 entries left after the age cut, overflow is 10 and the 10 oldest, at the front,
        // are removed, leaving 500.
        val overflow = cache.size - MAX_RECORDS
        if (overflow > 0) {
            cache.subList(0, overflow).clear()
        }
    }

    /**
     * Rewrites the full cache to a temp file, removes the old file, then renames the temp file
     * into place.
     */
    private fun writeLocked(ctx: Context) {
        val d = dir(ctx)
        val f = File(d, FILE_NAME)
        val tmp = File(d, "$FILE_NAME.tmp")
        val buf = StringBuilder()
        for (e in cache) {
            buf.append(e.toJson().toString()).append('\n')
        }
        tmp.writeText(buf.toString())
        if (f.exists()) {
            if (!f.delete()) Log.w(TAG, "旧埋点文件删除失败，直接覆盖写")
        }
        // When rename fails, the same text is written straight to the target and the temp file is
        // deleted.
        if (!tmp.renameTo(f)) {
            f.writeText(buf.toString())
            tmp.delete()
        }
    }

    private const val TAG = "MatchTelemetry"
}
