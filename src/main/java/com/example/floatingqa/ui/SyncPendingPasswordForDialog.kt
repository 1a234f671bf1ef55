package com.example.floatingqa.ui

/**
 * Delegates unchanged to syncPendingPassword, so both fail the same way.
 */
private suspend fun MainActivity.syncPendingPasswordForDialog() {
    syncPendingPassword()
}
