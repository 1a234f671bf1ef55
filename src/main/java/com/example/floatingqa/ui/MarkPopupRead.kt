package com.example.floatingqa.ui

import com.example.floatingqa.net.BackendClient

/** Tell the backend the popups with [userIds] and [broadcastIds] were shown. */
internal fun markPopupRead(baseUrl: String, openid: String, userIds: List<Int>, broadcastIds: List<Int>) {
    // Nothing is caught here; any client exception reaches the caller.
    BackendClient.markPopupRead(baseUrl, openid, userIds, broadcastIds)
}
