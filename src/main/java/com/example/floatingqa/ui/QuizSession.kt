package com.example.floatingqa.ui

/**
 * Holds the latest quiz result in memory so QuizResultActivity can read it
 * without passing it through an intent extra.
 */
object QuizSession {
    /**
     * Volatile makes a write from any thread visible when the activity reads the field.
     */
    @Volatile
    var lastResult: QuizResult? = null
}
