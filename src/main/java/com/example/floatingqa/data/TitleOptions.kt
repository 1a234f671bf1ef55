/*
 * Carries a title with its options text, which may be null.
 */
package com.example.floatingqa.data

data class TitleOptions(val title: String, val options: String?)
