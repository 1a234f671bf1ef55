/*
 * Holds the three string values used as quiz mode identifiers.
 */
package com.example.floatingqa.ui

/** 答题模式 */
object QuizMode {
    const val BANK = "bank"
    const val WRONG = "wrong"
    const val SEARCH = "search"
}
