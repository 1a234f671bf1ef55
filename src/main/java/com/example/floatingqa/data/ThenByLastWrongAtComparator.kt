package com.example.floatingqa.data

import kotlin.comparisons.compareValues

/**
 * Comparator that applies [previous] first, then breaks ties by ascending [lastWrongAt].
 */
internal class ThenByLastWrongAtComparator<T : WrongItem>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int = when (val primary = previous.compare(a, b)) {
        // Only consulted on a primary tie; the older lastWrongAt sorts first.
        0 -> compareValues(a.lastWrongAt, b.lastWrongAt)
        else -> primary
    }
}
