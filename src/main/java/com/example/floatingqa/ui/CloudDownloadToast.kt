/*
 * Toasts the server's download message, or a fixed fallback when that message is blank.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.net.BackendClient

internal class CloudDownloadToast(
    private val owner: CloudBankActivity,
    private val result: BackendClient.CloudDownloadResult,
) {
    fun run() {
        owner.toast(if (result.msg.isNotBlank()) result.msg else "下载失败")
    }
}
