/*
 * Room DAO over qa_items, the question bank grouped by source name. Reads return full rows
 * newest-first by id. For answer matching, reads return a narrow id/title/options/type projection
 * filtered by set, by exact title or by a title list. Writes bulk-insert with conflicts ignored,
 * rename or delete a set, or delete by id. The rest count, sample or keyword-search questions for
 * quizzing.
 */
package com.example.floatingqa.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QADao {
    @Query("SELECT * FROM qa_items ORDER BY id DESC")
    suspend fun getAll(): List<QAItem>

    /**
     * Rows with a null source are not returned, even when '未分类' is passed, although
     * getSourceCounts reports those rows under that label.
     */
    @Query("SELECT * FROM qa_items WHERE source = :source ORDER BY id DESC")
    suspend fun getAllBySource(source: String): List<QAItem>

    /** 答案模式专用：只捞 id + title/options/type，不读 answer/source，省 IO。 */
    @Query("SELECT id, title, options, type FROM qa_items")
    suspend fun getAllTitleOptions(): List<TitleOptions>

    /** 答案模式专用：某题集的 id + title/options/type。 */
    @Query("SELECT id, title, options, type FROM qa_items WHERE source = :source")
    suspend fun getTitleOptionsBySource(source: String): List<TitleOptions>

    /** 答案模式专用：只捞 **title 相同**（精确相等）的候选行的 id + title/options/type。 */
    @Query("SELECT id, title, options, type FROM qa_items WHERE title = :title")
    suspend fun getTitleOptionsByTitle(title: String): List<TitleOptions>

    /** 答案模式专用：只捞 title 在给定集合里的候选行（精确相等）。 */
    @Query("SELECT id, title, options, type FROM qa_items WHERE title IN (:titles)")
    suspend fun getTitleOptionsIn(titles: List<String>): List<TitleOptions>

    /** 每个题集及其条数（最新优先）。 */
    @Query("SELECT COALESCE(source, '未分类') AS source, COUNT(*) AS count FROM qa_items GROUP BY COALESCE(source, '未分类') ORDER BY MAX(id) DESC")
    suspend fun getSourceCounts(): List<SourceCount>

    /** INSERT OR IGNORE 跳过冲突的记录。
     *  返回与 [items] 一一对应的 rowId（被跳过的为 -1）。*/
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(items: List<QAItem>): List<Long>

    /** 重命名题集：把 [oldName] 题集的全部记录改成 [newName]，返回受影响行数。*/
    @Query("UPDATE qa_items SET source = :newName WHERE source IS :oldName")
    suspend fun renameSource(oldName: String, newName: String): Int

    /**
     * source is a non-null String, so IS behaves like = here and rows with a null source are never
     * deleted.
     */
    @Query("DELETE FROM qa_items WHERE source IS :source")
    suspend fun deleteBySource(source: String)

    /**
     * Room binds one parameter per list element; an empty list deletes nothing.
     */
    @Query("DELETE FROM qa_items WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Removes every row of every set, the capture set included.
     */
    @Query("DELETE FROM qa_items")
    suspend fun clear()

    /**
     * The counts below repeat the filters of their matching list queries, so totals agree with
     * what those lists can return. Quizable means the type is 单选, 多选, 判断 or empty and the options
     * are non-empty. In the keyword queries, % and _ inside the keyword still act as LIKE
     * wildcards.
     */
    @Query("SELECT COUNT(*) FROM qa_items")
    suspend fun count(): Int

    /** 某题集的可答题数（粗筛）。 */
    @Query("SELECT COUNT(*) FROM qa_items WHERE source = :source AND type IN ('单选', '多选', '判断', '') AND options IS NOT NULL AND options != ''")
    suspend fun countQuizableBySource(source: String): Int

    /** 从可答题中随机取 [limit] 条作测验（粗筛）。 */
    @Query("SELECT * FROM qa_items WHERE source = :source AND type IN ('单选', '多选', '判断', '') AND options IS NOT NULL AND options != '' ORDER BY RANDOM() LIMIT :limit")
    suspend fun getRandomBySource(source: String, limit: Int): List<QAItem>

    /** 全局按题干关键词搜索（跨题集），最新优先，最多 [limit] 条。 */
    @Query("SELECT * FROM qa_items WHERE title LIKE '%' || :keyword || '%' ORDER BY id DESC LIMIT :limit")
    suspend fun searchQuizable(keyword: String, limit: Int): List<QAItem>

    /** 全局：题干关键词搜索的题数（粗筛）。 */
    @Query("SELECT COUNT(*) FROM qa_items WHERE title LIKE '%' || :keyword || '%'")
    suspend fun countQuizableByKeyword(keyword: String): Int

    /** 单题库关键词搜索的题数（粗筛）。 */
    @Query("SELECT COUNT(*) FROM qa_items WHERE source = :source AND title LIKE '%' || :keyword || '%'")
    suspend fun countQuizableByKeywordInSource(source: String, keyword: String): Int

    /** 单题库搜索（在某题集里按题干关键词，最新优先，最多 [limit] 条）。 */
    @Query("SELECT * FROM qa_items WHERE source IS :source AND title LIKE '%' || :keyword || '%' ORDER BY id DESC LIMIT :limit")
    suspend fun searchQuizableInSource(source: String, keyword: String, limit: Int): List<QAItem>
}
