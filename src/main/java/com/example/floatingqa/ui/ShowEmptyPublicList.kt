/*
 * Clears the busy state and replaces the public list with one empty-message text, reusing the
 * cloud list's empty string.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R

internal fun CloudBankActivity.showEmptyPublicList() {
    setBusy(false)
    binding.publicList.removeAllViews()
    binding.publicList.addView(emptyText(getString(R.string.cloud_server_empty)))
}
