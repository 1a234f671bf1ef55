/*
 * Suspending pass-through to syncPendingPassword that adds no behavior of its own.
 */
package com.example.floatingqa.ui

internal suspend fun MainActivity.syncPendingPasswordForDialog() {
    syncPendingPassword()
}
