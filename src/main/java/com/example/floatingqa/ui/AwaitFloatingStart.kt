/*
 * Polls FloatingController every 200 ms, up to ten times (about two seconds), and returns at the
 * first active check; otherwise it resets the toggle label and, only in the foreground, offers a
 * settings dialog.
 */
package com.example.floatingqa.ui

import androidx.appcompat.app.AlertDialog
import com.example.floatingqa.service.FloatingController
import com.example.floatingqa.util.FloatingRecovery
import kotlinx.coroutines.delay

/**
 * 轮询等待悬浮窗真正启动；超时未启动且界面在前台时弹窗引导检查设置。
 */
internal suspend fun MainActivity.awaitFloatingStart() {
    repeat(10) {
        delay(200)
        if (FloatingController.isActive()) {
            updateToggleLabel(true)
            toast("悬浮窗已开启，切到练习 App 即可读题")
            return
        }
    }
    updateToggleLabel(false)
    if (isForeground) {
        // A blank lastError falls back to the generic permission hint.
        val detail = FloatingRecovery.lastError
        AlertDialog.Builder(this)
            .setTitle("悬浮窗尚未显示")
            .setMessage(detail.ifBlank { "请检查悬浮窗权限与后台保护设置。" })
            .setPositiveButton("检查设置") { _, _ -> requestOverlayGuide() }
            .setNegativeButton("稍后", null)
            .show()
    }
}
