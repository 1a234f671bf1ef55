package com.example.floatingqa.ui

internal class CloudDownloadFinishBlock(private val owner: CloudBankActivity) {
    fun invokeSuspend() {
        // Only clears busy; no toast or list reload happens here.
        owner.setBusy(false)
    }
}
