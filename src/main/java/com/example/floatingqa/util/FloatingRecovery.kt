/*
 * Starts and stops the floating-window foreground service behind a three-second throttle on the
 * boot-relative clock, shared by start, restore, stop, failed and started. start serves explicit
 * requests, restore adds the wanted flag and permission checks for self-healing, and lastError
 * holds the latest failure message.
 */
package com.example.floatingqa.util

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.example.floatingqa.service.FloatingController
import com.example.floatingqa.service.FloatingWindowService
import com.example.floatingqa.ui.PermissionSetupActivity

/**
 * 浮窗的全局唯一恢复入口。用户意愿 / 服务存活 / 资格 / 权限 / 节流的判断集中在此一处。
 */
object FloatingRecovery {

    // 节流：起服务后 3 秒内不重复起。
    // 用开机至今时钟，不受系统墙钟修改影响。
    private var pendingUntil = 0L

    /**
     * 服务未活且不在节流中 → 起前台服务。
     * 服务已活或节流中返回 true；起服务失败返回 false。
     */
    fun start(context: Context): Boolean {
        if (FloatingController.isActive()) return true
        // For example, a start at elapsed 10,000 ms sets pendingUntil to 13,000, so calls before
        // then return true without starting again.
        if (SystemClock.elapsedRealtime() < pendingUntil) return true
        // Set before the attempt, so a second caller during an in-flight start is held off.
        pendingUntil = SystemClock.elapsedRealtime() + 3000
        lastError = ""
        return try {
            ContextCompat.startForegroundService(context, Intent(context, FloatingWindowService::class.java))
            true
        } catch (e: Exception) {
            // failed clears the throttle, letting the user retry at once.
            failed("系统暂时不允许开启浮窗，请回到 App 后点按恢复")
            false
        }
    }

    /** 关闭浮窗：记下不再想用，清节流并停服务。 */
    fun stop(context: Context) {
        // With the flag off, restore returns false until it is set again.
        AppPrefs.setFloatingWanted(context, false)
        pendingUntil = 0L
        context.stopService(Intent(context, FloatingWindowService::class.java))
    }

    /** 掉线自愈专用：只在「想开 && 没活服务 && 不在节流 && 资格/服务器地址/悬浮窗权限/无障碍全齐」时才起。 */
    fun restore(context: Context, origin: String): Boolean {
        if (!AppPrefs.isFloatingWanted(context)) return false
        // Unlike start, an active service or running throttle yields false here, meaning no
        // restore was tried.
        if (FloatingController.isActive()) return false
        if (SystemClock.elapsedRealtime() < pendingUntil) return false
        if (!AuthPrefs.canUseFloating(context)) return false
        if (AuthPrefs.getServerUrl(context).isBlank()) return false
        if (!Settings.canDrawOverlays(context)) return false
        if (!PermissionSetupActivity.accessibilityEnabled(context)) return false
        // Recorded only once every check passes, just before delegating to start.
        MemberUsage.record(context, "permission_setup", "restore_attempt:$origin")
        return start(context)
    }

    /** 最近一次启动失败的提示。空串=无错误。 */
    var lastError: String = ""
        private set

    /** 启动失败时调用：清 pendingUntil + 记录 lastError。 */
    fun failed(message: String) {
        lastError = message
        pendingUntil = 0L
    }

    /** 服务正常起来时调用：清 pendingUntil + lastError。 */
    fun started() { lastError = "" ; pendingUntil = 0L }
}
