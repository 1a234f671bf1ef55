/*
 * Turns a captured block of question text into a row of the fixed capture set. captureAsync runs
 * capture on an IO supervisor scope and posts the outcome to the main thread. capture checks the
 * text with CaptureRules, fingerprints the title plus options, debounces a repeat of the last
 * fingerprint, then inserts through Repository. The last fingerprint and its time are shared state
 * guarded by one lock.
 */
package com.example.floatingqa.data

import android.content.Context
import android.util.Log

import com.example.floatingqa.parsing.CaptureRules

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 把抓下来的一道题的解析文本落进「抓取题库」。
 *
 * 调用方只负责把整块文本交过来；[CaptureRules] 做「是否可抓取 + 拆题干/选项/答案」的判定。
 * 同一题（标题+选项指纹相同）在 2.5 秒内重复抓取时视作重复，直接拒。
 */
object CaptureBankWriter {
    private const val TAG = "CaptureBank"
    const val SOURCE = "抓取题库"           // 固定题集名：抓到的题全落这里

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // 同一指纹的重复抓取间隔：2.5 秒内视为重复
    private const val DEBOUNCE_MS = 2500L
    private var lastFp: String? = null
    private var lastAt: Long = 0L
    private val lock = Any()

    sealed class Outcome {
        object Saved : Outcome()
        data class Rejected(val reason: Reason) : Outcome()
        object Duplicate : Outcome()
    }

    enum class Reason { NOT_CAPTURABLE, UNPARSEABLE }

    /** 便捷入口：捕获结果回到主线程回调。 */
    fun captureAsync(ctx: Context, pkg: String, raw: String, onDone: (Outcome) -> Unit) {
        val app = ctx.applicationContext
        // raw 形状日志 + 各解析关卡剖面，便于定位卡在哪关
        Log.i(TAG, "raw 形状(${raw.length}字符, ${raw.lines().size}行): " + CaptureRules.debugShape(raw, 800))
        Log.i(TAG, "解析关卡: " + CaptureRules.debugStages(raw))
        scope.launch {
            // Any throwable becomes Rejected(UNPARSEABLE), so onDone still runs when parsing or
            // the insert fails.
            val outcome = try { capture(app, pkg, raw) }
            catch (e: Throwable) {
                Log.w(TAG, "capture failed pkg=$pkg: ${e.message}", e)
                Outcome.Rejected(Reason.UNPARSEABLE)
            }
            Log.i(TAG, "capture 结果: $outcome")
            withContext(Dispatchers.Main) { onDone(outcome) }
        }
    }

    /** 核心流程（在 IO 线程上运行），返回 Outcome。 */
    suspend fun capture(ctx: Context, pkg: String, raw: String): Outcome {
        if (!CaptureRules.isCapturable(raw)) return Outcome.Rejected(Reason.NOT_CAPTURABLE)
        val r = CaptureRules.parse(raw) ?: return Outcome.Rejected(Reason.UNPARSEABLE)
        val fp = CaptureRules.fp(r.title, r.optionsRaw)

        // debounce：同一份（题干+选项）2.5 秒内不重写
        if (isCoolingDown(fp)) return Outcome.Duplicate

        val qa = QAItem(title = r.title, answer = r.answer, type = r.typeLabel, source = SOURCE, options = r.optionsRaw)
        Repository.init(ctx)
        // false means the bank already holds this fingerprint, and it is reported below as
        // Duplicate rather than as a rejection.
        val ok = Repository.insertCaptureIfAbsent(qa, fp)
        // The slot is marked even when nothing was inserted, so an identical capture within 2.5 s
        // returns Duplicate before it reaches the database.
        markSlot(fp)

        // 新插入的也加入内存题库
        if (ok) Repository.addOneToStoreAsync(qa)

        Log.i(TAG, "capture pkg=$pkg fp=$fp inserted=$ok type=${r.typeLabel}")
        return if (ok) Outcome.Saved else Outcome.Duplicate
    }

    private fun isCoolingDown(fp: String): Boolean {
        return synchronized(lock) {
            // Only the latest fingerprint is kept: capturing A, then B, then A within 2.5 s lets
            // the second A through the debounce, leaving the database check to catch it.
            fp == lastFp && System.currentTimeMillis() - lastAt < DEBOUNCE_MS
        }
    }

    private fun markSlot(fp: String) {
        synchronized(lock) {
            lastFp = fp
            lastAt = System.currentTimeMillis()
        }
    }
}
