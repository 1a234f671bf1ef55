/*
 * Removes one source through Repository and reloads the store. Then, on the main thread, it toasts
 * how far the count dropped and refreshes status and library, or toasts the error message.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R
import com.example.floatingqa.data.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.runDeleteSource(source: String) {
    try {
        val before = Repository.count()
        Repository.deleteBySource(source)
        Repository.loadIntoStore()
        val after = Repository.count()
        // Clamped so that a count which grew, say from 10 to 12, shows 0 rather than -2.
        val removed = (before - after).coerceAtLeast(0)
        withContext(Dispatchers.Main) {
            toast(getString(R.string.toast_deleted, removed))
            refreshStatus(); refreshLibrary()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { toast(getString(R.string.toast_delete_failed, e.message ?: "")) }
    }
}
