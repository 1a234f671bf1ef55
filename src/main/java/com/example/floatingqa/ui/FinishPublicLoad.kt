/*
 * Clears the busy state, then renders one fetched page of public banks.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.net.BackendClient

internal fun CloudBankActivity.finishPublicLoad(page: BackendClient.CloudPublicPage) {
    setBusy(false)
    renderPublic(page)
}
