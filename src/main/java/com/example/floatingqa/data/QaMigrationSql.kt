/*
 * Collects the DDL that MIGRATION_6_7 runs, and V6_V7 fixes the order: the wrong_items column
 * additions, then the three table creations, then the two unique indexes, which need their tables
 * to exist first. The added columns carry DEFAULT 0 because SQLite rejects adding a NOT NULL
 * column without a non-null default when rows are already present.
 */
package com.example.floatingqa.data

// 数据库迁移用到的 SQL 语句。
object QaMigrationSql {

    // 新增列均为 INTEGER NOT NULL DEFAULT 0。
    val WRONG_ITEMS_ALTERS = listOf(
        "ALTER TABLE `wrong_items` ADD COLUMN `due_at` INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE `wrong_items` ADD COLUMN `interval_days` INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE `wrong_items` ADD COLUMN `lapses` INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE `wrong_items` ADD COLUMN `last_result` INTEGER NOT NULL DEFAULT 0",
    )

    /**
     * Same columns as contrib_candidate plus tries. Both tables are unique on fp, so each holds
     * one row per fingerprint.
     */
    const val CREATE_CONTRIB_POOL =
        "CREATE TABLE IF NOT EXISTS `contrib_pool` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fp` TEXT NOT NULL, `fp_ver` INTEGER NOT NULL, `title` TEXT NOT NULL, `options` TEXT NOT NULL, `answer` TEXT NOT NULL, `type` TEXT NOT NULL, `explain` TEXT NOT NULL, `source` TEXT NOT NULL, `client_ts` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `tries` INTEGER NOT NULL)"
    const val INDEX_CONTRIB_POOL_FP =
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_contrib_pool_fp` ON `contrib_pool` (`fp`)"

    const val CREATE_CONTRIB_CANDIDATE =
        "CREATE TABLE IF NOT EXISTS `contrib_candidate` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fp` TEXT NOT NULL, `fp_ver` INTEGER NOT NULL, `title` TEXT NOT NULL, `options` TEXT NOT NULL, `answer` TEXT NOT NULL, `type` TEXT NOT NULL, `explain` TEXT NOT NULL, `source` TEXT NOT NULL, `client_ts` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)"
    const val INDEX_CONTRIB_CANDIDATE_FP =
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_contrib_candidate_fp` ON `contrib_candidate` (`fp`)"

    /**
     * Keyed by fp itself instead of an autoincrement id, so each fp appears once.
     */
    const val CREATE_CLOUD_CONTRIB_ITEM =
        "CREATE TABLE IF NOT EXISTS `cloud_contrib_item` (`fp` TEXT NOT NULL, `item_title` TEXT NOT NULL, `item_source` TEXT NOT NULL, PRIMARY KEY(`fp`))"

    // v6 → v7 的全部 DDL，按顺序逐条 execSQL。
    val V6_V7: List<String> = WRONG_ITEMS_ALTERS + listOf(
        CREATE_CONTRIB_POOL,
        CREATE_CONTRIB_CANDIDATE,
        CREATE_CLOUD_CONTRIB_ITEM,
        INDEX_CONTRIB_POOL_FP,
        INDEX_CONTRIB_CANDIDATE_FP,
    )
}
