/*
 * Finishes a cloud bank deletion on the activity: it clears the busy state, then reports the
 * outcome.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R

internal class CloudBankDeleteDone(
    private val owner: CloudBankActivity,
    private val ok: Boolean,
) {
    fun run() {
        owner.setBusy(false)
        // Both lists are reloaded only on success.
        if (ok) {
            owner.toast(owner.getString(R.string.cloud_delete_ok))
            owner.loadCloudList()
            owner.loadPublicList()
        } else {
            owner.toast(owner.getString(R.string.cloud_load_failed, "删除失败"))
        }
    }
}
