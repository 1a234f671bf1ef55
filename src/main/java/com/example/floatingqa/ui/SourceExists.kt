/*
 * Loads all source counts from Repository and scans their names; for example, "Math" matches a
 * local bank named "math".
 */
package com.example.floatingqa.ui

import com.example.floatingqa.data.Repository

/** 检查本地是否已有同名题库（忽略大小写）；读取失败时视为不存在。 */
suspend fun CloudBankActivity.sourceExists(name: String): Boolean {
    return runCatching { Repository.getSourceCounts() }
        .getOrDefault(emptyList())
        .any { it.source.equals(name, ignoreCase = true) }
}
