/*
 * Renders local bank counts; unlike the cloud and public variants, it leaves the busy state
 * untouched.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.data.SourceCount

internal fun CloudBankActivity.finishLocalLoad(counts: List<SourceCount>) {
    renderLocal(counts)
}
