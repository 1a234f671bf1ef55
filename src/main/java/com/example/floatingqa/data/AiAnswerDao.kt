/*
 * Room DAO over ai_answer_cache. It looks up a cached answer by key hash or by id, and it can read
 * only the id and normalized question of every row so that all of them can be scanned. Writes
 * replace on conflict, and pruning deletes rows by age.
 */
package com.example.floatingqa.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AiAnswerDao {
    /**
     * The unique index on key_hash permits at most one match; null means nothing is cached for
     * that hash.
     */
    @Query("SELECT * FROM ai_answer_cache WHERE key_hash = :keyHash LIMIT 1")
    suspend fun getByKey(keyHash: String): AiAnswerCache?

    /** 按 id 读单行。 */
    @Query("SELECT * FROM ai_answer_cache WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): AiAnswerCache?

    /** 只捞 id 与归一化题干，不查 answer/provider 等字段。 */
    @Query("SELECT id, question_norm AS questionNorm FROM ai_answer_cache")
    suspend fun getAllNorm(): List<AiCacheNorm>

    /** key 相同即覆盖。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: AiAnswerCache)

    /** 剪枝：删掉 createdAt 早于 [ts] 的旧缓存。 */
    @Query("DELETE FROM ai_answer_cache WHERE created_at < :ts")
    suspend fun pruneOlderThan(ts: Long)
}
