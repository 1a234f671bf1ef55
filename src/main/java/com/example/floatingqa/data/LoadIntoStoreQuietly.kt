package com.example.floatingqa.data

/** 加载题库内存命中表，失败时吞掉。 */
suspend fun loadIntoStoreQuietly() {
    // Calls Repository.loadIntoStore and discards any exception it throws.
    runCatching { Repository.loadIntoStore() }
}
