package com.example.floatingqa.ui

/** 一题：题目+题型+选项+答案 */
data class QuizQuestion(val title: String, val typeLabel: String, val options: List<String>, val multi: Boolean, val answer: String, val key: String = "", val source: String = "", val optionsRaw: String = "")
