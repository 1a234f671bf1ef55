/*
 * Shows one fixed toast for the empty-download case and leaves the busy state untouched.
 */
package com.example.floatingqa.ui

internal class CloudDownloadEmptyToast(private val owner: CloudBankActivity) {
    fun run() {
        owner.toast("题库内容为空或解析失败")
    }
}
