package com.example.floatingqa.data

/**
 * 待入错题本的一条记录（尚未持久化）。
 */
data class WrongRecord(
    val title: String,
    val options: String?,
    /** 正确答案。 */
    val answer: String,
    /** 题型。 */
    val type: String,
    /** 题目来源。 */
    val source: String
) {
    /** 入本去重主键：复用错题本 itemKey（与重复检测/去重同口径）。 */
    val itemKey: String get() = WrongBook.keyOf(title, source, options)

    /** 映射为错题本条目（错次记 1，其余调度字段取默认值）。 */
    fun toItem(now: Long): WrongItem = WrongItem(
        title = title,
        options = options,
        answer = answer,
        type = type,
        source = source,
        wrongCount = 1,
        lastWrongAt = now,
        itemKey = itemKey
    )
}
