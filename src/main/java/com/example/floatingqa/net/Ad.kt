/*
 * Immutable record of one ad entry parsed from the server's ad list.
 */
package com.example.floatingqa.net

data class Ad(
    val id: Int,
    val position: String,
    val title: String,
    val imageUrl: String,
    val videoUrl: String,
    val targetUrl: String,
    val sortOrder: Int
)
