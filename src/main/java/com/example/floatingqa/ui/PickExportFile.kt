package com.example.floatingqa.ui

/**
 * Report the export result and reset the pending export state.
 */
internal fun MainActivity.finishExport(success: Boolean) {
    if (success) toast("导出成功") else toast("导出失败，请重试")
    // Reset to defaults so a later export cannot reuse these items.
    pendingExportItems = null; pendingExportFormat = "csv"
}
