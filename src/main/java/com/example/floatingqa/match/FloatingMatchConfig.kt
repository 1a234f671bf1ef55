/*
 * Holds the floating window's process-wide match thresholds, always set as one of three fixed
 * presets. loadFromPrefs turns the stored integer code into a Mode, and setMode takes a Mode
 * directly; both then call onApply, which rewrites all four thresholds together. Callers should
 * change the mode only through these two methods, so that the mode and thresholds stay in step.
 * The field defaults equal the PREFER_LOCAL preset, so reads before any load see that preset.
 */
package com.example.floatingqa.match

import android.content.Context

import com.example.floatingqa.util.AppPrefs

/**
 * 悬浮窗用题库匹配配置。
 * mode=strict 时 fuzzy 关闭；mode=prefer_local 时 fuzzy 开启，0.6 兜底。
 * mode=ai_first 时各阈值统一拉高到 0.95，fuzzy 保持开启。
 */
object FloatingMatchConfig {

    /** 三档枚举，prefsValue 对应 AppPrefs.getFloatMatchMode 的取值 */
    enum class Mode(val label: String, val prefsValue: Int) {
        STRICT("严格匹配", 0),
        PREFER_LOCAL("本地优先 + 模糊 0.60 兜底（推荐）", 1),
        AI_FIRST("AI 优先（题库已淘汰）", 2),
    }

    var mode: Mode = Mode.PREFER_LOCAL
        private set

    var sameTypeThreshold: Float = 0.4f
        private set

    var crossTypeThreshold: Float = 0.75f
        private set

    var fuzzyEnabled: Boolean = true
        private set

    var fuzzyThreshold: Float = 0.6f
        private set

    /** 从 AppPrefs 读模式并应用；未知取值回落到 PREFER_LOCAL */
    fun loadFromPrefs(ctx: Context) {
        val code = AppPrefs.getFloatMatchMode(ctx)
        mode = Mode.entries.firstOrNull { it.prefsValue == code } ?: Mode.PREFER_LOCAL
        onApply()
    }

    /** 应用预设参数到内部可变阈值 */
    fun onApply() {
        // Every branch assigns all four values, so going from STRICT back to PREFER_LOCAL does not
        // leave a stale fuzzyEnabled=false.
        when (mode) {
            Mode.STRICT -> {
                sameTypeThreshold = 0.6f
                crossTypeThreshold = 0.9f
                fuzzyEnabled = false
                fuzzyThreshold = 0.6f
            }
            Mode.PREFER_LOCAL -> {
                sameTypeThreshold = 0.4f
                crossTypeThreshold = 0.75f
                fuzzyEnabled = true
                fuzzyThreshold = 0.6f
            }
            Mode.AI_FIRST -> {
                sameTypeThreshold = 0.95f
                crossTypeThreshold = 0.95f
                fuzzyEnabled = true
                fuzzyThreshold = 0.95f
            }
        }
    }

    /** 切换模式并重新应用阈值（不写回 AppPrefs）*/
    fun setMode(m: Mode) {
        mode = m
        onApply()
    }
}
