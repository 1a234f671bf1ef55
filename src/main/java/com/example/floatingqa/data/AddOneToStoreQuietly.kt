/*
 * Wraps QAStore.addOne so that any exception it throws is discarded.
 */
package com.example.floatingqa.data

/** 把新入库题追加进内存命中表，失败时忽略。 */
fun addOneToStoreQuietly(item: QAItem) {
    runCatching { QAStore.addOne(item) }
}
