package com.example.floatingqa.ui

/** Everything the result page needs. */
data class QuizResult(
    val source: String,                 // shown as the search scope in "search" mode
    val items: List<QuizQuestionResult>,
    val score: Int,
    val total: Int,
    val mode: String = "bank"           // "bank" | "search"
) {
    /**
     * Integer division truncates, so 2 of 3 gives 66; a zero total gives 0.
     */
    val percent: Int get() = if (total == 0) 0 else score * 100 / total
}
