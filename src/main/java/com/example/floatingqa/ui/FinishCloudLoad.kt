/*
 * Clears the busy state, then renders the fetched cloud bank list.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.net.BackendClient

internal fun CloudBankActivity.finishCloudLoad(list: List<BackendClient.CloudBankMeta>) {
    setBusy(false)
    renderCloud(list)
}
