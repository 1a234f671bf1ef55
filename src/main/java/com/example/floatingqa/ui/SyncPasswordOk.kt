/*
 * Sends the password and name with this device's androidId to the backend and returns the backend
 * call's Boolean result.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.net.BackendClient

internal fun MainActivity.syncPasswordOk(
    baseUrl: String,
    password: String,
    name: String,
): Boolean {
    return BackendClient.syncPassword(baseUrl, androidId(), password, name)
}
