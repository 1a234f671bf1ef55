/*
 * Waits 500 ms, then saves the trimmed keyword and reloads the public list from page 1.
 */
package com.example.floatingqa.ui

import android.text.Editable

import kotlinx.coroutines.delay

/** 公共题库搜索防抖后应用关键字并从第一页重新加载。 */
internal suspend fun CloudBankActivity.applyPublicKeyword(s: Editable?) {
    delay(500)
    publicKeyword = s?.toString()?.trim().orEmpty()
    publicPage = 1
    loadPublicList()
}
