/*
 * Wraps the Room database in one object that handles the question bank, the in-memory QAStore
 * match index and the wrong-answer book. init must run before any other call, because every method
 * reads the lateinit db. Writes that add to the bank bump the source version through
 * WebdavMetaStore inside the same transaction. After such a write, QAStore is either extended by
 * one entry or rebuilt in full by loadIntoStore, and storeLoadMutex serializes those rebuilds.
 * Background work runs on one IO scope, and most wrong-book methods catch failures and return 0,
 * nothing or an empty list.
 */
package com.example.floatingqa.data

import android.content.Context
import androidx.room.withTransaction
import com.example.floatingqa.match.Matcher
import com.example.floatingqa.parsing.AnswerParser
import com.example.floatingqa.parsing.CaptureRules
import com.example.floatingqa.parsing.QuizParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

object Repository {

    /**
     * Set by init; any access before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var db: QADatabase

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope or its other children,
     * and the IO dispatcher keeps database calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Held for a whole loadIntoStore, so two rebuilds cannot interleave their writes to QAStore's
     * fields.
     */
    private val storeLoadMutex = Mutex()

    fun init(context: Context) {
        // Only the first call opens the database; later calls, even with another context, leave db
        // unchanged.
        if (!::db.isInitialized) db = QADatabase.get(context)
    }

    /** 批量插入，返回各行的 rowId。 */
    suspend fun insertAll(items: List<QAItem>): List<Long> = db.dao().insertAll(items)

    /**
     * 抓到/导入的题按「指纹」判重入库：同一事务内，库里已有该指纹则跳过。
     * 返回 true=已插入。
     */
    suspend fun insertCaptureIfAbsent(item: QAItem, fp: String): Boolean =
        db.withTransaction {
            // The fingerprint is recomputed from every stored row with the same title. If any
            // matches, the method returns false with no insert and no version bump. Two rows with
            // one title but different options give different fingerprints, so both can be stored.
            if (db.dao().getTitleOptionsByTitle(item.title).any { CaptureRules.fp(it.title, it.options) == fp }) return@withTransaction false
            db.dao().insertAll(listOf(item))
            // The bump runs only on the insert path and commits with the insert.
            WebdavMetaStore.bumpSourceVersion(db)
            true
        }

    /**
     * 抓到 1 题（已由 insertCaptureIfAbsent 入库）：在 IO 协程的事务里落版本号；索引已就绪时就地并入内存索引，否则后台重建。
     */
    fun addOneToStoreAsync(item: QAItem) {
        // The caller returns at once; the work runs on the background IO scope.
        scope.launch {
            // ts is the value of the block's last expression, restampLocal. The bump and the
            // restamp commit together or not at all.
            val ts = db.withTransaction {
                WebdavMetaStore.bumpSourceVersion(db)
                WebdavMetaStore.restampLocal(db)
            }
            // 索引已就绪：直接增量并入；否则退回后台重建
            if (QAStore.isReady) {
                // The item is classified and its options normalized before its match entry is
                // built.
                val e = QAItem.classifyAndNormalizeOptions(item)
                QAStore.matchEntries = QAStore.matchEntries + Matcher.buildEntry(e)
                // Here version takes the restamp timestamp, whereas loadIntoStore increments it.
                QAStore.version = ts
            } else loadIntoStoreAsync()
        }
    }

    /**
     * 导入题库：单事务内插入新题、清理被替换源并落一次版本。
     * 返回新插入条数。
     */
    suspend fun importBank(
        items: List<QAItem>,
        replacedSources: List<String>,
        expectedOldCount: Int
    ): Int = db.withTransaction {
        var inserted = 0
        if (items.isNotEmpty()) {
            val ids = db.dao().insertAll(items)
            // For example, 10 items of which 3 hit the IGNORE conflict give ids with three -1
            // values, so inserted is 7.
            inserted = ids.count { it >= 0 }            // IGNORE 冲突返回 -1
        }
        // 本次导入的指纹，清理被替换源时排除
        val importKeys: Set<String> = items.mapNotNull { it.fingerprint }.toSet()
        // A failing cleanup is caught, so the inserts and the version bump still commit.
        runCatching { SyncStateStore.cleanupReplacedV2Sources(this@Repository, replacedSources, importKeys) }
        // The bump is unconditional, so even an import with no items and no replaced sources
        // advances the source version.
        val ts = WebdavMetaStore.bumpSourceVersion(db)
        SyncTrace.event(this@Repository, SyncTrace.STAGE_BANK_IMPORT,
            "trans_ok", "learnAdded=$inserted sourceVersion=$ts expectedOld=$expectedOldCount")
        // Both trace events are written inside the transaction block, before the commit takes
        // place.
        SyncTrace.event(this@Repository, SyncTrace.STAGE_LOCAL_STAMP)
        // The block's last expression, so the transaction returns the new-row count.
        inserted
    }

