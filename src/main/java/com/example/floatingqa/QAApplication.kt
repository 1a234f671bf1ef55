/*
 * Records app startup and crashes to plain log files while starting the data layer and background
 * work. onCreate installs a global uncaught-exception handler first, then writes a timestamped
 * marker after each step, so the last marker shows how far startup got. Crash text replaces a
 * single crash file, while step markers accumulate. Both are written to the external files
 * directory and to cacheDir. readLogs and clearLogs let other code show or reset these files.
 */
package com.example.floatingqa

import android.app.Application
import com.example.floatingqa.data.BuiltinBank
import com.example.floatingqa.data.Repository
import com.example.floatingqa.util.BanGate
import com.example.floatingqa.util.MemberUsage
import com.example.floatingqa.util.NetworkStateManager
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application 入口。诊断版：
 *   - 把未捕获异常写到 fqa_crash.log（外部 files 目录与 cacheDir 各一份），
 *     可通过 readLogs / clearLogs 读取或清除。
 *   - 启动各步骤追加写入 fqa_startup.log。
 */
class QAApplication : Application() {

    override fun onCreate() {
        // Installed before super.onCreate so that even a failure inside the framework's own
        // onCreate reaches the crash file.
        installCrashHandler()
        super.onCreate()
        logStep("Application.onCreate start")
        // This sits outside the try block, so an exception here is not caught below and goes to
        // the crash handler instead.
        BanGate.init(this)
        try {
            // If init throws, the async load, preset seeding and network registration after it are
            // all skipped, and the catch records the trace.
            Repository.init(this)
            logStep("Repository.init ok")
            // 后台异步把数据装进 store
            Repository.loadIntoStoreAsync()
            logStep("loadIntoStoreAsync launched")
            // 在 IO 线程异步播种/校验内置银行预设
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                // Both calls run in the same coroutine, so the backfill starts only after
                // ensurePreset returns.
                BuiltinBank.ensurePreset(this@QAApplication)
                BuiltinBank.ensureOptionsBackfill(this@QAApplication)
            }
            logStep("ensurePreset launched")
            // 注册网络回调：网络变化时 flush 用量
            NetworkStateManager.register(this) { MemberUsage.flush(this) }
            logStep("NetworkStateManager ok")
        } catch (e: Throwable) {
            logStep("Application.onCreate EXCEPTION: ${e.javaClass.name}: ${e.message}")
            writeCrashTrace(e)
        }
    }

    /** 每步都落盘标记（极轻量），即使进程随后硬杀，也能从最后一行看出卡在哪步。 */
    private fun logStep(msg: String) {
        runCatching {
            val line = "${System.currentTimeMillis()}  $msg\n"
            // When the external directory is null, `?.let` skips that write and only the cacheDir
            // copy is attempted.
            getExternalFilesDir(null)?.let { File(it, STARTUP_FILE).appendText(line) }
            runCatching { File(cacheDir, STARTUP_FILE).appendText(line) }
        }
    }

    private fun writeCrashTrace(e: Throwable) {
        runCatching {
            val w = StringWriter()
            e.printStackTrace(PrintWriter(w))
            val text = buildString {
                append("时间: ").append(System.currentTimeMillis()).append('\n')
                append("位置: Application.onCreate").append('\n')
                append("异常: ").append(e.javaClass.name).append(": ")
                    .append(e.message ?: "").append("\n\n")
                append(w.toString())
            }
            // writeText replaces any earlier crash file, so only the latest trace survives.
            getExternalFilesDir(null)?.let { File(it, CRASH_FILE).writeText(text) }
            runCatching { File(cacheDir, CRASH_FILE).writeText(text) }
        }
    }

    /** 清除所有崩溃 / 启动日志。 */
    fun clearLogs() {
        runCatching { getExternalFilesDir(null)?.let { File(it, CRASH_FILE).delete() } }
        runCatching { File(cacheDir, CRASH_FILE).delete() }
        runCatching { getExternalFilesDir(null)?.let { File(it, STARTUP_FILE).delete() } }
        runCatching { File(cacheDir, STARTUP_FILE).delete() }
    }

    /** 读取全部已记录的日志，分段返回（崩溃堆栈 + 启动步骤），若都没有则返回提示文字。 */
    fun readLogs(): String {
        val parts = buildList {
            val crash = runCatching {
                // The external copy wins, and cacheDir is read only when the external file is
                // missing or its directory is null. A blank result is treated as absent.
                getExternalFilesDir(null)?.let { File(it, CRASH_FILE) }?.takeIf { it.exists() }?.readText()
                    ?: File(cacheDir, CRASH_FILE).takeIf { it.exists() }?.readText()
            }.getOrNull()
            val startup = runCatching {
                getExternalFilesDir(null)?.let { File(it, STARTUP_FILE) }?.takeIf { it.exists() }?.readText()
                    ?: File(cacheDir, STARTUP_FILE).takeIf { it.exists() }?.readText()
            }.getOrNull()
            if (!crash.isNullOrBlank()) add("===== 崩溃堆栈 =====\n$crash")
            if (!startup.isNullOrBlank()) add("===== 启动步骤（最后一行即卡点）=====\n$startup")
        }
        return if (parts.isEmpty()) "（暂无崩溃 / 启动日志）" else parts.joinToString("\n\n")
    }

    private fun installCrashHandler() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val w = StringWriter()
                e.printStackTrace(PrintWriter(w))
                val text = buildString {
                    append("时间: ").append(System.currentTimeMillis()).append('\n')
                    append("线程: ").append(t.name).append('\n')
                    append("异常: ").append(e.javaClass.name).append(": ")
                        .append(e.message ?: "").append("\n\n")
                    append(w.toString())
                }
                runCatching { getExternalFilesDir(null)?.let { File(it, CRASH_FILE).writeText(text) } }
                runCatching { File(cacheDir, CRASH_FILE).writeText(text) }
                runCatching {
                    getExternalFilesDir(null)?.let {
                        // The crash marker goes only to the external startup log, so the step
                        // sequence ends with a line showing that a crash happened.
                        File(it, STARTUP_FILE).appendText("!! CRASH: ${e.javaClass.name}: ${e.message}\n")
                    }
                }
            } catch (_: Exception) {
                // 永远不要在 handler 里再抛，吞掉自己
            }
            // Runs after logging, so whatever handling was in place before still happens.
            prev?.uncaughtException(t, e)
        }
    }

    companion object {
        /**
         * The same file names are used under both the external files directory and cacheDir.
         */
        private const val CRASH_FILE = "fqa_crash.log"
        private const val STARTUP_FILE = "fqa_startup.log"
    }
}
