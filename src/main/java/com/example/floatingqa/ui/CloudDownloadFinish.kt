/*
 * Ends a download by clearing the activity's busy state, with no toast.
 */
package com.example.floatingqa.ui

internal class CloudDownloadFinish(private val owner: CloudBankActivity) {
    fun run() {
        owner.setBusy(false)
    }
}
