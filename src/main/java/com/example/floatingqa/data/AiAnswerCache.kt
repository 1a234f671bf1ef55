package com.example.floatingqa.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * AI 答案的缓存行：同一道题命中缓存即直接复用答案。
 * keyHash 作唯一键。
 */
@Entity(
    tableName = "ai_answer_cache",
    indices = [Index(value = ["key_hash"], unique = true)]
)
/**
 * id 0 means unset, so Room lets SQLite assign the id on insert.
 */
data class AiAnswerCache(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "key_hash") val keyHash: String,
    // 该缓存题干的归一化文本
    @ColumnInfo(name = "question_norm") val questionNorm: String,
    val answer: String,
    // 生成该答案的模型/服务商
    val provider: String,
    @ColumnInfo(name = "created_at") val createdAt: Long
)
