/*
 * Only shows the toast_restoring string as a toast and refreshes nothing.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R

internal fun MainActivity.showRestoringToast() {
    toast(getString(R.string.toast_restoring))
}
