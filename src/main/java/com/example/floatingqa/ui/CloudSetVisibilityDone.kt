/*
 * Finishes a visibility change: it clears busy, then either reports failure or confirms the new
 * visibility and reloads both cloud lists.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R

internal class CloudSetVisibilityDone(
    private val owner: CloudBankActivity,
    private val res: String?,
) {
    fun run() {
        owner.setBusy(false)
        // Null means failure; any value other than private is reported as public.
        if (res == null) {
            owner.toast(owner.getString(R.string.cloud_load_failed, "设置失败"))
        } else {
            owner.toast(
                owner.getString(
                    if (res == "private") R.string.cloud_vis_changed_private else R.string.cloud_vis_changed_public,
                ),
            )
            owner.loadCloudList()
            owner.loadPublicList()
        }
    }
}
