/*
 * Holds a nullable source string together with an integer count.
 */
package com.example.floatingqa.data

data class SourceCount(
    val source: String?,
    val count: Int
)
