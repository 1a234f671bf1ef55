/*
 * Maps one qa_items row and derives a question fingerprint from its title and options through
 * CaptureRules.fp. It also has a helper that fills a blank type and normalizes options before the
 * item enters the in-memory index.
 */
package com.example.floatingqa.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.floatingqa.parsing.AnswerParser
import com.example.floatingqa.parsing.CaptureRules
import com.example.floatingqa.parsing.QuizParser

/**
 * An id of 0 lets Room assign the rowid on insert.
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
) {
    /** 题干 + 选项的指纹（与抓题判重同口径），导入时用来认出本次写入的行。 */
    val fingerprint: String? get() = CaptureRules.fp(title, options)

    companion object {
        /** 入内存索引前：缺题型的按答案分类，选项整理成入库/展示用的形式。 */
        fun classifyAndNormalizeOptions(item: QAItem): QAItem = item.copy(
            type = item.type.ifEmpty { AnswerParser.classify(item.answer) },
            options = QuizParser.normalizeOptions(item.options, item.answer)
        )
    }
}