    suspend fun getAll(): List<QAItem> = db.dao().getAll()

    suspend fun clear() {
        db.dao().clear()
    }

    suspend fun count(): Int = db.dao().count()

    suspend fun getSourceCounts(): List<SourceCount> = db.dao().getSourceCounts()

    suspend fun deleteBySource(source: String) {
        db.dao().deleteBySource(source)
    }

    /** 按来源随机抽题，出错返空 */
    suspend fun getRandomBySource(source: String, limit: Int): List<QAItem> =
        runCatching { db.dao().getRandomBySource(source, limit) }.getOrDefault(emptyList())

    /** 该库可练题数 */
    suspend fun countQuizableBySource(source: String): Int = db.dao().countQuizableBySource(source)

    /** 该库全量题 */
    suspend fun getAllBySource(source: String): List<QAItem> = db.dao().getAllBySource(source)

    suspend fun renameSource(oldName: String, newName: String): Int = db.dao().renameSource(oldName, newName)

    /**
     * 加载全部题到 QAStore：缺题型的在内存中回填（不改库）+ 建匹配索引；失败时标记 FAILED 并抛出。
     */
    suspend fun loadIntoStore() {
        storeLoadMutex.withLock {
            QAStore.loadState = QAStore.LoadState.LOADING
            try {
                // Rows with an empty type get one from AnswerParser.classify on the answer text;
                // the copy lives only in memory and the database row is not changed.
                val items = db.dao().getAll().map {
                    if (it.type.isNotEmpty()) it else it.copy(type = AnswerParser.classify(it.answer))
                }
                val entries = Matcher.buildIndex(items)
                QAStore.items = items
                QAStore.matchEntries = entries
                // Every successful load increments version, so readers comparing versions see a
                // change even when the item list is the same.
                QAStore.version++
                QAStore.loadState = QAStore.LoadState.READY
            } catch (t: Throwable) {
                // FAILED is set before the rethrow, so callers that catch the error can still read
                // the state.
                QAStore.loadState = QAStore.LoadState.FAILED
                throw t
            }
        }
    }

    /** 在后台协程里重载 QAStore，不阻塞 UI */
    fun loadIntoStoreAsync() {
        // The exception is swallowed here; only QAStore.loadState shows that the load failed.
        scope.launch { runCatching { loadIntoStore() } }
    }

    /**
     * 把答错记录并入错题本：已有条目按 WrongBook.merge + applyWrong 推进，新题 newEntry 首插；
     * 首插失败则重读已存那条合并推进。返回真正新插入的条数。
     */
    suspend fun recordWrong(records: List<WrongRecord>): Int {
        if (records.isEmpty()) return 0
        val dao = db.wrongDao()
        val now = System.currentTimeMillis()
        var inserted = 0
        for (rec in records) {
            // A failed lookup is treated like a missing entry, so the record takes the insert
            // path.
            val old = runCatching { dao.findByKey(rec.itemKey) }.getOrNull()
            val entry = WrongBook.merge(old, rec, now)
            // A new key gets a fresh schedule from newEntry, while an existing one is advanced by
            // applyWrong after merging.
            val entity = if (old == null) WrongScheduler.newEntry(entry, now) else WrongScheduler.applyWrong(entry, now)
            if (old != null) {
                // Update failures are ignored, and updates never count toward inserted.
                runCatching { dao.update(entity) }
                continue
            }
            // 插入失败（异常或返回 <0）视为被拒
            val rowId = runCatching { dao.insert(entity) }.getOrDefault(-1L)
            // Two records with the same itemKey in one call: the first inserts (inserted becomes
            // 1), and the second finds that row and takes the update path.
            if (rowId >= 0) inserted++
            else {
                // 被拒：重读已存那条按 applyWrong 合并推进
                runCatching {
                    // If the re-read also finds nothing, the record is dropped without an error.
                    dao.findByKey(rec.itemKey)?.let {
                        dao.update(WrongScheduler.applyWrong(WrongBook.merge(it, rec, now), now))
                    }
                }
            }
        }
        return inserted
    }

    /**
     * 练习答对：对每个 itemKey 按 applyCorrect 推进调度，找不到的跳过。返回实际更新条数。
     */
    suspend fun scheduleWrongCorrect(keys: List<String>): Int {
        // For example, ["a", "a", " "] becomes ["a"], so each key is scheduled at most once.
        val clean = keys.filter { it.isNotBlank() }.distinct()
        if (clean.isEmpty()) return 0
        val dao = db.wrongDao()
        val now = System.currentTimeMillis()
        var updated = 0
        for (key in clean) {
            // Keys with no entry, or whose lookup throws, are skipped.
            val entity = runCatching { dao.findByKey(key) }.getOrNull() ?: continue
            // An update that throws, or that reports 0 rows, does not count.
            val n = runCatching { dao.update(WrongScheduler.applyCorrect(entity, now)) }.getOrDefault(0)
            if (n > 0) updated++
        }
        return updated
    }

