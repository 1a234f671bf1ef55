/*
 * Ends an upload early by clearing busy and showing the no-banks string.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R

internal class CloudUploadNoBanks(private val owner: CloudBankActivity) {
    fun run() {
        owner.setBusy(false)
        owner.toast(owner.getString(R.string.cloud_no_banks))
    }
}
