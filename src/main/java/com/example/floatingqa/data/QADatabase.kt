/*
 * Defines the Room database over three entity tables at schema version 8 and hands out one shared
 * instance through get, which builds it once under a lock. Opening an older file runs the
 * registered migrations in sequence up to 8. A version with no migration path, such as 1, is wiped
 * and recreated. From 3→4 onward each statement has its own try/catch that only logs, so one
 * failure does not stop the rest.
 */
package com.example.floatingqa.data

import android.content.Context
import android.util.Log

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version without adding a matching Migration makes the destructive fallback in get drop
 * existing data; exportSchema = false means Room writes no schema file for these versions.
 */
@Database(entities = [QAItem::class, WrongItem::class, AiAnswerCache::class], version = 8, exportSchema = false)
abstract class QADatabase : RoomDatabase() {
    abstract fun dao(): QADao
    abstract fun wrongDao(): WrongDao
    abstract fun aiDao(): AiAnswerDao

    companion object {
        private const val TAG = "QADatabase"
        /**
         * Volatile so that the unlocked first read in get sees a fully built instance published by
         * another thread.
         */
        @Volatile private var INSTANCE: QADatabase? = null

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Unlike the later migrations, this ALTER is not wrapped, so an error here
                // propagates and the database open fails.
                db.execSQL("ALTER TABLE qa_items ADD COLUMN source TEXT")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL("ALTER TABLE qa_items ADD COLUMN options TEXT")
                } catch (t: Throwable) {
                    Log.w(TAG, "add options column: ${t.message}")
                }
            }
        }

        // v4 → v5 新增错题本表。
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `wrong_items` (" +
                            "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "`title` TEXT NOT NULL, " +
                            "`options` TEXT, " +
                            "`answer` TEXT NOT NULL, " +
                            "`type` TEXT NOT NULL, " +
                            "`source` TEXT NOT NULL, " +
                            "`wrong_count` INTEGER NOT NULL, " +
                            "`last_wrong_at` INTEGER NOT NULL, " +
                            "`item_key` TEXT NOT NULL)"
                    )
                } catch (t: Throwable) {
                    Log.w(TAG, "create wrong_items: ${t.message}")
                }
                try {
                    // Unique on item_key, so two rows with the same key cannot coexist. It runs in
                    // its own try so the index is still attempted when table creation logged an
                    // error.
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_wrong_items_item_key` ON `wrong_items` (`item_key`)")
                } catch (t: Throwable) {
                    Log.w(TAG, "create wrong_items index: ${t.message}")
                }
            }
        }

        // AI 回答缓存：v5 → v6 新增 ai_answer_cache 表，key_hash 唯一。
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `ai_answer_cache` (" +
                            "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "`key_hash` TEXT NOT NULL, " +
                            "`question_norm` TEXT NOT NULL, " +
                            "`answer` TEXT NOT NULL, " +
                            "`provider` TEXT NOT NULL, " +
                            "`created_at` INTEGER NOT NULL)"
                    )
                } catch (t: Throwable) {
                    Log.w(TAG, "create ai_answer_cache: ${t.message}")
                }
                try {
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ai_answer_cache_key_hash` ON `ai_answer_cache` (`key_hash`)")
                } catch (t: Throwable) {
                    Log.w(TAG, "create ai_answer_cache index: ${t.message}")
                }
            }
        }

        // v6 → v7：wrong_items 补 4 列(due_at/interval_days/lapses/last_result)，新建 3 张表
        // 及 contrib_pool 与 contrib_candidate 的唯一索引。SQL 全在 QaMigrationSql。
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 逐条独立 try，单条失败不影响其余语句。
                for (sql in QaMigrationSql.V6_V7) {
                    // Statements run in V6_V7 order, so the four wrong_items columns are added
                    // before any new table is created; an ALTER that hits an existing column fails
                    // alone.
                    try { db.execSQL(sql) } catch (t: Throwable) {
                        Log.w(TAG, "v6->v7 sql failed: ${t.message}")
                    }
                }
            }
        }

        // v7 → v8：删除贡献相关的三张表，并清理两种来源标签的题目行。
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 逐条独立 try，单条失败不影响其余语句。
                for (table in listOf("contrib_pool", "contrib_candidate", "cloud_contrib_item")) {
                    // Drops the three tables that the 6→7 step created, so an install going from 6
                    // to 8 creates them and then removes them.
                    try { db.execSQL("DROP TABLE IF EXISTS `$table`") } catch (t: Throwable) {
                        Log.w(TAG, "v7->v8 drop $table: ${t.message}")
                    }
                }
                // 删除这两种来源标签的行；幂等，无匹配行则不影响。
                try {
                    // Rows whose source is NULL are not matched by IN and are kept.
                    db.execSQL("DELETE FROM `qa_items` WHERE `source` IN ('公共题库','AI 补充题库')")
                } catch (t: Throwable) {
                    Log.w(TAG, "v7->v8 purge merged rows: ${t.message}")
                }
            }
        }

        /**
         * The outer check skips the lock once the instance is built; the inner one stops a thread
         * that waited on the lock from building a second instance. applicationContext keeps an
         * Activity from being held.
         */
        fun get(context: Context): QADatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: run {
                // For a version-5 file, Room runs 5→6, 6→7 and 7→8 in that order before the first
                // query.
                val built = Room.databaseBuilder(context.applicationContext, QADatabase::class.java, "qa.db")
                    .addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8)
                    // 缺少对应 migration 时删库重建。
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = built
                built
            }
        }
    }
}
