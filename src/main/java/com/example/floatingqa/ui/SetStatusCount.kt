/*
 * Writes the count into the legacy status label.
 */
package com.example.floatingqa.ui

/** 更新「题库条目」计数 */
internal fun MainActivity.setStatusCount(count: Int) {
    legacy.tvStatus.text = "题库条目：$count"
}
