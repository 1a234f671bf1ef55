/*
 * Loads every bank item and shows a toast if there are none. Otherwise it stores the items and
 * format on the activity and opens the save-file picker.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.data.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 请求导出全部题库：弹出 SAF 保存对话框 */
internal suspend fun MainActivity.requestExportBank(format: String, defaultName: String) {
    val items = Repository.getAll()
    if (items.isEmpty()) {
        withContext(Dispatchers.Main) { toast("题库为空，无法导出") }
        return
    }
    // Any format other than json, matched case-insensitively, gets csv, so "JSON" gives name.json
    // and "xml" gives name.csv.
    val ext = if (format.lowercase() == "json") "json" else "csv"
    withContext(Dispatchers.Main) {
        // Set before the picker launches so they are in place when it returns; the raw format is
        // stored, not the extension.
        pendingExportItems = items
        pendingExportFormat = format
        pickExportFile.launch("$defaultName.$ext")
    }
}
