/*
 * Replaces the stored bank that shares the first item's source name, compared without regard to
 * case. It does this only after confirming that the caller's view of that bank is still current.
 * It then inserts every item and returns the number of rows written.
 */
package com.example.floatingqa.data

suspend fun importBank(items: List<QAItem>, replacedSources: List<String>, expectedOldCount: Int): Int {
    if (items.isEmpty()) throw IllegalArgumentException("未识别到题目")
    val current = Repository.db.dao().getSourceCounts()
        .filter { it.source.equals(items.first().source, ignoreCase = true) }
    val currentSources = current.mapNotNull { it.source }
    val currentCount = current.sumOf { it.count }
    // If the matching sources or their total count differ from what the caller confirmed, the
    // import is aborted before anything is deleted.
    if (currentSources.toSet() != replacedSources.toSet() || currentCount != expectedOldCount) {
        throw IllegalStateException("同名题库发生变化，请重试并确认覆盖")
    }
    replacedSources.forEach { Repository.db.dao().deleteBySource(it) }
    val ids = Repository.db.dao().insertAll(items)
    // Ids of -1 are treated as rows that were not inserted; any such row makes the whole import
    // fail.
    val written = ids.count { it != -1L }
    if (written != items.size) throw IllegalStateException("题库写入不完整，已保留原题库")
    return written
}
