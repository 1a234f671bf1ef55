package com.example.floatingqa.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An empty type means not yet classified. QAStore.addOne fills it in from the answer.
 */
@Entity(tableName = "qa_items")
data class QAItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "answer") val answer: String,
    @ColumnInfo(name = "type") val type: String = "",
    // 来源/分组标签，可空表示未分组
    @ColumnInfo(name = "source") val source: String? = null,
    // 题目选项，可空
    @ColumnInfo(name = "options") val options: String? = null,
)
