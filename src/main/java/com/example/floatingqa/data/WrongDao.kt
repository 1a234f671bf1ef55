/*
 * Room access to the wrong_items table, where item_key is unique. Items are inserted, updated,
 * looked up by key, and deleted by key list, by id or all at once. Random picks and the
 * practizable and due counts only see rows with interval_days above zero, split at due_at against
 * a now passed in by the caller.
 */
package com.example.floatingqa.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface WrongDao {

    /**
     * A duplicate item_key is skipped rather than replaced, and Room then returns -1 instead of
     * the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(item: WrongItem): Long

    @Update
    suspend fun update(item: WrongItem): Int

    /**
     * item_key has a unique index, so at most one row matches.
     */
    @Query("SELECT * FROM wrong_items WHERE item_key = :itemKey LIMIT 1")
    suspend fun findByKey(itemKey: String): WrongItem?

    @Query("SELECT * FROM wrong_items")
    suspend fun getAll(): List<WrongItem>

    @Query("DELETE FROM wrong_items WHERE item_key IN (:keys)")
    suspend fun deleteByKeys(keys: List<String>): Int

    @Query("DELETE FROM wrong_items WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    /**
     * intervalDays > 0 leaves out rows with the default 0, which were never scheduled.
     */
    @Query(
        "SELECT * FROM wrong_items WHERE due_at <= :now AND interval_days > 0 " +
            "ORDER BY RANDOM() LIMIT :limit"
    )
    suspend fun getDueRandom(now: Long, limit: Int): List<WrongItem>

    /**
     * Strictly after now, so a row due exactly at now appears only in getDueRandom.
     */
    @Query(
        "SELECT * FROM wrong_items WHERE due_at > :now AND interval_days > 0 " +
            "ORDER BY RANDOM() LIMIT :limit"
    )
    suspend fun getFutureRandom(now: Long, limit: Int): List<WrongItem>

    /**
     * Same due split as getDueRandom, limited to rows whose source equals the argument exactly.
     */
    @Query(
        "SELECT * FROM wrong_items WHERE source = :source " +
            "AND due_at <= :now AND interval_days > 0 ORDER BY RANDOM() LIMIT :limit"
    )
    suspend fun getDueRandomBySource(source: String, now: Long, limit: Int): List<WrongItem>

    @Query(
        "SELECT * FROM wrong_items WHERE source = :source " +
            "AND due_at > :now AND interval_days > 0 ORDER BY RANDOM() LIMIT :limit"
    )
    suspend fun getFutureRandomBySource(source: String, now: Long, limit: Int): List<WrongItem>

    @Query("SELECT COUNT(*) FROM wrong_items")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM wrong_items WHERE interval_days > 0")
    suspend fun countPractizable(): Int

    @Query("SELECT COUNT(*) FROM wrong_items WHERE due_at <= :now AND interval_days > 0")
    suspend fun countDue(now: Long): Int

    /**
     * Changes options and key in one statement; a newKey already held by another row violates the
     * unique index, and the update fails.
     */
    @Query("UPDATE wrong_items SET options = :options, item_key = :newKey WHERE item_key = :key")
    suspend fun updateOptionsAndKey(key: String, options: String?, newKey: String): Int

    @Query("DELETE FROM wrong_items")
    suspend fun clear(): Int
}
