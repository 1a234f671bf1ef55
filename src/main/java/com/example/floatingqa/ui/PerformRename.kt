/*
 * Renames a source through Repository and reloads the store. On the main thread it toasts the
 * result and refreshes the library only on success, or toasts the exception message.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R
import com.example.floatingqa.data.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.runPerformRename(source: String, newName: String) {
    try {
        val n = Repository.renameSource(source, newName)
        Repository.loadIntoStore()
        withContext(Dispatchers.Main) {
            // A count of zero renamed rows gets the failure toast and no library refresh.
            if (n > 0) { toast(getString(R.string.bank_rename_ok)); refreshLibrary() }
            else toast(getString(R.string.bank_rename_failed, "无匹配来源"))
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { toast(getString(R.string.bank_rename_failed, e.message ?: "未知错误")) }
    }
}
