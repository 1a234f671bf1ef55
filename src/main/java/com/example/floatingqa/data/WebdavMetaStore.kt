/*
 * Holds a source counter that starts at zero in each process, plus a clock-based stamp; neither
 * method reads its db argument.
 */
package com.example.floatingqa.data

/**
 * 题库的本地版本戳：每次题库写入（抓题、导入）在事务里推进一次源版本，
 * restampLocal 给出新的本地戳，供 QAStore.version 使用。
 */
object WebdavMetaStore {

    @Volatile private var sourceVersion = 0L

    /** 推进并返回源版本号。 */
    @Suppress("UNUSED_PARAMETER")
    fun bumpSourceVersion(db: QADatabase): Long = synchronized(this) { ++sourceVersion }

    /**
     * 新的本地戳：取当前时间，且总大于 QAStore 已有的版本号，读侧据此认出变更。
     */
    @Suppress("UNUSED_PARAMETER")
    fun restampLocal(db: QADatabase): Long = maxOf(System.currentTimeMillis(), QAStore.version + 1)
}
