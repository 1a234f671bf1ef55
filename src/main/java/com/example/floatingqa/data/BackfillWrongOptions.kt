/*
 * Fills in missing options on wrong-book entries by looking up each entry's title and source in
 * optIndex. It then recomputes the entry's key. If another row already holds that key, the entry
 * is deleted as a duplicate; otherwise its options and key are updated. Each update that changes
 * rows increments fixed.
 */
package com.example.floatingqa.data

import kotlin.jvm.internal.Ref

suspend fun backfillWrongOptions(
    needFix: List<WrongItem>,
    optIndex: HashMap<Pair<String, String>, String>,
    fixed: Ref.IntRef,
    wrongDao: WrongDao,
) {
    for (w in needFix) {
        // Entries with no indexed options are left untouched.
        val opts = optIndex[w.title to w.source] ?: continue
        val newKey = WrongBook.keyOf(w.title, w.source, opts)
        if (newKey == w.itemKey) continue
        // A lookup failure gives null, so it is handled as if there were no clash.
        val clash = runCatching { wrongDao.findByKey(newKey) }.getOrNull()
        if (clash != null && clash.id != w.id) {
            runCatching { wrongDao.deleteById(w.id) }   // 已有同体，丢副本
        } else {
            // A failed update counts as zero rows, so fixed is not incremented.
            val n = runCatching { wrongDao.updateOptionsAndKey(w.itemKey, opts, newKey) }.getOrDefault(0)
            if (n > 0) fixed.element++
        }
    }
}
