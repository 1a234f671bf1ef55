/*
 * Room entity for one wrong_items row, stored under a unique item_key. The defaults describe a
 * fresh entry: id 0 lets Room assign one, wrongCount starts at 1, and intervalDays 0 keeps the row
 * out of the DAO's practice queries until a schedule sets it.
 */
package com.example.floatingqa.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "wrong_items", indices = [Index(value = ["item_key"], unique = true)])
data class WrongItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val options: String? = null,
    val answer: String,
    val type: String = "",
    val source: String = "",
    @ColumnInfo(name = "wrong_count") val wrongCount: Int = 1,
    @ColumnInfo(name = "last_wrong_at") val lastWrongAt: Long = 0L,
    @ColumnInfo(name = "item_key") val itemKey: String = "",
    @ColumnInfo(name = "due_at") val dueAt: Long = 0L,
    @ColumnInfo(name = "interval_days") val intervalDays: Int = 0,
    val lapses: Int = 0,
    @ColumnInfo(name = "last_result") val lastResult: Int = WrongScheduler.RESULT_NONE
)
