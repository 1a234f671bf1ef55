/*
 * Toasts a fixed prefix plus the error's message; a null message prints as null.
 */
package com.example.floatingqa.ui

internal class CloudDownloadError(
    private val owner: CloudBankActivity,
    private val e: Throwable,
) {
    fun run() {
        owner.toast("下载失败：${e.message}")
    }
}
