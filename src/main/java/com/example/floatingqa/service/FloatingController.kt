/*
 * Filters answer content for the floating window. show() builds a snapshot and checks it on the
 * main thread: the window must be active, the epoch must match, and AI content must be allowed.
 * Exact repeats are dropped, and the rest is numbered with pushSeq and passed to the listener.
 * beginQuestion() bumps the epoch so content made for an older question is discarded; setActive
 * and toggleAi both call it. Renderers pair canRender with markRendered so older seq values are
 * skipped.
 */
package com.example.floatingqa.service

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.example.floatingqa.match.FloatingMatchConfig

/**
 * 浮窗数据桥：把答案内容推送给浮窗 listener，并用 epoch / seq 丢弃过期内容。
 *
 * 线程安全：计数与开关状态为 @Volatile；推送统一在主线程执行，listener 在主线程消费。
 */
object FloatingController {

    /** 单条答案内容快照（供 listener 渲染）。 */
    data class Content(
        val title: String,
        val answer: String,
        val bank: String,
        val isAi: Boolean,
        /** 选择题候选选项；null 表示无。 */
        val options: String?,
        /** 当前渲染内容对应模型；可为 null。 */
        val aiModel: String?,
        /** 题号；null 表示本次未读到。 */
        val qNo: String?,
        /** 本题完整问题文本。 */
        val qText: String?,
        /** 等待提示。 */
        val hint: String?,
        val epoch: Long,
        val seq: Int
    )

    // 最近推送（去重）
    private data class Last(
        val title: String,
        val answer: String,
        val bank: String,
        val isAi: Boolean,
        val options: String?,
        val aiModel: String?,
        val qNo: String?,
        val hint: String?,
        val epoch: Long
    )

    /**
     * Not volatile; show() invokes it only from the main thread.
     */
    private var listener: ((Content) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var epoch: Long = 0
        private set
    @Volatile
    var pushSeq: Int = 0
        private set
    @Volatile
    var renderSeq: Int = 0
        private set
    @Volatile
    private var isActive = false

    /** 浮窗总开关；切换时关闭 AI、清除可采集状态并开始新题。 */
    fun setActive(value: Boolean) {
        // An unchanged value returns early, so the epoch is not bumped and pending content is not
        // discarded.
        if (isActive == value) return
        isActive = value
        aiEnabled = false
        capturable = false
        beginQuestion()
        onSearchControlChanged?.invoke()
    }

    fun isActive(): Boolean = isActive

    @Volatile var aiEnabled: Boolean = false
        private set
    /** 本轮是否允许重试；控制 [retrySearch]。 */
    @Volatile var retryAvailable: Boolean = false
    /** 当前页面是否处于可采集状态；变化时通知 [onCapturableChanged]。 */
    @Volatile var capturable: Boolean = false
        internal set(value) {
            if (field == value) return
            field = value
            onCapturableChanged?.invoke()
        }
    var onRetryRequested: (() -> Unit)? = null
    var onSearchControlChanged: (() -> Unit)? = null
    var onCapturableChanged: (() -> Unit)? = null

    fun toggleAi() {
        // Both directions start a new epoch, so content still in flight from before the toggle is
        // dropped.
        aiEnabled = !aiEnabled
        beginQuestion()
        onSearchControlChanged?.invoke()
    }
    fun retrySearch() { if (retryAvailable) onRetryRequested?.invoke() }

    /**
     * @param title  题目文本
     * @param answer 答案文本
     * @param bank   来源标签或提示文字
     * @param options  选择题候选；null=无
     * @param expectedEpoch 内容所属的 epoch；与当前 epoch 不一致时丢弃
     */
    fun show(title: String, answer: String, bank: String = "", isAi: Boolean = false, options: String? = null, aiModel: String? = null, qNo: String? = null, qText: String? = null, hint: String? = null, expectedEpoch: Long = epoch) {
        val render = Runnable {
            // Checks run when the runnable executes, not when it is posted. Example: expectedEpoch
            // is 5, then beginQuestion moves epoch to 6 before the post runs, so nothing is shown.
            if (!isActive || expectedEpoch != epoch || (isAi && !aiEnabled)) return@Runnable
            val now = Last(title, answer, bank, isAi, options, aiModel, qNo, hint, expectedEpoch)
            // qText is not part of Last, so content that differs only in question text counts as a
            // duplicate.
            if (now == last) return@Runnable
            last = now
            // pushSeq grows only for content that reaches the listener.
            pushSeq++
            listener?.invoke(Content(title, answer, bank, isAi, options, aiModel, qNo, qText, hint, expectedEpoch, pushSeq))
        }
        // On the main thread the runnable runs at once; otherwise it is posted. Either way, show()
        // touches last and the listener only on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) render.run() else mainHandler.post(render)
    }

    /**
     * Using >= lets the same seq render again but rejects anything older than the last marked seq.
     */
    fun canRender(contentEpoch: Long, seq: Int): Boolean = isActive && contentEpoch == epoch && seq >= renderSeq
    /**
     * renderSeq only increases, so marking out of order cannot move it back.
     */
    fun markRendered(seq: Int) { if (seq > renderSeq) renderSeq = seq }

    /** AI 请求进行中：沿用上次同题的 AI 内容，只替换等待提示与题号。 */
    fun showAiWait(hint: String?, qNo: String? = null) {
        // Reuses only AI content from the current epoch; otherwise nothing is shown.
        val previous = last ?: return
        if (!previous.isAi || previous.epoch != epoch) return
        show(
            previous.title,
            previous.answer.ifBlank { "AI 查询中…" },
            "AI 生成·仅供参考",
            true,
            null,
            previous.aiModel,
            qNo ?: previous.qNo,
            null,
            hint
        )
    }
    /** AI 结果：以 AI 来源标签推送。 */
    fun showAi(title: String, answer: String, aiModel: String? = null, qNo: String? = null, qText: String? = null) = show(title, answer, "AI 生成·仅供参考", true, aiModel = aiModel, qNo = qNo, qText = qText)

    /** 应用浮窗匹配配置。 */
    fun applyFloatingMatchConfig() { FloatingMatchConfig.onApply() }

    /** 浮窗"刷新"：清除去重后推送一次空内容。 */
    fun refreshStatus() { last = null; show("", "") }

    /** 新题入口：清除上题去重与重试状态；调用方立即持有属于新题的 epoch。 */
    fun beginQuestion(): Long {
        // Example: with epoch 3, content shown with expectedEpoch 3 is dropped once this returns
        // 4.
        epoch++
        retryAvailable = false
        // Clearing last keeps the first push of the new question from being taken as a duplicate,
        // and makes showAiWait return early until new content arrives.
        last = null
        return epoch
    }

    fun setHidden(context: Context, hidden: Boolean) {
        try {
            // The broadcast is limited to this package, and any throwable is swallowed.
            context.sendBroadcast(
                Intent(FloatingWindowService.ACTION_SET_HIDDEN)
                    .setPackage(context.packageName)
                    .putExtra(FloatingWindowService.EXTRA_HIDDEN, hidden)
            )
        } catch (_: Throwable) {}
    }

    /**
     * Written by the render runnable, refreshStatus and beginQuestion; read by showAiWait.
     */
    private var last: Last? = null

    /**
     * Holds one listener at a time; a new call replaces the previous one.
     */
    fun setListener(l: (Content) -> Unit) {
        listener = l
    }
    fun clearListener() {
        listener = null
    }
}
