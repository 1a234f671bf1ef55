/*
 * Shows the restored toast, then refreshes the status and library displays.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R

internal fun MainActivity.showRestoredToast() {
    toast(getString(R.string.toast_restored))
    refreshStatus()
    refreshLibrary()
}
