/*
 * Stores one auto-mode flag in its own preferences file, reading false until set.
 */
package com.example.floatingqa.util

import android.content.Context

/**
 * 拍题模式（自动/手动）偏好。
 */
object PhotoModePrefs {
    private const val NAME = "photo_answer_prefs"
    private const val KEY_AUTO_MODE = "auto_mode"

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** 当前是否为自动模式（默认 false）。 */
    fun isAutoMode(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_AUTO_MODE, false)

    /** 持久化模式（apply 异步落盘）。 */
    fun setAutoMode(ctx: Context, auto: Boolean) {
        // The in-memory value updates at once, so isAutoMode sees it before the disk write ends.
        sp(ctx).edit().putBoolean(KEY_AUTO_MODE, auto).apply()
    }
}
