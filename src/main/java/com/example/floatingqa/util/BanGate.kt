/*
 * Handles a ban globally: it records the latest ban reason and end time, then opens BannedActivity
 * at most once until reset is called. init stores the application context for callers that have
 * none, and the showing flag prevents stacking more ban pages.
 */
package com.example.floatingqa.util

import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.floatingqa.ui.BannedActivity

/**
 * 封禁全局拦截：调用 onBanned 后打开封禁提示页。
 */
object BanGate {
    private const val TAG = "BanGate"

    private var appContext: Context? = null

    @Volatile
    private var showing: Boolean = false

    @Volatile
    var reason: String = ""
        private set

    @Volatile
    var until: String = ""
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    val isShowing: Boolean get() = showing

    fun onBanned(context: Context? = null, reason: String? = null, until: String? = null) {
        // Blank arguments keep the earlier values, so a later call without details does not erase
        // them.
        if (!reason.isNullOrBlank()) {
            BanGate.reason = reason
        }
        if (!until.isNullOrBlank()) {
            BanGate.until = until
        }
        // Details still update while the page is shown, but no second launch happens.
        if (showing) return
        val ctx = (context ?: appContext)?.applicationContext
        if (ctx == null) {
            Log.w(TAG, "onBanned 无可用 Context，仅记录状态")
            return
        }
        // Set before launching and cleared if the launch fails, so the next call can retry. After
        // a successful launch, only reset clears it.
        showing = true
        try {
            ctx.startActivity(
                Intent(ctx, BannedActivity::class.java).apply {
                    // NEW_TASK is required because the launch uses an application context rather
                    // than an Activity.
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                }
            )
        } catch (e: Exception) {
            showing = false
            Log.e(TAG, "无法打开封锁提示页: ${e.message}", e)
        }
    }

    fun reset() {
        showing = false
        reason = ""
        until = ""
    }
}
