/*
 * Breaks ties left by the previous comparator by comparing wrongCount, with lower counts first in
 * ascending order.
 */
package com.example.floatingqa.data

class WrongCountTiebreakComparator(
    private val previous: Comparator<WrongItem>,
) : Comparator<WrongItem> {
    override fun compare(a: WrongItem, b: WrongItem): Int {
        val primary = previous.compare(a, b)
        return if (primary == 0) compareValues(a.wrongCount, b.wrongCount) else primary
    }
}
