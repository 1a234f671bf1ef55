package com.example.floatingqa.data

import android.util.Log

/**
 * Wrapper for [Repository.scheduleWrongCorrect]. Same as
 * [recordWrongAsync]: an unexpected repository exception is logged
 * instead of propagated.
 */
internal suspend fun scheduleWrongCorrectAsync(keys: List<String>) {
    // Failures are logged, never rethrown, so a caller cannot tell whether scheduling took effect.
    try {
        Repository.scheduleWrongCorrect(keys)
    } catch (t: Throwable) {
        Log.e(
            "Repository",
            "scheduleWrongCorrectAsync failed: ${t.javaClass.simpleName}: ${t.message}",
            t
        )
    }
}