    /** 后台执行 scheduleWrongCorrect */
    fun scheduleWrongCorrectAsync(keys: List<String>) {
        if (keys.isEmpty()) return
        // A copy is taken, so changes the caller makes to its list after this call do not reach
        // the coroutine.
        val snapshot = ArrayList(keys)
        scope.launch { runCatching { scheduleWrongCorrect(snapshot) } }
    }

    /** 按 itemKey 删错题本条目 */
    suspend fun removeWrong(keys: List<String>) {
        val clean = keys.filter { it.isNotBlank() }
        if (clean.isEmpty()) return
        // Deletion errors are swallowed.
        runCatching { db.wrongDao().deleteByKeys(clean) }
    }

    suspend fun wrongCount(): Int = runCatching { db.wrongDao().count() }.getOrDefault(0)

    suspend fun getAllWrong(): List<WrongItem> =
        runCatching { db.wrongDao().getAll() }.getOrDefault(emptyList())

    /**
     * 错题练习随机抽题：先抽到期的，不足 limit 再用未到期的补齐；出错返空。
     */
    suspend fun getRandomWrong(limit: Int): List<WrongItem> = runCatching {
        val now = System.currentTimeMillis()
        val dao = db.wrongDao()
        val due = dao.getDueRandom(now, limit)
        // With limit 10 and 4 due entries, the second query asks for 6 not-yet-due entries. With
        // limit 0, due.size >= 0 holds and no second query runs.
        if (due.size >= limit) due else due + dao.getFutureRandom(now, limit - due.size)
    }.getOrDefault(emptyList())

    /** 按来源随机抽错题（同上，先到期后未到期） */
    suspend fun getRandomWrongBySource(source: String, limit: Int): List<WrongItem> = runCatching {
        val now = System.currentTimeMillis()
        val dao = db.wrongDao()
        val due = dao.getDueRandomBySource(source, now, limit)
        // Same filling rule as getRandomWrong, restricted to one source.
        if (due.size >= limit) due else due + dao.getFutureRandomBySource(source, now, limit - due.size)
    }.getOrDefault(emptyList())

    /** 当前到期错题数 */
    suspend fun dueWrongCount(now: Long = System.currentTimeMillis()): Int =
        runCatching { db.wrongDao().countDue(now) }.getOrDefault(0)

    /** 一键清空错题本 */
    suspend fun clearWrong(): Int = runCatching { db.wrongDao().clear() }.getOrDefault(0)

    /**
     * 回填错题的 options（仅补 null/空，不覆盖已有）：
     * 先按 (title,source) 从题库回读；回读无果的，按标题在全库查，只有唯一一种非空 options 时才补（IN 分块 200）。
     */
    suspend fun backfillWrongOptions(): Int {
        val dao = db.wrongDao()
        val qaDao = db.dao()
        val wrongs = runCatching { dao.getAll() }.getOrDefault(emptyList())
        // Entries with a blank source are never backfilled, because both lookups below are keyed
        // by source.
        val unfilled = wrongs.filter { it.options.isNullOrBlank() && it.source.isNotBlank() }
        if (unfilled.isEmpty()) return 0

        val optionsByKey = HashMap<Pair<String, String>, String>()    // (title,source) -> 非空 options 文本
        // One bank query per distinct source, collecting (title, source) pairs that have non-blank
        // options.
        for (src in unfilled.map { it.source }.distinct()) {
            val rows = runCatching { qaDao.getTitleOptionsBySource(src) }.getOrDefault(emptyList())
            rows.forEach { row ->
                row.options?.takeIf { it.isNotBlank() }?.let { optionsByKey[row.title to src] = it }
            }
        }
        // These are the entries for which the per-source lookup found nothing.
        val unanswered = unfilled.filter { optionsByKey[it.title to it.source]?.isNotBlank() != true }
        if (unanswered.isNotEmpty()) {
            val globalByTitle = HashMap<String, MutableSet<String>>()  // title -> 全库出现的非空 options 集合
            // Distinct titles are queried 200 at a time, which keeps each IN list at no more than
            // 200 values.
            for (chunk in unanswered.map { it.title }.distinct().chunked(200)) {
                runCatching { qaDao.getTitleOptionsIn(chunk) }.getOrDefault(emptyList()).forEach { row ->
                    row.options?.takeIf { it.isNotBlank() }?.let { globalByTitle.getOrPut(row.title) { HashSet() }.add(it) }
                }
            }
            for (w in unanswered) {
                if (optionsByKey[w.title to w.source]?.isNotBlank() == true) continue
                val distinctOpts = globalByTitle[w.title] ?: continue
                // If a title appears in the bank with options "A|B" in one row and "A|C" in
                // another, the set has two members and nothing is filled.
                if (distinctOpts.size == 1) optionsByKey[w.title to w.source] = distinctOpts.first()   // 唯一一种才补
            }
        }
        if (optionsByKey.isEmpty()) return 0
        // 单事务写入，只补仍为空的条目
        var updated = 0
        db.withTransaction {
            for (w in unfilled) {
                val opts = optionsByKey[w.title to w.source]?.takeIf { it.isNotBlank() } ?: continue
                // The entry is re-read inside the transaction and written only if its options are
                // still blank, so a value stored meanwhile is kept.
                if (runCatching { dao.findByKey(w.itemKey) }.getOrNull()?.options.isNullOrBlank()) {
                    // The count of rows fixed comes back through the IntRef's element.
                    val fixed = Ref.IntRef().also { backfillWrongOptions(listOf(w), optionsByKey, it, dao) }
                    updated += fixed.element
                }
            }
        }
        return updated
    }

