/*
 * Holds the latest captured raw, visible and focused text plus the answer state in separate
 * volatile fields, and renders them with diagnostics into one plain-text report. Each field is
 * written and read on its own, so a dump can mix values from different rounds.
 */
package com.example.floatingqa.service

import com.example.floatingqa.util.FloatDiag

/**
 * 拾取快照：保存最近一轮拾取到的三段文本与答题状态，
 * 由 [dump] 连同 [FloatDiag] 的诊断记录一起输出。
 */
object FloatSnapshot {

    /** 原始文本。 */
    @Volatile var raw: String = ""
    /** 可见文本。 */
    @Volatile var visible: String = ""
    /** 焦点文本。 */
    @Volatile var focused: String = ""

    /** 最近一轮的答题状态。 */
    @Volatile var progress: Int = -1
    @Volatile var qno: String = ""
    @Volatile var focusHit: Boolean = false

    /**
     * Writes the counts, lengths and extracted numbers first, then FloatDiag.dump(8), and the full
     * texts last, so the summary stays at the top even when the texts are long.
     */
    fun dump(): String = buildString {
        append("=== FloatingQA 浮窗诊断 ===\n")
        append("progress=").append(progress).append("  qno=").append(qno)
            .append("  focusHit=").append(focusHit).append('\n')
        append("len(raw)=").append(raw.length)
            .append("  len(visible)=").append(visible.length)
            .append("  len(focused)=").append(focused.length).append('\n')
        append("numbers(raw)=").append(FloatingQuestionText.numbers(raw)).append('\n')
        append("numbers(visible)=").append(FloatingQuestionText.numbers(visible)).append('\n')
        append("numbers(focused)=").append(FloatingQuestionText.numbers(focused)).append("\n\n")
        append(FloatDiag.dump(8)).append("\n\n")
        append("===== RAW =====\n").append(raw).append('\n')
        append("===== VISIBLE =====\n").append(visible).append('\n')
        append("===== FOCUSED =====\n").append(focused).append('\n')
    }
}
