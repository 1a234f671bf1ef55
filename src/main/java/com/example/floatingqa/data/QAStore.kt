/*
 * Holds the loaded question list, its matcher entries and a load state as volatile snapshots that
 * readers take whole; addOne grows both lists and then bumps version.
 */
package com.example.floatingqa.data

import com.example.floatingqa.match.Matcher
import com.example.floatingqa.parsing.AnswerParser

// 题库的进程内缓存。
object QAStore {

    enum class LoadState { LOADING, READY, FAILED }

    @Volatile var loadState: LoadState = LoadState.LOADING

    val isReady: Boolean get() = loadState == LoadState.READY

    @Volatile var items: List<QAItem> = emptyList()

    @Volatile var matchEntries: List<Matcher.MatchEntry> = emptyList()

    /** 题库缓存变更计数，每次 addOne 后 +1。 */
    @Volatile var version: Long = 0L

    /** 追加单题：type 为空时先按答案分类；items/matchEntries 用新 List 副本整体替换
     *  （读侧拿旧/新快照都自洽）；version 在最后 +1。 */
    fun addOne(item: QAItem) {
        val enriched = if (item.type.isNotEmpty()) item
            else item.copy(type = AnswerParser.classify(item.answer))
        items = items + enriched
        // Built from the same enriched item, so the entry carries the classified type.
        matchEntries = matchEntries + Matcher.buildEntry(enriched)
        version++
    }
}