    /**
     * 清理错题本里的重复条目 —— 同 (title, source) 保留一条，其余删除。
     * 保留策略：① wrongCount 最大 ② lastWrongAt 最新 ③ id 最小。
     * 保留条的 wrongCount 取组内累加，lastWrongAt 取组内最新。返回删除的条数。
     */
    suspend fun mergeDuplicateWrong(): Int {
        val dao = db.wrongDao()
        val all = runCatching { dao.getAll() }.getOrDefault(emptyList())
        val groups = all.groupBy { it.title to it.source }
        var merged = 0
        for (group in groups.values) {
            if (group.size <= 1) continue
            // Because ids are negated, the smallest id ranks highest. With counts 3 and 3, equal
            // lastWrongAt and ids 5 and 9, the keeper is id 5.
            val keeper = group.maxWithOrNull(
                compareBy<WrongItem> { it.wrongCount }
                    .thenBy { it.lastWrongAt }
                    .thenBy { -it.id }
            ) ?: continue
            // 累计 wrongCount：把组内所有重复的 count 都加到 keeper 上
            val totalWrong = group.sumOf { it.wrongCount }
            val newestWrong = group.maxOf { it.lastWrongAt }
            runCatching {
                // The keeper takes the group's summed count and latest time; a failure here is
                // ignored and the deletes still run.
                dao.update(keeper.copy(wrongCount = totalWrong, lastWrongAt = newestWrong))
            }
            for (other in group) {
                if (other.id == keeper.id) continue
                runCatching { dao.deleteById(other.id) }
                merged++
            }
        }
        return merged
    }

    /** 当前可练习的错题数，出错返 0 */
    suspend fun practizableWrongCount(): Int = runCatching {
        db.wrongDao().countPractizable()
    }.getOrDefault(0)

    // 按关键词搜可练题（关键词先做 LIKE 转义）
    suspend fun searchQuizable(keyword: String, limit: Int): List<QAItem> = runCatching {
        // The keyword is escaped first, so characters that are wildcards in LIKE are matched as
        // plain text; errors give an empty list.
        db.dao().searchQuizable(QuizParser.escapeLike(keyword), limit)
    }.getOrDefault(emptyList())

    suspend fun countQuizableByKeyword(keyword: String): Int = runCatching {
        // Escapes the keyword the same way and returns 0 on error.
        db.dao().countQuizableByKeyword(QuizParser.escapeLike(keyword))
    }.getOrDefault(0)

    // 同上，限定 source
    suspend fun searchQuizableInSource(source: String, keyword: String, limit: Int): List<QAItem> = runCatching {
        db.dao().searchQuizableInSource(source, QuizParser.escapeLike(keyword), limit)
    }.getOrDefault(emptyList())

    suspend fun countQuizableByKeywordInSource(source: String, keyword: String): Int = runCatching {
        db.dao().countQuizableByKeywordInSource(source, QuizParser.escapeLike(keyword))
    }.getOrDefault(0)

    /**
     * 后台登记答错记录并推进答对题的调度；两者都空则不启动。
     */
    fun recordWrongAsync(
        records: List<WrongRecord>,
        solvedKeys: List<String> = emptyList()
    ) {
        if (records.isEmpty() && solvedKeys.isEmpty()) return
        // Both lists are copied before the launch, so later changes by the caller do not reach the
        // coroutine.
        val snapshot = ArrayList(records)
        val solvedSnapshot = ArrayList(solvedKeys)
        scope.launch {
            // Solved keys are removed first. A key that is both solved and recorded wrong is then
            // recorded anew. Each step's failure is isolated from the other.
            runCatching { removeWrong(solvedSnapshot) }
            runCatching { recordWrong(snapshot) }
        }
    }
}
