/*
 * Sends one info-level log line per call under the SyncTrace tag, prefixed with the owner's simple
 * class name and the stage.
 */
package com.example.floatingqa.data

import android.util.Log

/** 题库写入各阶段的日志轨迹。 */
object SyncTrace {

    const val STAGE_BANK_IMPORT = "bank_import"
    const val STAGE_LOCAL_STAMP = "local_stamp"

    private const val TAG = "SyncTrace"

    fun event(owner: Any, stage: String, event: String = "", detail: String = "") {
        Log.i(TAG, "[${owner.javaClass.simpleName}] $stage $event $detail".trimEnd())
    }
}
