/*
 * Clears the busy state and replaces every child of the cloud list with a single empty-message
 * text.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R

internal fun CloudBankActivity.showEmptyCloudList() {
    setBusy(false)
    binding.cloudList.removeAllViews()
    binding.cloudList.addView(emptyText(getString(R.string.cloud_server_empty)))
}
