/*
 * Imports the question banks packaged under assets/bank into Repository, choosing a parser by file
 * extension and using the file name without its last extension as the source name. ensurePreset
 * runs the import once and records a preference flag; restore first deletes questions of the
 * listed builtin sources on the IO dispatcher and then imports again. ensureOptionsBackfill
 * re-parses assets only for sources that have rows but no quizable ones, gated by a stored version
 * number. Each import path ends with Repository.loadIntoStore so the in-memory index matches the
 * stored rows.
 */
package com.example.floatingqa.data

import android.content.Context
import android.util.Log
import com.example.floatingqa.excel.ExcelImporter
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.word.DocImporter
import com.example.floatingqa.word.WordImporter
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 预置题库：把 assets/bank 内打包的内置题库自动导入库内。
 *
 * - 未跑过预置时自动导入，后续跳过（靠 AppPrefs.isPresetDone）。
 * - restore 仅清除内置来源（BUILTIN_SOURCES）对应的题，再重新导入预置题库。
 *
 * 支持 .xlsx / .xls / .docx / .doc。
 */
object BuiltinBank {

    private const val TAG = "BuiltinBank"
    private const val ASSET_DIR = "bank"

    // 内置题库的来源名，restore 只清除这些来源的题。
    val BUILTIN_SOURCES: Set<String> = setOf(
        "1_煤矿安全检查作业题库（国家）",
        "2019年安检员题库",
        "安全检查作业（WORD版本）",
        "安全生产管理人员题库",
        "煤矿井下电气作业题库",
        "煤矿安全检查作业题库",
        "煤矿安全监测监控作业题库",
        "煤矿探放水作业题库",
        "煤矿提升机操作作业题库",
        "煤矿瓦斯抽采作业题库",
        "煤矿瓦斯检查作业题库",
        "煤矿采煤机（掘进机）操作作业题库",
        "煤矿防突作业题库",
        "淮河能源煤矿职工入井前答题题库",
        "突防知识专项培训题库",
        "各专业学习资料题库试题汇总",
    )

    /** 未跑过预置就导入一次，并记为已完成。 */
    suspend fun ensurePreset(context: Context) {
        if (AppPrefs.isPresetDone(context)) return
        runPreset(context)
        // The flag is written only after runPreset returns, so an exception thrown from it leaves
        // the flag unset and the next call tries again.
        AppPrefs.setPresetDone(context, true)
    }

    /** 恢复：清除内置题库对应的题，再重新导入预置。 */
    suspend fun restore(context: Context) {
        withContext(Dispatchers.IO) {
            // 只清内置来源的题，单个来源失败不影响其余。
            for (s in BUILTIN_SOURCES) runCatching { Repository.deleteBySource(s) }
        }
        runPreset(context)
    }

    /** 选项回填的版本号；偏好里记的版本低于它时执行回填。 */
    const val OPTIONS_BACKFILL_VER = 2

    /**
     * 已装用户回填：偏好里（AppPrefs）的版本号低于 OPTIONS_BACKFILL_VER 时跑一次；
     * 失败只记日志。
     */
    suspend fun ensureOptionsBackfill(context: Context) {
        if (AppPrefs.getPresetOptionsVer(context) >= OPTIONS_BACKFILL_VER) return
        withContext(Dispatchers.IO) {
            try {
                backfillOptions(context)
            } catch (t: Throwable) {
                // 回填失败只记日志。
                Log.w(TAG, "backfill options failed: ${t.message}")
            }
            // 无论成败都记版本号。
            AppPrefs.setPresetOptionsVer(context, OPTIONS_BACKFILL_VER)
        }
    }

    /** 对库中已有题目但无可答题的来源，重新解析资源并覆盖写回，最后重载内存索引。 */
    internal suspend fun backfillOptions(context: Context) {
        val existingDistinct = runCatching { Repository.getSourceCounts() }.getOrDefault(emptyList())
        val assets = try {
            context.assets.list(ASSET_DIR)?.toList() ?: return
        } catch (_: IOException) {
            return
        }
        for (name in assets) {
            // Assets ending in .doc are never reconsidered here; only spreadsheet and .docx files
            // take part in the backfill.
            if (name.endsWith(".doc", ignoreCase = true)) continue
            // substringBeforeLast strips only the last extension, so "bank.v2.xlsx" gives the
            // source "bank.v2".
            val source = name.substringBeforeLast('.')
            // Only sources that already have stored rows qualify; an asset whose source is absent
            // from the counts is not inserted by the backfill.
            val existing = existingDistinct.find { it.source == source } ?: continue
            if (existing.count == 0) continue
            // 已有可答题的来源不回填。
            val quizable = runCatching { Repository.countQuizableBySource(source) }.getOrDefault(0)
            if (quizable > 0) continue
            val items = parseAsset(context, name, source)
            // Rows are deleted only when parsing produced items, so a failed or empty parse leaves
            // the existing rows in place.
            if (items.isNotEmpty()) {
                Repository.deleteBySource(source)
                Repository.insertAll(items)
                Log.i(TAG, "backfill options $source -> ${items.size} items")
            }
        }
        // Runs after the loop even when no source was rewritten.
        Repository.loadIntoStore()
    }

    /** 按扩展名选择导入器解析；失败返回空列表。 */
    internal fun parseAsset(context: Context, name: String, source: String): List<QAItem> = try {
        context.assets.open("$ASSET_DIR/$name").use { stream ->
            when {
                // Both .xlsx and .xls go to ExcelImporter; the checks ignore case.
                name.endsWith(".xlsx", true) || name.endsWith(".xls", true) ->
                    ExcelImporter.importStream(context, stream, source)
                name.endsWith(".docx", true) ->
                    WordImporter.importStream(context, stream, source)
                name.endsWith(".doc", true) ->
                    DocImporter.importStream(context, stream, source)
                else -> emptyList()
            }
        }
    } catch (e: Exception) {
        // Any exception while opening or parsing is logged and becomes an empty list, which
        // callers treat as nothing to insert.
        Log.w(TAG, "parse $name failed: ${e.message}")
        emptyList()
    }

    /** 扫 assets/bank 逐个解析入库，最后重载内存索引。 */
    private suspend fun runPreset(context: Context) {
        val assets = try {
            // A null listing becomes an empty list, so nothing is inserted but the index is still
            // reloaded.
            context.assets.list(ASSET_DIR)?.toList() ?: emptyList()
        } catch (e: IOException) {
            Log.w(TAG, "list assets/$ASSET_DIR failed: ${e.message}")
            // If listing fails, the method returns before loadIntoStore, so the index is not
            // reloaded.
            return
        }
        withContext(Dispatchers.IO) {
            for (name in assets) {
                val source = name.substringBeforeLast('.')
                val items = parseAsset(context, name, source)
                if (items.isNotEmpty()) {
                    // Inserts without deleting first; only restore clears the builtin sources
                    // beforehand.
                    Repository.insertAll(items)
                    Log.i(TAG, "preset $source -> ${items.size} items")
                }
            }
            Repository.loadIntoStore()
        }
    }

    /** 是否 App 内置题库的来源。 */
    fun isBuiltin(source: String?): Boolean = source != null && source in BUILTIN_SOURCES
}
