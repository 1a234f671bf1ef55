package com.example.floatingqa.data

import android.util.Log

/**
 * Wrapper for [Repository.removeWrong] followed by [Repository.recordWrong].
 * Catches any throw and logs it instead of propagating.
 */
internal suspend fun recordWrongAsync(
    solvedKeys: List<String>,
    snapshot: List<WrongRecord>
) {
    try {
        // Removal runs first; if it throws, recordWrong is skipped and only the log entry remains.
        Repository.removeWrong(solvedKeys)
        Repository.recordWrong(snapshot)
    } catch (t: Throwable) {
        Log.e(
            "Repository",
            "recordWrongAsync failed: ${t.javaClass.simpleName}: ${t.message}",
            t
        )
    }
}
