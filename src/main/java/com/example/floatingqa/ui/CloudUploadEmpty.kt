/*
 * Ends an upload early by clearing busy and showing the server-empty string.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R

internal class CloudUploadEmpty(private val owner: CloudBankActivity) {
    fun run() {
        owner.setBusy(false)
        owner.toast(owner.getString(R.string.cloud_server_empty))
    }
}
