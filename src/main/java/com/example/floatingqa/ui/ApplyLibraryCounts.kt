/*
 * Extension that hands the given source counts straight to applyLibraryCounts.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.data.SourceCount

/** 在主线程应用题库计数 */
internal fun MainActivity.applyLibraryCountsOnMain(counts: List<SourceCount>) {
    applyLibraryCounts(counts)
}
