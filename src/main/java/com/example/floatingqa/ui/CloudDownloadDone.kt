/*
 * Reports a finished download with its name and inserted-id count, then reloads the local list.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R

internal class CloudDownloadDone(
    private val owner: CloudBankActivity,
    private val name: String,
    private val inserted: List<Long>,
) {
    fun run() {
        owner.toast(owner.getString(R.string.cloud_download_ok, name, inserted.size))
        owner.loadLocalList()
    }
}
