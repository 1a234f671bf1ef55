/*
 * Writes the stored items to the chosen uri through BankExporter on the caller's dispatcher, then
 * passes the result to finishExport on the main thread.
 */
package com.example.floatingqa.ui

import android.net.Uri
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.util.BankExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 将导出内容写入 SAF 选定的文件 */
internal suspend fun MainActivity.writeExportFile(uri: Uri, format: String, items: List<QAItem>) {
    val result = BankExporter.exportToUri(this, uri, format, items)
    // finishExport updates the UI, so it runs on Main.
    withContext(Dispatchers.Main) { finishExport(result) }
}
