package com.example.floatingqa.ui

/** 一题的作答结果：所选项及是否正确 */
data class QuizQuestionResult(val title: String, val typeLabel: String, val options: List<String>, val selected: Set<Int>, val answer: String, val correct: Boolean, val key: String = "", val source: String = "", val optionsRaw: String = "")
