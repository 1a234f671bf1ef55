package com.example.floatingqa.data

import kotlin.comparisons.compareValues

/**
 * Comparator that applies [thenBy] first, then breaks ties by ascending [lastWrongAt].
 */
internal class ThenByLastWrongAtComparator<T : WrongItem>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int = when (val primary = thenBy.compare(a, b)) {
        // Only consulted on a primary tie; the older lastWrongAt sorts first.
        0 -> compareValues(a.lastWrongAt, b.lastWrongAt)
        else -> primary
    }
}
