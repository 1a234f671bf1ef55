package com.example.floatingqa.ui

private class CloudDownloadFinishBlock(private val owner: CloudBankActivity) {
    fun invokeSuspend() {
        // Only clears busy; no toast or list reload happens here.
        owner.setBusy(false)
    }
}
