package com.example.floatingqa.ui

import com.example.floatingqa.R

internal class CloudDownloadDoneBlock(
    private val owner: CloudBankActivity,
    private val name: String,
    private val inserted: List<Long>,
) {
    fun invokeSuspend() {
        // The count is inserted.size, so an empty list reports zero.
        owner.toast(owner.getString(R.string.cloud_download_ok, name, inserted.size))
        owner.loadLocalList()
    }
}
