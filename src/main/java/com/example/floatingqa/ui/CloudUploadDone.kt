/*
 * Finishes a cloud upload by clearing busy, then either toasting the server's failure message or
 * confirming success and reloading both cloud lists.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R
import com.example.floatingqa.net.BackendClient

internal class CloudUploadDone(
    private val owner: CloudBankActivity,
    private val result: BackendClient.CloudUploadResult,
    private val source: String,
) {
    fun run() {
        owner.setBusy(false)
        if (result.ok) {
            owner.toast(
                owner.getString(
                    if (result.visibility == "private") R.string.cloud_upload_ok_private else R.string.cloud_upload_ok_public,
                    source,
                ),
            )
            // A dedup flag adds a second toast after the success one.
            if (result.dedup) owner.toast(owner.getString(R.string.cloud_upload_dedup))
            owner.loadCloudList()
            owner.loadPublicList()
        } else owner.toast(result.msg)
    }
}
