/*
 * Scans every repository row to find the highest id for each fingerprint in importKeys, then
 * deletes each row of the replaced sources whose id is not one of those newest ids.
 */
package com.example.floatingqa.data

object SyncStateStore {

    /**
     * 导入覆盖同名题库后清理被替换的源：删掉这些源里的全部旧行，
     * 只留下本次导入刚写入的行（[importKeys] 里每个指纹最新的一行）。
     */
    suspend fun cleanupReplacedV2Sources(repo: Repository, replacedSources: List<String>, importKeys: Set<String>) {
        if (replacedSources.isEmpty()) return
        val newest = HashMap<String, Long>()
        for (row in repo.getAll()) {
            val fp = row.fingerprint ?: continue
            if (fp in importKeys && row.id > (newest[fp] ?: -1L)) newest[fp] = row.id
        }
        val kept = newest.values.toHashSet()
        val stale = replacedSources.distinct().flatMap { repo.getAllBySource(it) }.map { it.id }.filter { it !in kept }
        // Ids go to deleteByIds in slices of at most 500, so 1200 stale ids make three calls.
        stale.chunked(500).forEach { repo.db.dao().deleteByIds(it) }
    }
}
