/*
 * Keeps one on/off flag for a fixed similarity deduction, cached in memory and stored in a private
 * preferences file. loadFromPrefs reads the flag, or false when it is absent. setEnabled checks
 * the telemetry sample count before allowing true. penalty returns DELTA or 0.0 from the cached
 * flag.
 */
package com.example.floatingqa.match

import android.content.Context
import android.content.SharedPreferences

import com.example.floatingqa.telemetry.MatchTelemetry

/**
 * 匹配类型不一致惩罚：开启时相似度减 DELTA。默认关闭，须样本数 ≥ MIN_SAMPLES 才可开启。
 */
object MatchTypePenalty {
    const val MIN_SAMPLES = 100
    const val DELTA = 0.10
    private const val NAME = "match_tuning_prefs"
    private const val KEY_ENABLED = "type_mismatch_penalty_enabled"

    @Volatile
    var enabled: Boolean = false
        private set

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun loadFromPrefs(ctx: Context) {
        enabled = sp(ctx).getBoolean(KEY_ENABLED, false)
    }

    /** @return true=已持久化开关；样本不足时请求开启返回 false，状态不变 */
    fun setEnabled(ctx: Context, value: Boolean): Boolean {
        // Only enabling is gated: with 99 samples, enabling returns false and leaves both memory
        // and storage unchanged, while disabling always succeeds.
        if (value && !canEnable(ctx)) return false
        enabled = value
        sp(ctx).edit().putBoolean(KEY_ENABLED, value).apply()
        return true
    }

    fun canEnable(ctx: Context): Boolean =
        MatchTelemetry.mismatchSampleCount(ctx) >= MIN_SAMPLES

    fun penalty(): Double = if (enabled) DELTA else 0.0
}
