/*
 * Exports one source's items: an empty source ends in a toast; otherwise the items are stored for
 * the picker, which opens with a name built from the source and the current time.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.data.Repository
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 请求导出单个子题库：弹出 SAF 保存对话框 */
internal suspend fun MainActivity.requestExportSingleBank(source: String, format: String) {
    val items = Repository.getAllBySource(source)
    if (items.isEmpty()) {
        withContext(Dispatchers.Main) { toast("该题库为空，无法导出") }
        return
    }
    // Strips one trailing document or data extension, ignoring case, so "Bank.XLSX" becomes
    // "Bank"; other suffixes stay.
    val safeName = source.replace(Regex("\\.(xlsx?|docx?|json|csv)$", RegexOption.IGNORE_CASE), "")
    // Locale.US keeps the digits ASCII; the time uses the device's default time zone.
    val timestamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(java.util.Date())
    val ext = if (format.lowercase() == "json") "json" else "csv"
    withContext(Dispatchers.Main) {
        pendingExportItems = items
        pendingExportFormat = format
        pickExportFile.launch("${safeName}_$timestamp.$ext")
    }
}
