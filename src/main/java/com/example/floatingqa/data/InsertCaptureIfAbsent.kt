package com.example.floatingqa.data

import com.example.floatingqa.parsing.CaptureRules

/**
 * Inserts a captured item only if no stored row with the same title has a matching fingerprint.
 * Returns true when a row was written.
 */
suspend fun insertCaptureIfAbsent(item: QAItem, fp: String): Boolean {
    val candidates = Repository.db.dao().getTitleOptionsByTitle(item.title)
    if (candidates.any { CaptureRules.fp(it.title, it.options) == fp }) return false
    val ids = Repository.db.dao().insertAll(listOf(item))
    return ids.any { it != -1L }
}
