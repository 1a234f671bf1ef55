package com.example.floatingqa.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id is the only key; intervalDays 0, the default, keeps a row out of practice queries.
 */
@Entity(tableName = "wrong_items")
data class WrongItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val options: String? = null,
    val answer: String,
    val type: String = "",
    val source: String = "",
    val wrongCount: Int = 1,
    val lastWrongAt: Long = 0L,
    val itemKey: String = "",
    val dueAt: Long = 0L,
    val intervalDays: Int = 0,
    val lapses: Int = 0,
    val lastResult: Int = 0
)
